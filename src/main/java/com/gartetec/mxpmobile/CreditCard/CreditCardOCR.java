/*
 * Starts the card-scanner activity for camera recognition of a payment card, and the result
 * returns to the activity under Constants.ACTIVITY_REQUEST_CREDIT_CARD.
 */
package com.gartetec.mxpmobile.CreditCard;

import android.app.Activity;

import cards.pay.paycardsrecognizer.sdk.ScanCardIntent;

import com.gartetec.mxpmobile.Util.Constants;

public class CreditCardOCR {

    public static void StartRecognition(Activity activity, boolean scanExpirationDate, boolean scanCardHolder) {
        // The two flags choose whether expiry date and holder name are recognized as well.
        activity.startActivityForResult(new ScanCardIntent.Builder(activity)
                .setSaveCard(false)
                .setScanExpirationDate(scanExpirationDate)
                .setScanCardHolder(scanCardHolder)
                .build(), Constants.ACTIVITY_REQUEST_CREDIT_CARD);
    }
}
