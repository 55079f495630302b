/*
 * Scans camera frames for barcodes with ZBar on a background thread, limited to at most one frame
 * per minimum interval. recognize hands a frame and crop rectangle to the worker only if it is
 * idle and the interval has passed; any other frame is dropped. The worker waits on a lock until
 * it gets a frame, then crops, shrinks and rotates the frame, scans it, and passes the joined
 * results (or null) to the delegate on the worker thread before pausing again. stop interrupts the
 * worker, which ends its loop while it waits.
 */
package com.gartetec.mxpmobile.Barcode;

import android.content.Context;

import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.apache.commons.lang3.StringUtils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BarcodeOCR {

  private static final String LOG_TAG="BarcodeOCR";

  private final Recognizer recognizer;
  private Context context;

  /**
   * The worker thread starts right away and stays parked until the first frame arrives.
   */
  public BarcodeOCR(int minMilisBetweenProcessing, BarcodeOCRDelegate delegate, Context context) {
    this.context = context;
    recognizer = new Recognizer(minMilisBetweenProcessing, delegate);
    recognizer.start();
  }

  /**
   * The Mat is held by reference and read later on the worker thread.
   */
  public void recognize (Mat image, Helper.Rectangle crop) {
    recognizer.startRecognition(image, crop);
  }

  public boolean isFree() {
    return recognizer.isFree();
  }

  /** Stops the worker thread. */
  public void stop() {
    recognizer.interrupt();
  }

  private static class Recognizer extends Thread {

    private final int minMilisBetweenProcessing;
    private final BarcodeOCRDelegate delegate;
    private final Object mPauseLock = new Object();
    /**
     * The worker starts paused, so it waits for a frame instead of scanning a null image.
     */
    private volatile boolean mPaused = true;
    private Mat image = null;
    private ImageScanner barcodeScanner;
    private boolean running = true;
    /**
     * Zero means the first frame is accepted without any throttling.
     */
    private long lastProcessTime = 0;
    private Helper.Rectangle crop;


    private BarcodeInfo recognize() {

      String[] barcodes = new String[0];
      String[] types = new String[0];
      // The crop must lie inside the frame. The image field is replaced by the cropped view.
      image = image.submat(crop.getOpenCVRect());

      // scale the image down so that neither side exceeds 1000 pixels
      double scale = 1000.0/image.width();
      // Example: a 2000x500 crop gives min(0.5, 2.0) = 0.5 and is resized to 1000x250. A 500x400
      // crop gives a scale above 1 and is left as is, because images are never enlarged.
      scale = Math.min(scale, 1000.0/image.height());
      if (scale<1.0) {
        Imgproc.resize(image, image, new Size(scale*image.width(), scale*image.height()));
      }

      // transpose and flip the image, i.e. rotate it by 90 degrees before scanning
      Core.transpose(image, image);
      Core.flip(image, image,1);

      Image zbarImage = Helper.matToZBar(image);
      int result = barcodeScanner.scanImage(zbarImage);
      // A result of zero means no symbols were found, so the empty arrays remain and null is
      // returned.
      if (result!=0) {
        SymbolSet symbols = barcodeScanner.getResults();
        barcodes = new String[symbols.size()];
        types = new String[symbols.size()];
        int i=0;
        for (Symbol symbol: symbols) {
          barcodes[i] = symbol.getData();
          types[i] = getBarcodeType(symbol.getType());
          Logger.i(LOG_TAG, String.format("Barcode: quality %d, type %s", symbol.getQuality(), getBarcodeType(symbol.getType())));
          ++i;
        }
      }

      // Null means no barcode was found. Several barcodes are joined by newlines; the page gets
      // them quoted as a string literal.
      return barcodes.length>0
          ? new BarcodeInfo(
              StringUtils.join(barcodes, '\n'),
              StringUtils.join(types, '\n')
              )
          : null;
    }

    /**
     * Density 3 makes ZBar scan every third pixel row and column. UPC-A is enabled, and PDF417 and
     * both DataBar kinds are disabled.
     */
    Recognizer(int minMilisBetweenProcessing, BarcodeOCRDelegate delegate) {
      this.delegate = delegate;
      this.minMilisBetweenProcessing = minMilisBetweenProcessing;

      barcodeScanner = new ImageScanner();
      barcodeScanner.setConfig(0, Config.X_DENSITY, 3);
      barcodeScanner.setConfig(0, Config.Y_DENSITY, 3);
      barcodeScanner.setConfig(Symbol.UPCA, Config.ENABLE, 1);
      barcodeScanner.setConfig(Symbol.PDF417, Config.ENABLE, 0);
      barcodeScanner.setConfig(Symbol.DATABAR, Config.ENABLE, 0);
      barcodeScanner.setConfig(Symbol.DATABAR_EXP, Config.ENABLE, 0);
    }

    @Override
    public void run() {
      while (running) {
        synchronized (mPauseLock) {
          // The wait runs in a loop, so a wakeup that comes while the worker is still paused sends
          // it back to waiting.
          while (mPaused) {
            try {
              mPauseLock.wait();
            }
            catch (InterruptedException e) {
              // stop() interrupts the wait (or the scan before it)
              return;
            }
          }
        }

        // The delegate runs on this worker thread and may receive null.
        delegate.BarcodeResult(recognize());

        // Set without the lock (volatile, so the camera thread sees it); the next startRecognition
        // sees the worker as free only after the delegate has returned.
        mPaused = true;
      }
    }

    void startRecognition (Mat image, Helper.Rectangle crop) {

      long cur = System.currentTimeMillis();
      // Example: with a minimum of 500 ms, a frame at 1300 ms after one accepted at 1000 ms is
      // dropped, because 300 < 500. Any frame that arrives during a scan is dropped too.
      if (!mPaused || cur-lastProcessTime<minMilisBetweenProcessing) {
        return;
      }

      // The time is recorded at hand-off, so the interval is measured between the starts of scans.
      lastProcessTime = cur;
      this.image = image;
      this.crop = crop;

      // The flag is cleared under the lock before the notify, so the worker cannot miss the wakeup
      // between checking the flag and waiting.
      synchronized (mPauseLock) {
        mPaused = false;
        mPauseLock.notifyAll();
      }
    }

    boolean isFree() {
      return mPaused && System.currentTimeMillis()-lastProcessTime>minMilisBetweenProcessing;
    }
  }

  /**
   * Both strings hold one line for each barcode in the same order, so line n of types is the type
   * of line n of barcodes.
   */
  public static class BarcodeInfo {
    public String barcodes;
    public String types;

    public BarcodeInfo (String barcodes, String types) {
      this.barcodes = barcodes;
      this.types =types;
    }
  }

  public interface BarcodeOCRDelegate {
    void BarcodeResult(BarcodeInfo barcodeData);
  }

  /**
   * Maps ZBar symbol constants to display names; any other value becomes "UNKNOWN".
   */
  private static String getBarcodeType(int symbolType) {
    switch (symbolType) {
      case Symbol.NONE: return "NONE";
      case Symbol.PARTIAL: return "PARTIAL";
      case Symbol.EAN8: return "EAN-8";
      case Symbol.UPCE: return "UPC-E";
      case Symbol.ISBN10: return "ISBN-10";
      case Symbol.UPCA: return "UPC-A";
      case Symbol.EAN13: return "EAN-13";
      case Symbol.ISBN13: return "ISBN-13";
      case Symbol.I25: return "I25";
      case Symbol.DATABAR: return "DATABAR";
      case Symbol.DATABAR_EXP: return "DATABAR_EXP";
      case Symbol.CODABAR: return "CODABAR";
      case Symbol.CODE39: return "CODE-39";
      case Symbol.PDF417: return "PDF417";
      case Symbol.QRCODE: return "QRCODE";
      case Symbol.CODE93: return "CODE-93";
      case Symbol.CODE128: return "CODE-128";
      default: return "UNKNOWN";
    }
  }

}
