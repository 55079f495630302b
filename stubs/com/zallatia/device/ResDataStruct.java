// Stand-in for the card-reader SDK's (com.zallatia.device) command response holder (type only: the
// app reads nothing from it).
package com.zallatia.device;

public class ResDataStruct {
}
