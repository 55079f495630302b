package com.pritanex.preferences;

/**
 * Contains all preference keys for barcode-specific settings.
 * 
 */
public class PritanexBarcodePreferences {
	/**
	 * Enables single beep confirmation on IDmate IM300 devices<br/>
	 * <br/>
	 * Defaults to <b>TRUE</b>
	 */
	public static final String beepOnScanBool = "PritanexBarcodePreferences.beepOnScanBool true";

	/**
	 * Enables vibrate on scan confirmation on IDmate IM300 devices<br/>
	 * <br/>
	 * Defaults to <b>TRUE</b>
	 */
	public static final String vibrateOnScanBool = "PritanexBarcodePreferences.vibrateOnScanBool true";

	/**
	 * 1D search mode setting for IDmate IM300 E2V imagers<br/>
	 * <b>0</b> = FAST FIND (low power, high performance, higher failure rate)<br/>
	 * <b>1</b> = LOW POWER (medium power, high performance, lower failure rate)<br/>
	 * <b>2</b> = NORMAL (medium power, medium performance)<br/>
	 * <b>3</b> = SECOND CHANCE (medium power, low performance, very low failure rate)<br/>
	 * <br/>
	 * Defaults to <b>0</b>
	 */
	public static final String x300SearchModeInt = "PritanexBarcodePreferences.x300SearchModeInt 0";
	/**
	 * 1D search mode setting for IDmate IM400 SYM imagers<br/>
	 * <b>0</b> = LOW POWER (low power, slow times, default)<br/>
	 * <b>1</b> = FAST FIND (low power, fast times, lower success rate)<br/>
	 * <b>2</b> = SECOND CHANCE (low power capture, more algorithm, fastest decoding)<br/>
	 * <br/>
	 * Defaults to <b>0</b>
	 */
	public static final String x400SearchModeInt = "PritanexBarcodePreferences.x400SearchModeInt 0";

	/**
	 * Number of milliseconds where a scan is determined to have timed-out.<br/>
	 * <br/>
	 * Valid values are:<br/>
	 * <b>1000</b>, <b>5000</b>, <b>10000</b>, <b>30000</b>, <b>60000</b>, <b>120000</b>, <b>240000</b> and <b>1</b><br/>
	 * <br/>
	 * Defaults to <b>5000</b>
	 */
	public static final String scanTimeoutInt = "PritanexBarcodePreferences.scanTimeoutInt 5000";

	/**
	 * Contains all persisted preferences for all imager-based Pritanex SDK functionality.
	 * 
	 */
	@Deprecated
	public static class ImagerShipPreferences {
		/**
		 * Edge blurring<br/>
		 * <br/>
		 * Defaults to <b>FALSE</b>
		 */
		@Deprecated
		public static final String blurImageBool = "ImagerShipPreferences.blurImageBool false";

		/**
		 * Binning compensation flag.<br/>
		 */
		@Deprecated
		public static final String compensationBool = "ImagerShipPreferences.compensationBool false";

		/**
		 * The number of pixels to crop off the bottom of the resulting image<br/>
		 * <br/>
		 * Defaults to <b>479</b>
		 */
		@Deprecated
		public static final String cropBottomInt = "ImagerShipPreferences.cropBottomInt 479";

		/**
		 * The number of pixels to crop off the left of the resulting image<br/>
		 * <br/>
		 * Defaults to <b>0</b>
		 */
		@Deprecated
		public static final String cropLeftInt = "ImagerShipPreferences.cropLeftInt 0";

		/**
		 * Margin around edge of image to crop off<br/>
		 * <br/>
		 * Defaults to <b>0</b>
		 */
		@Deprecated
		public static final String cropMarginInt = "ImagerShipPreferences.cropMarginInt 0";

		/**
		 * The number of pixels to crop off the right of the resulting image<br/>
		 * <br/>
		 * Defaults to <b>639</b>
		 */
		@Deprecated
		public static final String cropRightInt = "ImagerShipPreferences.cropRightInt 639";

		/**
		 * The number of pixels to crop off the top of the resulting image<br/>
		 * <br/>
		 * Defaults to <b>0</b>
		 */
		@Deprecated
		public static final String cropTopInt = "ImagerShipPreferences.cropTopInt 0";

