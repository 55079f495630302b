package com.epson.lwprint.sdk;

import android.graphics.Canvas;

/**
 * Drawing side of a print job: the print controller calls beginJob, then for each page
 * beginPage, the content size queries, drawContent and endPage, and endJob at the end.
 */
public abstract class LWPrintDraw {

    public abstract void beginJob();

    public abstract void endJob();

    public abstract void beginPage(int pageNumber);

    public abstract void endPage();

    /**
     * PrintController numbers pages from 0 to getNumberOfPages() - 1.
     */
    public abstract int getNumberOfPages();

    /**
     * If width or height is 0 or less, PrintController skips drawContent for that page. beginPage
     * and endPage are still called.
     */
    public abstract int getContentWidthForPage(int pageNumber);

    public abstract int getContentHeightForPage(int pageNumber);

    public abstract int getContentMarginForPage(int pageNumber);

    /**
     * Draws the page onto a canvas of the page's content size.
     */
    public abstract void drawContent(Canvas canvas, int pageNumber);
}
