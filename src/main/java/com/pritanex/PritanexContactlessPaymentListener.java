package com.pritanex;

/**
 * This is an event listener interface to receive notifications when a contactless payment cards is scanned.
 *
 */
public interface PritanexContactlessPaymentListener {
    /**
     * Events fire when scanning is triggered, when a card is read, on timeout and on stop.
     */
    void paymentCardScanTriggerEvent();
    void paymentCardScannedEvent(final byte[] PAN, final byte[] CardID, final boolean IssuerIdentificationNumber, final int cardType);
    void paymentCardScanTimeoutEvent();
    void paymentCardScanningStopped();
}
