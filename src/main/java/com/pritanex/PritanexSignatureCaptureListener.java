package com.pritanex;

/**
 * The event listener interface for a PritanexSignatureCaptureListener.
 */
public interface PritanexSignatureCaptureListener
{
	/**
	 * The start button has been pressed and user interaction has started.
	 */
	void signatureCaptureStartPressed ();
	
	/**
	 * The stop button has been pressed and user interaction has ended.
	 */
	void signatureCaptureStopPressed ();
	
	/**
	 * One or more signature points are being reported as the user writes their signature.
	 *
	 * @param points
	 * 		   The points forming the segment the user has just drawn
	 */
	void signatureCapturePenPoints (PritanexSignatureCapturePoint points[]);
	
	/**
	 * A pen-up event has occurred on the screen, so the end of a particular stroke has been
	 * reached.
	 */
	void signatureCapturePenUp ();
}