		/**
		 * The type of image filtering to use on the image before saving it.<br/>
		 * <br/>
		 * Defaults to <b>0</b> (straight greyscale)<br/>
		 * Valid values are:<br/>
		 * <b>0</b>, <b>1</b>, <b>2</b>
		 */
		@Deprecated
		public static final String documentImageFilterInt = "ImagerShipPreferences.documentImageFilterInt 0";

		/**
		 * Delta used in algorithm calculation for Edge sharpening<br/>
		 * <br/>
		 * Defaults to <b>0</b>
		 */
		@Deprecated
		public static final String edgeSharpenInt = "ImagerShipPreferences.edgeSharpenInt 0";

		/**
		 * The file format for the image data<br/>
		 * <br/>
		 * Defaults to <b>6</b> (for BMP)<br/>
		 * Valid values<br/>
		 * <b>6</b> = BMP, <b>8</b> = TGA, <b>9</b> = PNG, <b>10</b> = PCX, <b>15</b> = EXR, <b>16</b> = JPEG2000, <b>17</b> = CUT, <b>18</b> = XBM, <b>19</b> = XPM
		 */
		@Deprecated
		public static final String fileFormatInt = "ImagerShipPreferences.fileFormatInt 6";

		/**
		 * Value to be used with the Gamma correction function<br/>
		 * <br/>
		 * Defaults to <b>0</b>
		 */
		@Deprecated
		public static final String gammaCorrectionInt = "ImagerShipPreferences.gammaCorrectionInt 0";

		/**
		 * Histogram enable flag.<br/>
		 * <br/>
		 * Defaults to <b>FALSE</b>
		 */
		@Deprecated
		public static final String histogramShipBool = "ImagerShipPreferences.histogramShipBool false";

		/**
		 * Histogram stretching flag.<br/>
		 * <br/>
		 * Defaults to <b>FALSE</b>
		 */
		@Deprecated
		public static final String histogramStretchBool = "ImagerShipPreferences.histogramStretchBool false";

		/**
		 * Infinity filter to lessen blurring at larger distances away from the camera
		 * flag.<br/>
		 * <br/>
		 * Defaults to <b>FALSE</b>
		 */
		@Deprecated
		public static final String infinityFilterBool = "ImagerShipPreferences.infinityFilterBool false";

		/**
		 * Flip the image over the x axis.<br/>
		 * <br/>
		 * Defaults to <b>FALSE</b>
		 */
		@Deprecated
		public static final String invertImageXAxisBool = "ImagerShipPreferences.invertImageXAxisBool false";

		/**
		 * Flip the image over the y axis.<br/>
		 * <br/>
		 * Defaults to <b>FALSE</b>
		 */
		@Deprecated
		public static final String invertImageYAxisBool = "ImagerShipPreferences.invertImageYAxisBool false";

		/**
		 * JPEG Image Quality<br/>
		 * <br/>
		 * Defaults to <b>50</b>
		 */
		@Deprecated
		public static final String jpegImageQualityInt = "ImagerShipPreferences.jpegImageQualityInt 50";

		/**
		 * Noise reduction flag<br/>
		 * <br/>
		 * Defaults to <b>FALSE</b>
		 */
		@Deprecated
		public static final String noiseReductionBool = "ImagerShipPreferences.noiseReductionBool false";

		/**
		 * Sets the requested pixel depth in an uncompressed image<br/>
		 * <br/>
		 * Defaults to <b>8</b><br/>
		 * Valid values are: <b>1</b>, <b>8</b>, <b>24</b>
		 */
		@Deprecated
		public static final String pixelDepthInt = "ImagerShipPreferences.pixelDepthInt 8";

		/**
		 * The number of clockwise rotations to apply to the resulting image<br/>
		 * <br/>
		 * Defaults to <b>0</b><br/>
		 * Valid values are: <b>0</b>, <b>1</b>, <b>2</b>, <b>3</b>
		 */
		@Deprecated
		public static final String rotateImageInt = "ImagerShipPreferences.rotateImageInt 0";

		/**
		 * Sets the skip factor to use on an image prior to transmission<br/>
		 * <br/>
		 * Defaults to <b>1</b>
		 */
		@Deprecated
		public static final String skipPixelInt = "ImagerShipPreferences.skipPixelInt 1";
	}

