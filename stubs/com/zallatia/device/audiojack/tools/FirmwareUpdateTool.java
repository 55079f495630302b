// Stand-in for the card-reader SDK's (com.zallatia.device) audio-jack firmware update tool (type
// only: nothing in the app builds one).
package com.zallatia.device.audiojack.tools;

public class FirmwareUpdateTool {
}
