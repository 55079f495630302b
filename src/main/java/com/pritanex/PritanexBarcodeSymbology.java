/*
 * Holds integer codes for the barcode types that reach PritanexBarcodeListener.barcodeScannedEvent
 * as its type argument, and turns such a code back into a readable name. Each code is the numeric
 * value of one identifier character, so comparing the int a listener receives against these fields
 * tells which symbology was decoded. getSymbologyStringFromIndex is a pure lookup with no shared
 * state, so it may be called from any thread and in any order. Every field defined here has its
 * own case in the switch, and each returns a string spelled exactly like the field's name.
 */
package com.pritanex;

/**
 * AIM symbology code values for the barcode types reported by the barcode scanner.
 */
public final class PritanexBarcodeSymbology{

    /**
     * The private constructor keeps the class from being instantiated, since it only carries
     * constants and one static method.
     */
    private PritanexBarcodeSymbology(){

    }

    /**
     * Australian Post
     */
	public static final int AUSTPOST = (int)'a';
	/**
	 * AZTEC
	 */
    public static final int AZTEC =  (int)'z';
    /**
     * BC412
     */
    public static final int BC412 = (int)'N';
    /**
     * British Post
     */
    public static final int BRITISH =  (int)'i';
    /**
     * Canadian Post
     */
    public static final int CANADIAN =  (int)'c';
    /**
     * Composite Component
     */
    public static final int CC =  (int)'v';
    /**
     * China Post
     */
    public static final int CHINA =  (int)'Q';
    /**
     * CODABAR
     */
    public static final int CODABAR =  (int)'C';
    /**
     * Codablock A
     */
    public static final int CODABLOCK_A =  (int)'D';
    /**
     * Codablock F
     */
    public static final int CODABLOCK_F =  (int)'H';
    /**
     * Code 11
     */
    public static final int CODE11 =  (int)'J';
    /**
     * Code 128
     */
    public static final int CODE128 =  (int)'B';
    /**
     * Code 16K
     */
    public static final int CODE16k =  (int)'6';

    /**
     * Code 26
     */
    public static final int CODE26 =  (int)'V';
    /**
     * Code 39
     */
    public static final int CODE39 =  (int)'K';
    /**
     * Code 49
     */
    public static final int CODE49 =  (int)'9';
    /**
     * Code 93
     */
    public static final int CODE93 =  (int)'L';
    /**
     * Code One
     */
    public static final int CODEONE =  (int)'1';
    /**
     * Coupon Code
     */
    public static final int COUPON =  (int)'U';
    /**
     * Ean 128
     */
    public static final int EAN128 =  (int)'8';
    /**
     * Datamatrix
     */
    public static final int DATAMATRIX =  (int)'d';
    /**
     * Code D25
     */
    public static final int D25 =  (int)'2';
    /**
     * EAN 13
     */
    public static final int EAN13 =  (int)'F';
    /**
     * EAN 8
     */
    public static final int EAN8 =  (int)'G';
    /**
     * 2D Composite, formerly EAN UCC Composite
     */
    public static final int EANCOMPOSITE =  (int)'e';
    /**
     * GS1 Databar
     */
    public static final int GS1DATABAR =  (int)'y';
    /**
     * IATA
     */
    public static final int IATA =  (int)'l';
    /**
     * Intelligent mail
     */
    public static final int INTELLIGENTMAIL =  (int)'w';
    /**
     * International 2 of 5
     */
    public static final int INTER2OF5 =  (int)'I';
    /**
     * ISBN
     */
    public static final int ISBN =  (int)'b';
    /**
     * ISSN
     */
    public static final int ISSN =  (int)'s';
    /**
     * Italian Pharmacode Symbology
     */
    public static final int ITALIANPHARMA =  (int)'r';
    /**
     * Japanese Postal Code
     */
    public static final int JAPANESE =  (int)'j';
    /**
     * Korean Postal Code
     */
    public static final int KOREA =  (int)'k';
    /**
     * Matrix 2 of 5
     */
    public static final int MATRIX2OF5 =  (int)'X';
    /**
     * Maxicode
     */
    public static final int MAXICODE =  (int)'x';
    /**
     * Micro Pdf 417
     */
    public static final int MICROPDF417 =  (int)'u';
    /**
     * MicroQR
     */
    public static final int MICROQRCODE =  (int)'g';
    /**
     * MSI
     */
    public static final int MSI =  (int)'M';
    /**
     * Dutch Postal Code
     */
    public static final int NETHERLANDS =  (int)'n';
    /**
     * OCR
     */
    public static final int OCR =  (int)'0';
    /**
     * PDF 417
     */
    public static final int PDF417 =  (int)'*';
    /**
     * Planet Postal Code
     */
    public static final int PLANET =  (int)'m';
    /**
     * Plessey
     */
    public static final int PLESSEY =  (int)'P';
    /**
     * POSI
     */
    public static final int POSI =  (int)'o';
    /**
     * Postnet Postal Code
     */
    public static final int POSTNET =  (int)'p';
    /**
     * QR Code
     */
    public static final int QR =  (int)'q';
    /**
     * Trioptic 39
     */
    public static final int TRIOPTIC39 =  (int)'O';
    /**
     * RSS Expanded
     */
    public static final int RSSEXPANDED =  (int)'Y';
    /**
     * RSS14
     */
    public static final int RSS14 =  (int)'R';
    /**
     * RSS Limited
     */
    public static final int RSSLIMITED =  (int)'W';
    /**
     * Standard 2 of 5
     */
    public static final int STANDARD2OF5 =  (int)'S';
    /**
     * S Code
     */
    public static final int SCODE =  (int)'f';
    /**
     * Telepen
     */
    public static final int TELEPEN =  (int)'T';
    /**
     * TLC 39
     */
    public static final int TLC =  (int)'t';
    /**
     * Unknown symbology
     */
    public static final int UNKNOWN =  (int)'Z';
    /**
     * UPC A
     */
    public static final int UPCA =  (int)'A';
    /**
     * UPC E
     */
    public static final int UPCE =  (int)'E';