	/**
	 * Contains all persisted preferences for all imager-based Pritanex SDK snap
	 * functionality.
	 */
	@Deprecated
	public static class ImagerSnapPreferences {
		/**
		 * The acceptable error in the actual gamma compared to the target when
		 * calculating levels decision<br/>
		 * <br/>
		 * Defaults to <b>25</b>
		 */
		@Deprecated
		public static final String deltaForAcceptanceInt = "ImagerSnapPreferences.deltaForAcceptanceInt 25";

		/**
		 * The exposure setting to use when capturing a new snap image<br/>
		 * <br/>
		 * Defaults to <b>200</b> (camera default)
		 */
		@Deprecated
		public static final String exposureInt = "ImagerSnapPreferences.exposureInt 200";

		/**
		 * The Gain setting to use when snapping an image.<br/>
		 * <br/>
		 * Defaults to <b>4</b>
		 */
		@Deprecated
		public static final String gainInt = "ImagerSnapPreferences.gainInt 4";

		/**
		 * The imaging style, either auto exposure of an image that includes a white
		 * background, or manually setting exposures whereing auto whiteballance is used
		 * to find a white image<br/>
		 * <br/>
		 * Defaults to <b>1</b><br/>
		 * Valid values are:<br/>
		 * <b>0</b> = IMAGER_STYLE_AUTOEXP<br/>
		 * <b>1</b> = IMAGER_STYLE_MANUALEXP
		 */
		@Deprecated
		public static final String imagingStyleInt = "ImagerSnapPreferences.ImagingStyleInt 1";

		/**
		 * The percentage (0-100) of the previous white target value that should be the
		 * new white target value for the next snap<br/>
		 * <br/>
		 * Defaults to <b>50</b>
		 */
		@Deprecated
		public static final String targetSetPointPercentageInt = "ImagerSnapPreferences.targetSetPointPercentageInt 50";

		/**
		 * Camera LED state<br/>
		 * <br/>
		 * Defaults to <b>FALSE</b>
		 */
		@Deprecated
		public static final String LEDStateBool = "ImagerSnapPreferences.LEDStateBool false";

		/**
		 * Beeper<br/>
		 * <br/>
		 * Defaults to <b>FALSE</b>
		 */
		@Deprecated
		public static final String beeperBool = "ImagerSnapPreferences.beeperBool false";

		/**
		 * Trigger on/off<br/>
		 * <br/>
		 * Defaults to <b>FALSE</b>
		 */
		@Deprecated
		public static final String triggerBool = "ImagerSnapPreferences.triggerBool false";

		/**
		 * The number of times the camera will adjust its white acceptance value when
		 * attempting to snap a pixel mapped image of the specific peak pixel data<br/>
		 * <br/>
		 * Defaults to <b>6</b>
		 */
		@Deprecated
		public static final String updateTriesInt = "ImagerSnapPreferences.updateTriesInt 6";

		/**
		 * The percentage (0-100) of the max pixel value that is used for the white
		 * target value during the automatic exposure process<br/>
		 * <br/>
		 * Defaults to <b>90</b>
		 */
		@Deprecated
		public static final String whiteTargetValueInt = "ImagerSnapPreferences.whiteTargetValueInt 90";
	}

	/**
	 * Contains all persisted preferences for enabling/disabling each
	 * barcode type.<br/>
	 * <br/>
	 * Each symbology type may contain the following properties:<br/>
	 * <b>enabledBool</b> = TRUE/FALSE, enables/disables scanning for the barcode type<br/>
	 * <b>minimumLengthInt</b> = Numeric, sets the minimum number of digits the barcode type
	 * must contain, also known as 'length'<br/>
	 */
	public static class Symbology {
		/**
		 * Every key in this class follows the pattern "Symb.<Type>.<property> <default>": the text
		 * before the space names the setting and the text after it is the default value. Keep the
		 * type segment identical to the nested class name so keys stay unique across symbologies.
		 */
		public static class AusPost {
			/**
			 * Postal symbologies like this one start disabled; only the type name in the key
			 * separates it from the other postal classes.
			 */
			public static final String enabledBool = "Symb.AusPost.enabledBool false";
		}

