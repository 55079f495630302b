package com.epson.lwprint.sdk;

import android.graphics.Bitmap;

import java.io.InputStream;

/**
 * Supplies the form and its content data for a print job started with {@link LWPrint#doPrint}.
 */
public interface LWPrintDataProvider {

    int getNumberOfPages();

    /**
     * Going by their names, startOfPrint and endOfPrint bracket the job, and startPage and endPage
     * bracket each page.
     */
    void startOfPrint();

    void startPage();

    /**
     * @return plist stream of the form for the page
     */
    InputStream getFormDataForPage(int page);

    String getStringContentData(String contentID, int page);

    Bitmap getBitmapContentData(String contentID, int page);

    void endPage();

    void endOfPrint();
}
