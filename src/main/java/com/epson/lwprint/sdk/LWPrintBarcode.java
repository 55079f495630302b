package com.epson.lwprint.sdk;

import android.graphics.Bitmap;

import com.epson.lwprint.sdk.barcode.BarcodeGenerator;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorCODE128;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorCODE39;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorITF;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorJAN;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorNW7;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorUPCA;
import com.epson.lwprint.sdk.barcode.BarcodeGeneratorUPCE;

/**
 * For printing barcodes for label printing applications, this class allows users to
 * generate bitmaps of certain barcode types.
 */
public class LWPrintBarcode {

    public enum Ratio {
    	Small,
    	Medium,
    	Large
    }
    
    public enum Width {
    	Small,
    	Standard,
    	Large
    }
    
    public enum Type {
    	JAN13,
    	JAN8,
    	NW7,
    	UPCA,
    	ITF,
    	UPCE,
    	CODE39,
    	CODE128
    }
	
    /**
     *  Create barcode image of specified barcode type.
     * @param targetByte A byte array that is the source of the barcode
     * @param kind Barcode type. refer to {@link Type }
     * @param barcodeWidth Barcode specifies width. refer to {@link Width }
     * @param barcodeRatio Ratio of the barcode. refer to {@link Ratio }
     * @param maxLengthFlag flag passed to the barcode generator
     * @param addBottomMargin flag passed to the barcode generator
     * @param maxPixels pixel value passed to the barcode generator
     * @param minPixels pixel value passed to the barcode generator
     * @return bitmap containing the barcode image, or null on error
     */
	static public Bitmap makeCode(byte[] targetByte, Type kind, Width barcodeWidth, Ratio barcodeRatio, 
    		boolean maxLengthFlag, boolean addBottomMargin, int maxPixels, int minPixels) {
    	
    	// definition of class-instance for create barcode image.
    	BarcodeGenerator gen;
    	
    	// A null kind throws NullPointerException at this switch instead of reaching default.
    	switch (kind) {
    	case JAN13:
    		gen = new BarcodeGeneratorJAN(BarcodeGeneratorJAN.JANType.JAN13); break;
    	case JAN8:
    		gen = new BarcodeGeneratorJAN(BarcodeGeneratorJAN.JANType.JAN8); break;
    	case NW7:   // codabar
    		gen = new BarcodeGeneratorNW7(); break;
    	case UPCA:
    		gen = new BarcodeGeneratorUPCA(); break;
    	case ITF:
    		gen = new BarcodeGeneratorITF(); break;
    	case UPCE:
    		gen = new BarcodeGeneratorUPCE(); break;
    	case CODE39:
    		gen = new BarcodeGeneratorCODE39(); break;
    	case CODE128:
    		gen = new BarcodeGeneratorCODE128(); break;
    	default:
    		return null;
    	}
    	
    	// setup barcode generating parameters.
    	if (gen.setParameters(targetByte, barcodeWidth, barcodeRatio, maxLengthFlag, addBottomMargin, maxPixels, minPixels) == false) {
    		// error!
    		return null;
    	}
    	
    	// create bitmap.
    	return gen.makeImage();
    }

}