    /**
     * This method returns a string representation as a final static value
     * of the AIM Symbology code details.
     * @param index AIM Code index
     * @return The symbology name as a String
     */
    public static final String getSymbologyStringFromIndex(int index){
    	
    	// The switch compiles only because every field is a compile-time constant built from a
    	// char literal and no two fields share a character; adding a field that reuses an existing
    	// letter would make two identical case labels and fail to compile.
    	switch(index){

    	// Characters are compared by their numeric value, so the char 'B', which is 66, selects
    	// this case and yields "CODE128"; passing the int 66 directly gives the same result.
    	case CODE128 :
    		return "CODE128";
    	case CODE39 :
    		return "CODE39";
    	case QR :
    		return "QR";
    	case DATAMATRIX :
    		return "DATAMATRIX";
    	// The asterisk is 42, so an index of 42 returns "PDF417"; this code is one of the few that
    	// is neither a letter nor a digit.
    	case PDF417 :
    		return "PDF417";
    	case UPCA :
    		return "UPCA";
    	case UPCE :
    		return "UPCE";
    	case EAN8 :
    		return "EAN8";
    	case EAN13 :
    		return "EAN13";
    	case CODABAR :
    		return "CODABAR";
    	// Letters are case-sensitive here: 'S' maps to STANDARD2OF5 while lowercase 's' maps to
    	// ISSN further down, so a caller must not upper- or lower-case the received value before
    	// looking it up.
    	case STANDARD2OF5 : 
    		return "STANDARD2OF5";
    	case MATRIX2OF5 : 
    		return "MATRIX2OF5";
    	case INTER2OF5 :
    		return "INTER2OF5";
    	case RSS14 :
    		return "RSS14";
    	case RSSLIMITED :
    		return "RSSLIMITED";
    	case RSSEXPANDED :
    		return "RSSEXPANDED";
    	case TLC :
    		return "TLC";
    	case CODE93 : 
    		return "CODE93";
    	case AZTEC :
    		return "AZTEC";
    	case  PLESSEY :
    		return "PLESSEY";
    	case MSI :
    		return "MSI";
    	// The order of cases has no effect on the result, because each label is distinct and every
    	// branch returns at once without falling through.
    	case BC412 :
    		return "BC412";
    		
    	case CC :
    		return "CC";
    	case INTELLIGENTMAIL :
    		return "INTELLIGENTMAIL";
    	case MAXICODE :
    		return "MAXICODE";
    	// UNKNOWN has the value of 'Z', which is 90, and returns the same text as the default
    	// branch, so the returned string alone cannot tell a code reported as unknown apart from a
    	// code this method does not list.
    	case UNKNOWN : 
    		return "UNKNOWN";
	
    	// OCR uses the digit character '0', whose value is 48, not the integer zero; an index of 0
    	// reaches the default branch and returns "UNKNOWN".
    	case OCR : 
    		return "OCR";  
    	case MICROPDF417 : 
    		return "MICROPDF417";
    	case MICROQRCODE : 
    		return "MICROQRCODE";
    	case D25 :
    		return "D25";  	
    	case  CHINA :
    		return "CHINA";
    	case GS1DATABAR  :
    		return "GS1DATABAR";
    	case EANCOMPOSITE :
    		return "EANCOMPOSITE";
    	case EAN128: 
    		return "EAN128";
    	case TELEPEN :
    		return "TELEPEN";
    	case CODEONE : 
    		return "CODEONE";
    	case  CODE49 :
    		return "CODE49";
    	case CODE26 :
    		return "CODE26";	
    	case CODABLOCK_A :
    		return "CODABLOCK_A";
    	case CODABLOCK_F :
    		return "CODABLOCK_F";			
    	// The returned name keeps the lowercase k of the field name, so callers comparing strings
    	// must match "CODE16k" exactly rather than an upper-case form.
    	case   CODE16k :
    		return "CODE16k";
    	case CODE11 :
    		return "CODE11";
    	case BRITISH : 
    		return "BRITISH";
    	case ITALIANPHARMA :
    		return "ITALIANPHARMA";
    	case ISSN  :
    		return "ISSN";
    	case COUPON  :
    		return "COUPON";
    	case SCODE :
    		return "SCODE";
    	case ISBN :
    		return "ISBN";
    	case AUSTPOST : 
    		return "AUSTPOST";
    	case CANADIAN :
    		return "CANADIAN";
    	case  JAPANESE :
    		return "JAPANESE";
    	case KOREA : 
    		return "KOREA";
    	case IATA :
    		return "IATA";
    	case PLANET :
    		return "PLANET";
    	case NETHERLANDS :
    		return "NETHERLANDS";
    	case POSI :
    		return "POSI";
    	case POSTNET :
    		return "POSTNET";
    	case  TRIOPTIC39 :
    		return "TRIOPTIC39";
    	// Any int not listed above, including negative numbers and values beyond the character
    	// range, falls here and yields "UNKNOWN" instead of throwing, so the method never returns
    	// null.
    	default: 
    		return "UNKNOWN";
    	}
    }
}
