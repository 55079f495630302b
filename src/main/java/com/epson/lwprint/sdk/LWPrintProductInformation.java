package com.epson.lwprint.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds information of a LabelWorks printing product. 
 */
public class LWPrintProductInformation {
	public static final String COPYRIGHT = "Copyright(C) Acme Label Systems 2013-2018. All rights reserved.";
	public static final String LWPrintProductModelNumber = "Model Number";
	public static final String LWPrintProductResolution = "Resolution";
	public static final String LWPrintProductStatusLength = "Status Length";
	public static final String LWPrintProductHalfcut = "Halfcut";
	public static final String LWPrintProductLowSpeed = "LowSpeed";
	public static final String LWPrintProductCommandLevel = "Command Level";
	public static final String LWPrintProductResumeJob = "Resume Job";
	public static final String LWPrintProductKindOfTape = "Kind of Tape";

	public static final String LWPrintProductVersionString = "1.5.1";
	
	Map<String, Object> _information;

	public LWPrintProductInformation() {
		_information = new HashMap<String, Object>();

		Map<String, String> info1000 = new HashMap<String, String>();
		info1000.put(LWPrintProductResolution, "360");
		info1000.put(LWPrintProductStatusLength, String.valueOf(WAFFLE_STATUS_LENGTH));
		info1000.put(LWPrintProductHalfcut, "YES");
		info1000.put(LWPrintProductLowSpeed, "YES");
		info1000.put(LWPrintProductCommandLevel, "3");
		info1000.put(LWPrintProductResumeJob, "YES");
		info1000.put(LWPrintProductModelNumber, "1000");
		info1000.put(LWPrintProductKindOfTape, "");
		_information.put("", info1000);
		
		Map<String, String> info1001 = new HashMap<String, String>();
		info1001.put(LWPrintProductResolution, "180");
		info1001.put(LWPrintProductStatusLength, String.valueOf(8));
		info1001.put(LWPrintProductHalfcut, "");
		info1001.put(LWPrintProductLowSpeed, "");
		info1001.put(LWPrintProductCommandLevel, "1");
		info1001.put(LWPrintProductResumeJob, "");
		info1001.put(LWPrintProductModelNumber, "1001");
		info1001.put(LWPrintProductKindOfTape, "2,3,4,5,6");
		_information.put("", info1001);
		
		Map<String, String> info1100 = new HashMap<String, String>();
		info1100.put(LWPrintProductResolution, "360");
		info1100.put(LWPrintProductStatusLength, String.valueOf(WAFFLE_STATUS_LENGTH));
		info1100.put(LWPrintProductHalfcut, "YES");
		info1100.put(LWPrintProductLowSpeed, "YES");
		info1100.put(LWPrintProductCommandLevel, "3");
		info1100.put(LWPrintProductResumeJob, "YES");
		info1100.put(LWPrintProductModelNumber, "1100");
		info1100.put(LWPrintProductKindOfTape, "");
		_information.put("", info1100);
		
		Map<String, String> info1101 = new HashMap<String, String>();
		info1101.put(LWPrintProductResolution, "180");
		info1101.put(LWPrintProductStatusLength, String.valueOf(8));
		info1101.put(LWPrintProductHalfcut, "");
		info1101.put(LWPrintProductLowSpeed, "");
		info1101.put(LWPrintProductCommandLevel, "1");
		info1101.put(LWPrintProductResumeJob, "");
		info1101.put(LWPrintProductModelNumber, "1101");
		info1101.put(LWPrintProductKindOfTape, "");
		_information.put("", info1101);
		
		Map<String, String> info1200 = new HashMap<String, String>();
		info1200.put(LWPrintProductResolution, "360");
		info1200.put(LWPrintProductStatusLength, String.valueOf(WAFFLE_STATUS_LENGTH));
		info1200.put(LWPrintProductHalfcut, "YES");
		info1200.put(LWPrintProductLowSpeed, "YES");
		info1200.put(LWPrintProductCommandLevel, "3");
		info1200.put(LWPrintProductResumeJob, "YES");
		info1200.put(LWPrintProductModelNumber, "1200");
		info1200.put(LWPrintProductKindOfTape, "");
		_information.put("", info1200);
		
		Map<String, String> info1201 = new HashMap<String, String>();
		info1201.put(LWPrintProductResolution, "180");
		info1201.put(LWPrintProductStatusLength, String.valueOf(8));
		info1201.put(LWPrintProductHalfcut, "");
		info1201.put(LWPrintProductLowSpeed, "");
		info1201.put(LWPrintProductCommandLevel, "1");
		info1201.put(LWPrintProductResumeJob, "");
		info1201.put(LWPrintProductModelNumber, "1201");
		info1201.put(LWPrintProductKindOfTape, "");
		_information.put("", info1201);
		
		Map<String, String> info1300 = new HashMap<String, String>();
		info1300.put(LWPrintProductResolution, "180");
		info1300.put(LWPrintProductStatusLength, String.valueOf(8));
		info1300.put(LWPrintProductHalfcut, "");
		info1300.put(LWPrintProductLowSpeed, "");
		info1300.put(LWPrintProductCommandLevel, "1");
		info1300.put(LWPrintProductResumeJob, "");
		info1300.put(LWPrintProductModelNumber, "1300");
		info1300.put(LWPrintProductKindOfTape, "1,2,3,4,5");
		_information.put("", info1300);

		Map<String, String> info1400 = new HashMap<String, String>();
		info1400.put(LWPrintProductResolution, "180");
		info1400.put(LWPrintProductStatusLength, String.valueOf(8));
		info1400.put(LWPrintProductHalfcut, "");
		info1400.put(LWPrintProductLowSpeed, "");
		info1400.put(LWPrintProductCommandLevel, "1");
		info1400.put(LWPrintProductResumeJob, "");
		info1400.put(LWPrintProductModelNumber, "1400");
		info1400.put(LWPrintProductKindOfTape, "");
		_information.put("", info1400);
}