		public static class Aztec {
			/**
			 * Aztec is one of the 2D types that start enabled, along with DataMatrix, QRCode,
			 * PDF417 and MicroPDF417.
			 */
			public static final String enabledBool = "Symb.Aztec.enabledBool true";
		}

		/**
		 * BC412 starts disabled, but its length setting already has a default, so enabling it
		 * needs no extra setup.
		 */
		public static class BC412 {
			public static final String enabledBool = "Symb.BC412.enabledBool false";
			/**
			 * A minimum of 1 accepts any non-empty decode. Raising it rejects shorter reads of
			 * this type.
			 */
			public static final String minimumLengthInt = "Symb.BC412.minimumLengthInt 1";
		}

		public static class British {
			public static final String enabledBool = "Symb.British.enabledBool false";
		}

		public static class Canadian {
			public static final String enabledBool = "Symb.Canadian.enabledBool false";
		}

		public static class ChinaPostage {
			public static final String enabledBool = "Symb.ChinaPostage.enabledBool false";
			/**
			 * This default of 4 applies only once the type is enabled, since it starts disabled.
			 */
			public static final String minimumLengthInt = "Symb.ChinaPostage.minimumLengthInt 4";
		}

		public static class Codabar {
			public static final String enabledBool = "Symb.Codabar.enabledBool true";
			/**
			 * The minimum is 3 here, higher than the 1 used for several other linear types, so
			 * very short Codabar reads are rejected by default.
			 */
			public static final String minimumLengthInt = "Symb.Codabar.minimumLengthInt 3";
		}

		public static class CodablockA {
			public static final String enabledBool = "Symb.CodablockA.enabledBool false";
		}

		public static class CodablockF {
			public static final String enabledBool = "Symb.CodablockF.enabledBool false";
		}

		public static class Code11 {
			public static final String enabledBool = "Symb.Code11.enabledBool true";
			/**
			 * Each type sets its own minimum length. The default of 2 here does not carry over to
			 * other symbologies.
			 */
			public static final String minimumLengthInt = "Symb.Code11.minimumLengthInt 2";
		}

		/**
		 * Code128 has the largest property set in this class. Every key shares the "Symb.Code128."
		 * prefix, so a new property needs only a new suffix and default.
		 */
		public static class Code128 {
			public static final String enabledBool = "Symb.Code128.enabledBool true";
			public static final String minimumLengthInt = "Symb.Code128.minimumLengthInt 1";
			/**
			 * The check digit is calculated by default while it is left out of the output (see
			 * txCheckDigitBool below), so these two flags are set independently.
			 */
			public static final String calcCheckDigitBool = "Symb.Code128.calcCheckDigitBool true";
			public static final String txCheckDigitBool = "Symb.Code128.txCheckDigitBool false";
			/**
			 * Defaults to true, unlike most tx flags in this class, so the EAN-128 identifier is
			 * sent unless it is turned off.
			 */
			public static final String txEan128IdentifierBool = "Symb.Code128.txEan128IdentifierBool true";
		}

		public static class Code16k {
			public static final String enabledBool = "Symb.Code16k.enabledBool false";
		}

		public static class Code26 {
			public static final String enabledBool = "Symb.Code26.enabledBool false";
		}

		public static class Code39 {
			/**
			 * Code39 starts enabled, but all of its check-digit and formatting options start
			 * false, so decodes come through with no extra processing by default.
			 */
			public static final String enabledBool = "Symb.Code39.enabledBool true";
			public static final String minimumLengthInt = "Symb.Code39.minimumLengthInt 1";
			public static final String calcCheckDigitBool = "Symb.Code39.calcCheckDigitBool false";
			/**
			 * The suffix ends in Bool like every flag here. The Bool/Int suffix is the only marker
			 * of the value's type, so it must match the default after the space.
			 */
			public static final String fullASCIIReformatBool = "Symb.Code39.fullASCIIReformatBool false";
			public static final String txCheckDigitBool = "Symb.Code39.txCheckDigitBool false";
			/**
			 * Start and stop characters are not sent by default; enable this only if the consumer
			 * expects them in the payload.
			 */
			public static final String txStartStopBool = "Symb.Code39.txStartStopBool false";
		}

