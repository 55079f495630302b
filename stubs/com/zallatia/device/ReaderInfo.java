// Stand-in for the card-reader SDK's (com.zallatia.device) reader types: the PiP reader and the NEO2
// family reader (VP3600).
package com.zallatia.device;

public class ReaderInfo {
	public enum DEVICE_TYPE { DEVICE_PIP_READER, DEVICE_NEO2 }
}
