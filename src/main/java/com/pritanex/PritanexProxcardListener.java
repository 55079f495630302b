package com.pritanex;

/**
 * Interface containing callback methods called during proxcard reading.
 *
 */
public interface PritanexProxcardListener {
	
	/**
	 * Event indicating the proxcard scanner has been triggered.
	 */
	public abstract void proxcardScanTriggerEvent();
	
	/**
	 * Event fired when a proxcard is scanned successfully.
	 * @param uid The unique id contained by the proxcard and an extra data field if any.
	 * @param type Type of proxcard scanned. Based on PritanexProxcard.TYPE constant values.
	 */
	public abstract void proxcardScannedEvent(final byte[] uid, final int type);

	/**
	 * Event fired if the trigger request times out.
	 */
	public abstract void proxcardScanTimeoutEvent();
	
	/**
	 * Event fired when proxcard scanning is stopped.
	 */
	public abstract void proxcardScanningStopped();
}