		public static class Code49 {
			public static final String enabledBool = "Symb.Code49.enabledBool false";
		}

		public static class Code93 {
			/**
			 * Same defaults as Code39 for enable and minimum length, but with no check-digit or
			 * formatting keys.
			 */
			public static final String enabledBool = "Symb.Code93.enabledBool true";
			public static final String minimumLengthInt = "Symb.Code93.minimumLengthInt 1";
		}

		public static class CodeOne {
			public static final String enabledBool = "Symb.CodeOne.enabledBool false";
		}

		public static class Coupon {
			public static final String enabledBool = "Symb.Coupon.enabledBool false";
		}

		public static class D25 {
			public static final String enabledBool = "Symb.D25.enabledBool false";
		}

		public static class DataMatrix {
			/**
			 * DataMatrix has only an enable flag. No length key exists for it, so a minimum-length
			 * setting cannot be applied to it through these keys.
			 */
			public static final String enabledBool = "Symb.DataMatrix.enabledBool true";
		}

		public static class EAN13 {
			public static final String enabledBool = "Symb.EAN13.enabledBool true";
			/**
			 * The 2-digit and 5-digit add-on flags are separate keys, and both start off.
			 */
			public static final String addOn2DigitBool = "Symb.EAN13.addOn2DigitBool false";
			public static final String addOn5DigitBool = "Symb.EAN13.addOn5DigitBool false";
			/**
			 * Requiring add-ons only matters when at least one add-on flag above is enabled. All
			 * three default to false.
			 */
			public static final String requireAddOnsBool = "Symb.EAN13.requireAddOnsBool false";
			/**
			 * ISBN and ISSN conversion are separate flags that both start off, so EAN-13 data is
			 * returned unconverted by default.
			 */
			public static final String ISBNConversionBool = "Symb.EAN13.ISBNConversionBool false";
			public static final String ISSNConversionBool = "Symb.EAN13.ISSNConversionBool false";
			/**
			 * EAN-13 sends its check digit by default, unlike Code128 and Code39, which default to
			 * false.
			 */
			public static final String txCheckDigitBool = "Symb.EAN13.txCheckDigitBool true";
		}

		public static class EAN8 {
			public static final String enabledBool = "Symb.EAN8.enabledBool true";
			/**
			 * Reformatting EAN-8 to EAN-13 starts off, so EAN-8 data keeps its own length unless
			 * this is enabled.
			 */
			public static final String EAN8toEAN13ReformatBool = "Symb.EAN8.EAN8toEAN13ReformatBool false";
			public static final String txCheckDigitBool = "Symb.EAN8.txCheckDigitBool true";
		}

		public static class EANComposite {
			public static final String enabledBool = "Symb.EANComposite.enabledBool false";
		}

		public static class Industrial25 {
			/**
			 * Both 2 of 5 variants here start enabled, with different minimums: 2 here, 4 for
			 * Interleaved25 and Matrix25.
			 */
			public static final String enabledBool = "Symb.Industrial25.enabledBool true";
			public static final String minimumLengthInt = "Symb.Industrial25.minimumLengthInt 2";
		}

		public static class Interleaved25 {
			public static final String enabledBool = "Symb.Interleaved25.enabledBool true";
			/**
			 * A minimum of 4 rejects Interleaved 2 of 5 reads shorter than four digits by default.
			 */
			public static final String minimumLengthInt = "Symb.Interleaved25.minimumLengthInt 4";
		}

		public static class Japanese {
			public static final String enabledBool = "Symb.Japanese.enabledBool false";
		}

		public static class Korea {
			public static final String enabledBool = "Symb.Korea.enabledBool false";
		}

		public static class MSI {
			public static final String enabledBool = "Symb.MSI.enabledBool false";
			/**
			 * MSI is the only type with a minimum length of 3 that starts disabled.
			 */
			public static final String minimumLengthInt = "Symb.MSI.minimumLengthInt 3";
		}

		public static class Matrix25 {
			public static final String enabledBool = "Symb.Matrix25.enabledBool true";
			public static final String minimumLengthInt = "Symb.Matrix25.minimumLengthInt 4";
		}

