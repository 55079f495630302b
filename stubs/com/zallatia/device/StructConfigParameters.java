// Stand-in for the card-reader SDK's (com.zallatia.device) audio-jack connection profile (type only).
package com.zallatia.device;

public class StructConfigParameters {
}
