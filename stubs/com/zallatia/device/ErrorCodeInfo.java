// Stand-in for the card-reader SDK's (com.zallatia.device) return-code texts, for the codes the
// stand-in IDT_Device answers with.
package com.zallatia.device;

public class ErrorCodeInfo {
	public static String getErrorCodeDescription(int code) {
		switch (code) {
			case IDT_Device.RETURN_CODE_DO_SUCCESS:
				return "Success";
			case IDT_Device.RETURN_CODE_NO_READER:
				return "No reader connected";
			default:
				return String.format("Error 0x%04X", code);
		}
	}
}