	/** 
	 * Acquires the information of the specified product.
	 * @param productName Name of product.
	 * @return Information of the product as a Map, or null if unknown.
	 */
	public Map<String, String> getInformation(String productName) {
		return (Map<String, String>)_information.get(productName);
	}

	/** 
	 * Acquires the status length of the specified product.
	 * @param productName Name of product.
	 * @return Status length of the specified product.
	 */
	public int getStatusLengthForModel(String productName) {
		Map<String, String> info = getInformation(productName);
		if (info != null) {
			String length = info.get(LWPrintProductStatusLength);
			if (length != null) {			
				try {
					return Integer.parseInt(length);
				} catch (NumberFormatException ex) {
					// do nothing
				}
			}
		}
		return 0;
	}

	/**
	 * Gets all bonjour supported product model names.
	 * @return Array of all bonjour supported product model names.
	 *
	 */
	public String[] getBonjourSupportModels() {
		String[] models = {"", "", "", "", "", "",
				"", ""};
		return models;
	}

	/**
	 * Gets all supported production model names.
	 * @return Map of all supported product model names.
	 *
	 */
	public Map<String, String> getSupportModels() {
		Map<String, String> models = new HashMap<String, String>();
		models.put("", "");
		models.put("", "");
		models.put("", "");
		models.put("", "");
		models.put("", "");
		models.put("", "");
		models.put("", "");
		models.put("", "");
		return models;
	}

	// Kinds of tape
	private static final int TAPE_KIND_FATTEN_FABRIC = 5;  // Fatten fabric tape
	public static final int WAFFLE_STATUS_LENGTH = 20;  // Length of status data (Waffle)
	
	private static final int PrintableSizeTable[][] = {};
	
	// Table of type labelwidth type
	private static final int SizeIndexTable[] = {};

	/**
	 * Gets the printable size (millimeters) for the set tape width and tape kind.
	 * @param kind Tape Kind. .
	 * @param twcode Tape Width.
	 * @param modelNumber Model number.
	 * @return Printable size (millimeters).
	 */
	public static float getPrintableSize(int kind, int twcode, int modelNumber) {
		// Model 1300 with fatten fabric tape has a fixed printable size
		if (modelNumber == LWPrintModelNumber.ModelNumberLWC410 && kind == TAPE_KIND_FATTEN_FABRIC) {
			return 96.0f;
		}
		
		int i = 0;
		int kindIdx = 0;
		
		// Tape Kind (range check)
		if (kind >= 0 && kind < PrintableSizeTable.length) {
			kindIdx = kind;
		}
		
		// Get Printable index
		int[] psTable = PrintableSizeTable[kindIdx];
		
		// Label width array
		for (; i < SizeIndexTable.length; i++) {
			if (SizeIndexTable[i] == twcode) {
				break;
			}
		}
		
		// Printable size
		if (i == SizeIndexTable.length) {
			return 0;
		} else {
			return psTable[i];
		}
	}

	/**
	 * Returns an SDK version string.
	 * It displays Static value.
	 * @return Version of the SDK.
	 */
	public static final String getVersion() {
		return LWPrintProductVersionString;
	}  

}