		public static class Maxicode {
			public static final String enabledBool = "Symb.Maxicode.enabledBool false";
		}

		public static class MicroPDF417 {
			public static final String enabledBool = "Symb.MicroPDF417.enabledBool true";
		}

		public static class Netherlands {
			public static final String enabledBool = "Symb.Netherlands.enabledBool false";
		}

		public static class PDF417 {
			public static final String enabledBool = "Symb.PDF417.enabledBool true";
			/**
			 * The control header and file name flags both start false, so PDF417 output carries
			 * only the decoded data by default.
			 */
			public static final String txControlHeaderBool = "Symb.PDF417.txControlHeaderBool false";
			public static final String txFileNameBool = "Symb.PDF417.txFileNameBool false";
		}

		public static class Planet {
			public static final String enabledBool = "Symb.Planet.enabledBool false";
		}

		public static class Plessey {
			public static final String enabledBool = "Symb.Plessey.enabledBool true";
			/**
			 * Plessey starts enabled with a minimum length of 4, matching Matrix25 and
			 * Interleaved25.
			 */
			public static final String minimumLengthInt = "Symb.Plessey.minimumLengthInt 4";
			public static final String txCheckDigitBool = "Symb.Plessey.txCheckDigitBool false";
			/**
			 * This conversion flag starts off, so decoded Plessey characters are returned
			 * unchanged by default.
			 */
			public static final String xToAConversionBool = "Symb.Plessey.xToAConversionBool false";
		}

		public static class Posi {
			public static final String enabledBool = "Symb.Posi.enabledBool false";
		}

		public static class Postnet {
			public static final String enabledBool = "Symb.Postnet.enabledBool false";
		}

		public static class QRCode {
			public static final String enabledBool = "Symb.QRCode.enabledBool true";
		}

		public static class RSS14 {
			/**
			 * All three RSS14 variants start enabled and have separate keys, so each can be turned
			 * off on its own.
			 */
			public static final String enabledBool = "Symb.RSS14.enabledBool true";
		}

		public static class RSS14Expanded {
			public static final String enabledBool = "Symb.RSS14Expanded.enabledBool true";
		}

		public static class RSS14Limited {
			public static final String enabledBool = "Symb.RSS14Limited.enabledBool true";
		}

		public static class TLC {
			public static final String enabledBool = "Symb.TLC.enabledBool false";
		}

		public static class Telepen {
			public static final String enabledBool = "Symb.Telepen.enabledBool true";
			/**
			 * Telepen is the only type with an ASCII decode flag, and it defaults to true.
			 */
			public static final String decodeAsASCIIBool = "Symb.Telepen.decodeAsASCIIBool true";
		}

		public static class Trioptic {
			public static final String enabledBool = "Symb.Trioptic.enabledBool false";
		}

		public static class UPCA {
			public static final String enabledBool = "Symb.UPCA.enabledBool true";
			/**
			 * Reformatting UPC-A to EAN-13 starts off, so UPC-A output keeps its own form unless
			 * this is enabled.
			 */
			public static final String UPCAtoEAN13ReformatBool = "Symb.UPCA.UPCAtoEAN13ReformatBool false";
			/**
			 * The number system digit and the check digit are sent by default for both UPC-A and
			 * UPC-E, each controlled by its own key.
			 */
			public static final String txNumberSystemDigitBool = "Symb.UPCA.txNumberSystemDigitBool true";
			public static final String txCheckDigitBool = "Symb.UPCA.txCheckDigitBool true";
		}

		public static class UPCE {
			public static final String enabledBool = "Symb.UPCE.enabledBool true";
			/**
			 * UPC-E is reformatted to UPC-A, not to EAN-13. If both this flag and
			 * UPCAtoEAN13ReformatBool are enabled, the result of this step may then go through
			 * that UPC-A conversion, depending on how the reader applies them.
			 */
			public static final String UPCEtoUPCAReformatBool = "Symb.UPCE.UPCEtoUPCAReformatBool false";
			public static final String txNumberSystemDigitBool = "Symb.UPCE.txNumberSystemDigitBool true";
			public static final String txCheckDigitBool = "Symb.UPCE.txCheckDigitBool true";
		}
	}
}
