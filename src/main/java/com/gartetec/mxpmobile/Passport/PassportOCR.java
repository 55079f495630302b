/*
 * Reads a passport, visa or ID card machine-readable zone from camera frames on a background
 * thread, returning a Passport result through a delegate callback. The caller hands frames to
 * recognize(). The Recognizer thread accepts a frame only when it is idle and at least 200 ms have
 * passed since the last accepted one. It then stores the frame and its parameters in fields and
 * wakes itself. The thread finds the MRZ band with morphology on a downscaled grayscale copy, cuts
 * that band from the full-resolution frame, splits it into per-character boxes grouped into rows,
 * and reads each box with Tesseract under a position-specific character whitelist. When the
 * checksums pass, it crops the whole document around the MRZ, caches the result in the static
 * lastReadPassport, and reports it to the delegate.
 */
package com.gartetec.mxpmobile.Passport;

import android.content.Context;
import android.graphics.Bitmap;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;
import com.gartetec.mxpmobile.Util.Storage;
import com.gartetec.mxpmobile.View.CameraView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat4;
import org.opencv.core.MatOfInt4;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/** Passport OCR. Continuous recognition. */
public class PassportOCR {

    /**
     * Worker thread that owns the Tesseract engine; created and started once per PassportOCR and
     * shared by all its calls.
     */
    private Recognizer recognizer;
    /**
     * Written only at the end of a recognition with no error, after detectedRegion has been
     * cleared; static, so it is shared by every PassportOCR instance.
     */
    static Passport lastReadPassport = null; // cached last scan (only successfull ones)

    /** Create passport OCR with its recognizer */
    public PassportOCR(PassportOCRDelegate delegate, Context context) {
        // Starting here puts the thread straight into its wait loop, because mPaused starts true.
        recognizer = new Recognizer(delegate, context);
        recognizer.start();
    }

    /** Start async recognize */
    public void recognize(Mat img, boolean flipped, double MRZDetectionArea, Size screenSize) {
        // Returns at once; the frame is dropped without any callback if the worker is busy or
        // under 200 ms have passed since the last accepted frame. The worker keeps img by
        // reference and flips, converts and resizes that same Mat in place.
        recognizer.startRecognition(img, flipped, MRZDetectionArea, screenSize);
    }

    /** Recognizer is free (previous recognition finished) */
    public boolean isFree() {
        // Uses a strict comparison, while startRecognition accepts at exactly 200 ms, so at 200 ms
        // this returns false even though a frame would be taken.
        return recognizer.isFree();
    }

    /** Stops the recognizer thread, which then ends its Tesseract engine */
    public void stop() {
        // If the worker is mid-recognition, the interrupt flag stays set, so its next wait()
        // throws once the current result has been delivered, and the engine is ended then.
        recognizer.interrupt();
    }

    /**
     * Called on the Recognizer thread, once per accepted frame, with either an error message or a
     * read MRZ in the result.
     */
    public interface PassportOCRDelegate {
        void PassportResult(Passport result);
    }

    /**
     * Single worker thread: startRecognition() fills the input fields and clears mPaused, run()
     * processes one frame and sets mPaused again.
     */
    private static class Recognizer extends Thread {
        private static final String LOG_TAG = "MXP Mobile PassportOCR";

        /**
         * Initialised in the constructor and ended by run() when the thread is interrupted while
         * waiting.
         */
        TessBaseAPI tesseract;
        private boolean modelLoaded = false;

        /**
         * Guards the wait/notify handshake between startRecognition() and run().
         */
        private final Object mPauseLock = new Object();
        /**
         * True means idle and waiting for a frame; volatile because it is read outside the lock by
         * the caller thread and reset by the worker.
         */
        private volatile boolean mPaused = true;


        private PassportOCRDelegate delegate;
        /**
         * Written by startRecognition() on the caller's thread before the worker is notified, then
         * read by recognize() on the worker.
         */
        private Mat image = null;
        private boolean running = true;
        private Size screenSize = null;
        private double MRZDetectionArea = 1;
        private boolean flipped = false;

        /**
         * Throttle between accepted frames; lastProcessTime is the time of the last accepted
         * frame, not of the last finished one.
         */
        private int minMilisBetweenProcessing = 200;
        private long lastProcessTime = 0;

        // Preparing shapes for morphology transforms
        private final Mat lineKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(50, 1));
        /**
         * Horizontal 17 px dilation kernel that merges neighbouring characters of an MRZ row into
         * one blob.
         */
        private final Mat charKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(17, 1));
        /**
         * Vertical 5 px kernel; the erode/dilate pair with it removes blobs thinner than 5 px.
         */
        private final Mat smallLineKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 5));
        private final Mat lineKernelVert = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 50));
        private final Mat charKernelVert = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 11));
        private final Mat smallLineKernelVert = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(5, 1));
        /**
         * 11x3 black-hat kernel that brings out dark text strokes against a lighter background.
         */
        private final Mat rectKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(11, 3));
        private final Mat rectKernelVert = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 11));

        // Document detection paramaters
        private final int maxRecognitionSize = 600; // Maximal image size for MRZ detection
        private final int maxOcrSize = 1200; // Width of the MRZ region used for OCR

        private final double ratioToSize = 0.4; // Wider than this percent of initial image will be detected
        private final double ratioToSizeVert = 0.4; // Same for vertical passport
        /**
         * Bounds on width/height of a candidate MRZ band: a 300x15 box (ratio 20) passes, while
         * 600x10 (ratio 60) or 100x20 (ratio 5) fail.
         */
        private final int ratioToSelfMin = 12;
        private final int ratioToSelfMax = 40;

        /**
         * With a 150 px tall MRZ crop, only boxes taller than 12 px and shorter than 45 px count
         * as characters.
         */
        private final double boxHeightMin = 0.08; // bounding box ratio to total image height for character identification
        private final double boxHeightMax = 0.30; // bounding box ratio to total image height for character identification

        /**
         * Orders boxes left to right so list index i matches MRZ column i; signum keeps the result
         * within -1..1.
         */
        class XSortComparator implements Comparator<Rect> {
            @Override
            public int compare(Rect a, Rect b) {
                return (int) Math.signum(a.x - b.x);
            }
        }
        private final Comparator<Rect> box_sort_x = new XSortComparator();

        /** Constructor. Initializes Tesseract */
        Recognizer(PassportOCRDelegate delegate, Context context) {
            // The delegate is kept for run(), which calls it after every recognition.
            this.delegate = delegate;

            try {
                tesseract = new TessBaseAPI();
                // On failure (init throws or returns false) modelLoaded stays false, and every
                // recognize() call returns the "model not found" error instead of running OCR.
                if (tesseract.init(Storage.getAssetDirectory(context).getAbsolutePath(), "ocrb", TessBaseAPI.OEM_TESSERACT_ONLY)) {
                    // Every image passed later holds exactly one character box, so
                    // single-character segmentation is used.
                    tesseract.setPageSegMode(TessBaseAPI.PageSegMode.PSM_SINGLE_CHAR);
                    modelLoaded = true;
                }
            } catch(Exception e) {e.printStackTrace();}
        }

        /**
         * Single recognition.
         * Returns found passport. Successful scans are stored as the last read passport
         */
        private Passport recognize() {
            // error stays null while every stage succeeds; each later stage runs only if error is
            // still null, so the first failure message is the one reported.
            Passport newPass = new Passport();
            // NO OCR MODEL
            if (!modelLoaded) {
                newPass.error = "OCR model not found. Please reinstall MXP Mobile.";
                return newPass;
            }

            // Frame size before downscaling, needed later to map detections back to the frame and
            // to the screen.
            double origWidth = image.size().width;
            double origHeight = image.size().height;
            Helper.Rectangle fullImageRect = new Helper.Rectangle(0,0, origWidth, origHeight);

            Core.flip(image, image, -1);  // Camera image is rotated by 180 degrees

            // Cloned after the flip but before grayscale, so crops taken from it share the flipped
            // orientation at full resolution.
            Mat colorImage = image.clone();
            Imgproc.cvtColor(image, image, Imgproc.COLOR_BGR2GRAY); // Blur and gradients work better on grayscale

            // Downscales image to the maximal recognition size
            double resizeImgRatio = Math.min(1, Math.min(maxRecognitionSize / origWidth, maxRecognitionSize / origHeight));
            // Example: a 1920x1080 frame gives min(600/1920, 600/1080) = 0.3125, so detection runs
            // on 600x337.5.
            if (resizeImgRatio < 1) // Image is smaller than max size - its not resized (ratio 1)
                Imgproc.resize(image, image, new Size(origWidth * resizeImgRatio, origHeight * resizeImgRatio));


            List<MatOfPoint> contours = new ArrayList<>();
            Mat img_find_MRZ = image.clone();

            // Turns image in place into a binary mask where MRZ rows are solid horizontal bands.
            processForMRZDetection(image);

            // Returns the union of matching long bands in downscaled coordinates, or null when
            // fewer than two match.
            Rect detectedBoundingRect = processContours(image, contours);
            // Image processing
            boolean detectMRZ =  detectedBoundingRect != null;

            // MRZ detection
            Mat MRZcontoursMat = null;
            double MRZImgWidth = 0, MRZImgHeight = 0;
            if (detectMRZ) {
                // Getting region of interest with borders to contain whole MRZ
                double width_border = (detectedBoundingRect.x + detectedBoundingRect.width) * 0.005;
                double height_border = (detectedBoundingRect.y + detectedBoundingRect.height) * 0.015;

                Rect MRZRect = detectedBoundingRect.clone();

                MRZRect.x -= width_border * 1.5;
                MRZRect.width = (int) (MRZRect.width + width_border * 3);

                MRZRect.y -= height_border * 1.5;
                MRZRect.height = (int) (MRZRect.height + height_border * 3);

                // Clamped against the downscaled image first, since the rect is still in those
                // coordinates.
                MRZRect.x = Math.max(MRZRect.x, 0);
                MRZRect.y = Math.max(MRZRect.y, 0);
                MRZRect.width = Math.min(MRZRect.width, (int) image.size().width - MRZRect.x);
                MRZRect.height = Math.min(MRZRect.height, (int) image.size().height - MRZRect.y);

                // Maps back to full resolution; with ratio 0.3125, x=45 becomes 144.
                MRZRect.x = (int) (MRZRect.x / resizeImgRatio);
                MRZRect.y = (int) (MRZRect.y / resizeImgRatio);
                MRZRect.width = (int) (MRZRect.width / resizeImgRatio);
                MRZRect.height = (int) (MRZRect.height / resizeImgRatio);

                // Cutting region of interest
                MRZcontoursMat = colorImage.submat(MRZRect);
                MRZcontoursMat = MRZcontoursMat.clone(); // submat is only pointer to the memory and it could modify colour image
                Imgproc.cvtColor(MRZcontoursMat, MRZcontoursMat, Imgproc.COLOR_BGR2GRAY);
                MRZImgWidth = MRZcontoursMat.width();
                MRZImgHeight = MRZcontoursMat.height();

                // Make it bigger for OCR
                Imgproc.resize(MRZcontoursMat, MRZcontoursMat, new Size(maxOcrSize, (MRZcontoursMat.height() * maxOcrSize / MRZcontoursMat.width())));
                // A flipped frame holds the MRZ upside down, so the crop is turned 180° before
                // character analysis.
                if (flipped)
                    Core.flip(MRZcontoursMat, MRZcontoursMat, -1);

                // Full-resolution region, kept for failed scans; it is cleared again at the end on
                // success.
                newPass.detectedRegion = new Helper.Rectangle(MRZRect);
            }
            else
                newPass.error  = "MRZ code not found";

            // Prapre to OCR
            List<Rect> p_boxes = new ArrayList<>();
            List<Rect> p_boxes2 = new ArrayList<>();
            List<Rect> p_boxes3 = new ArrayList<>();
            int numLines = 0;
            String[][] codeArr = null;
            int numCols = 0;
            Mat MRZImgCopy = null;
            // Recognize mat
            if (newPass.error == null) {
                List<Rect> boxes = new ArrayList<>();
                List<Point> boxesCenters = new ArrayList<>();

                // Preprocessing
                int kernelSize = MRZcontoursMat.cols() / 25;
                if (kernelSize % 2 == 0)
                    kernelSize += 1;
                Imgproc.morphologyEx(MRZcontoursMat, MRZcontoursMat, Imgproc.MORPH_BLACKHAT, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(kernelSize, kernelSize)));

                // Copy taken before the global threshold, so each character can get its own Otsu
                // threshold later.
                MRZImgCopy = MRZcontoursMat.clone();


                Imgproc.threshold(MRZcontoursMat, MRZcontoursMat, 0, 255, Imgproc.THRESH_OTSU);


                // Finding boxes
                List<MatOfPoint> MRZcontours = new ArrayList<>();
                Mat hierarchy = new Mat();
                // RETR_LIST returns every contour, including inner ones such as the holes of
                // letters.
                Imgproc.findContours(MRZcontoursMat.clone(), MRZcontours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_NONE);
                double MRZheight = MRZcontoursMat.size().height;


                double topBoundary =  boxHeightMin * MRZheight;
                double bottomBoundary =  boxHeightMax * MRZheight;
                for(int j = 0; j < MRZcontours.size(); j++) {
                    MatOfPoint cur = MRZcontours.get(j);
                    Rect box = Imgproc.boundingRect(cur);
                    // With oriented=true the area is signed by traversal direction; only negative
                    // ones are kept, so contours running the other way are dropped.
                    double contourArea = Imgproc.contourArea(cur, true);

                    if (box.height > topBoundary
                            && box.height < bottomBoundary
                            && contourArea < 0
                            )
                        boxes.add(box);
                }

                // Finds centers of boxes
                for(int j = 0; j < boxes.size(); j++)
                    boxesCenters.add(new Point(boxes.get(j).x + boxes.get(j).width / 2,
                            boxes.get(j).y + boxes.get(j).height / 2));


                // fitLine output rows 0..3 are the direction (vx, vy) and a point (x0, y0) on the
                // best-fit line through all centres.
                MatOfFloat4 regresionLine = new MatOfFloat4();
                int boxCount = boxesCenters.size();
                // With zero boxes no line is fitted, but the count test below then fails, so
                // regresionLine is never read empty.
                if (boxCount > 0){
                    MatOfPoint mat = new MatOfPoint();
                    mat.fromList(boxesCenters);
                    Imgproc.fitLine(mat, regresionLine, Imgproc.DIST_L2, 0,  0.01, 0.01);
                }

                // Divide into lines
                if (boxCount == 72 || boxCount == 88) {
                    newPass.type = boxCount == 72 ? Passport.DocumentType.VISA : Passport.DocumentType.PASSPORT;
                    codeArr = boxCount == 72 ? Passport.code_visa : Passport.code_passport;
                    numLines = 2;
                    numCols = boxCount == 72 ? 36 : 44;

                    for(int j = 0; j < boxes.size(); j++) {
                        // y of the fitted line at this box's x: y0 + vy/vx·(x − x0). With two rows
                        // the line runs between them, so centres above it (negative difference)
                        // form row one.
                        double lineEquation = (regresionLine.get(3,0)[0] + regresionLine.get(1,0)[0] / regresionLine.get(0,0)[0] * (boxesCenters.get(j).x - regresionLine.get(2,0)[0]));

                        if (boxesCenters.get(j).y - lineEquation < 0) {
                            p_boxes.add(boxes.get(j));
                        } else {
                            p_boxes2.add(boxes.get(j));
                        }
                    }
                } else if (boxCount == 90) { // Id
                    newPass.type = Passport.DocumentType.IDCARD;
                    codeArr = Passport.code_idcard;
                    numLines = 3;
                    numCols = 30;

                    for(int j = 0; j < boxes.size(); j++) {
                        double lineEquation = (regresionLine.get(3,0)[0] + regresionLine.get(1,0)[0] / regresionLine.get(0,0)[0] * (boxesCenters.get(j).x - regresionLine.get(2,0)[0]));

                        double distance = boxesCenters.get(j).y - lineEquation;
                        // With three rows the line runs through the middle row; a centre within
                        // 10% of the crop height (15 px for 150 px) is middle, others go above or
                        // below.
                        if (Math.abs(distance) / MRZheight < 0.1) {
                            p_boxes2.add(boxes.get(j));
                        } else {
                            if (distance < 0) {
                                p_boxes.add(boxes.get(j));
                            } else {
                                p_boxes3.add(boxes.get(j));
                            }
                        }
                    }
                }
                else {
                    // Any other box count ends the scan, and the count is reported in the message.
                    newPass.error = String.format("Code not found, characters: %d", boxesCenters.size());
                }

                // Sorting by x puts each row in reading order so box i lines up with whitelist
                // codeArr[line][i].
                Collections.sort(p_boxes, box_sort_x);
                Collections.sort(p_boxes2, box_sort_x);
                Collections.sort(p_boxes3, box_sort_x);
           }

            // OCR
            if (newPass.error == null)  {
                newPass.MRZ = new String[numLines];

                // Always holds three lists; only the first numLines are read.
                List<List<Rect>> linesArr = new ArrayList<>();
                linesArr.add(p_boxes);
                linesArr.add(p_boxes2);
                linesArr.add(p_boxes3);

                // Label lets an unreadable character end both loops at once.
                mainOCR:
                for (int line = 0; line < numLines; line++) {
                    List<Rect> curBox = linesArr.get(line);
                    String[] curLine = codeArr[line];
                    newPass.MRZ[line] = "";

                    //Checking correct number of characters
                    if (curBox.size() != numCols) {
                        // The first row with the wrong box count stops OCR; later rows keep their
                        // null entries in MRZ.
                        newPass.error = String.format ("Line %d has incorrect number of characters: %d, expected: %d", line + 1, curBox.size(), numCols);
                        break;
                    }
                    else {
                        for (int i = 0; i < numCols; i++) {

                            // Each box is widened in place inside the row list; margins are
                            // clamped to the crop size.
                            Rect cur = curBox.get(i);
                            // Adds a 1 px margin on every side, clamped at the region's edges, so
                            // character edges are not cut.
                            cur.x = Math.max(0, cur.x - 1);
                            cur.y = Math.max(0,cur.y - 1);
                            cur.height = Math.min(MRZcontoursMat.height() - cur.y, cur.height + 2);
                            cur.width = Math.min(MRZcontoursMat.width() - cur.x, cur.width + 2);

                            // Crop taken from the black-hat copy and cloned, so the resize below
                            // leaves MRZImgCopy untouched.
                            Mat finalCont = MRZImgCopy.submat(cur).clone();

                            Size finalSize = finalCont.size();
                            // Small boxes are scaled to 80 px high, keeping aspect ratio: 20x40
                            // becomes 40x80.
                            if (finalSize.height < 50) {
                                Imgproc.resize(finalCont, finalCont, new Size(finalSize.width * 80 / finalSize.height, 80));
                            }
                            // Inverted Otsu gives dark text on white, turning the bright black-hat
                            // strokes back into dark glyphs.
                            Imgproc.threshold(finalCont, finalCont, 0, 255, Imgproc.THRESH_OTSU + Imgproc.THRESH_BINARY_INV);

                            Bitmap bmp = Helper.matToBitmap(finalCont);

                            // Limits Tesseract to the characters allowed at this MRZ position, for
                            // example digits only where the layout expects a number.
                            tesseract.setVariable("tessedit_char_whitelist", curLine[i]);
                            tesseract.setImage(bmp);

                            String convertedText = tesseract.getUTF8Text();
                            finalCont.release();

                            // One empty result aborts the whole scan rather than leaving a gap in
                            // the line.
                            if (convertedText.length() != 0) {
                                newPass.MRZ[line] += convertedText;
                            }
                            else {
                                newPass.error = String.format("Some characters not recognized (row %d, character %d)", line + 1, i + 1);
                                break mainOCR;
                            }
                        }
                    }
                }
            }


            // Checksum validation
            if (newPass.error == null && !newPass.validChecksums())
                newPass.error = "Invaid checksums";

            // Cropping the document image around the detected MRZ
            if (newPass.error == null) {

                // The document outline is derived from MRZ width alone. With example values
                // documentWidth 125 and OCRWidth 100, OCRBorderX = 25/200 = 0.125 and
                // OCRWidthRatio = 1.25.
                double documentWidth = newPass.type == Passport.DocumentType.IDCARD ? Passport.w0_idcard : Passport.w0_passport;
                double OCRWidth = newPass.type == Passport.DocumentType.IDCARD ? Passport.w1_idcard : Passport.w1_passport;

                double documentHeight = newPass.type == Passport.DocumentType.IDCARD ? Passport.h0_idcard : Passport.h0_passport;
                double dist = newPass.type == Passport.DocumentType.IDCARD ? Passport.h1_idcard : Passport.h1_passport;

                double OCRBorderX = (documentWidth - OCRWidth) / (2 * OCRWidth),
                        OCRBorderY = dist / OCRWidth,
                        OCRWidthRatio = documentWidth / OCRWidth,
                        OCRHeightRatio = documentHeight / OCRWidth;


                // Uses the unpadded detected band, scaled up from detection to frame coordinates.
                Helper.Rectangle cameraRectangle = new Helper.Rectangle(detectedBoundingRect).scale(1 / resizeImgRatio);

                // For flipped frames the band is moved into the 180°-rotated space, where the
                // document lies the same way as an upright one, before extending it.
                if (flipped)
                    cameraRectangle.flipInSpace(new Helper.Size(fullImageRect.size).transpose(), Core.ROTATE_180); // Transpose gets rotated size

                // Left and top edges are moved out from the MRZ by its width times the border
                // ratios; width and height are its width times the document ratios.
                Helper.Rectangle IDCardRect = new Helper.Rectangle(
                        (int) cameraRectangle.position.x - cameraRectangle.size.width * OCRBorderX,
                        (int) cameraRectangle.position.y - cameraRectangle.size.width * OCRBorderY,
                        (int) (cameraRectangle.size.width * OCRWidthRatio),
                        (int) (cameraRectangle.size.width * OCRHeightRatio)
                );

                // Region is flipped from OCR, flipping back
                if (flipped)
                    IDCardRect.flipInSpace(new Helper.Size(fullImageRect.size).transpose(), Core.ROTATE_180);

                // Clamped so the submat below stays inside the frame.
                IDCardRect.position.x = Math.max(0, IDCardRect.position.x);
                IDCardRect.position.y = Math.max(0, IDCardRect.position.y);

                IDCardRect.size.width = Math.min(IDCardRect.size.width, colorImage.size().width - IDCardRect.position.x);
                IDCardRect.size.height = Math.min(IDCardRect.size.height, colorImage.size().height - IDCardRect.position.y);

                // Region view of colorImage; the in-place flip below acts on that region of the
                // frame.
                Mat cardMat = colorImage.submat(IDCardRect.getOpenCVRect());

                if (flipped)
                    Core.flip(cardMat, cardMat, -1);

                // The larger ratio is applied, so the shorter side ends at maxResolution: 800x500
                // with 1000 gives max(1.25, 2) = 2, so 1600x1000.
                double resizeDocumentRatio = Math.max((double) CameraView.maxResolution / cardMat.width(), (double) CameraView.maxResolution / cardMat.height());
                Imgproc.resize(cardMat, cardMat, new Size(cardMat.width() * resizeDocumentRatio, cardMat.height() * resizeDocumentRatio));


                newPass.documentImage = Helper.matToBitmap(cardMat);
            }

            // Adds processed image to the passport if processing failed
            if (MRZcontoursMat != null && newPass.error != null) {
                Helper.Size regionSize = new Helper.Size(MRZImgWidth, MRZImgHeight);
                // Rescales from frame pixels to screen pixels on each axis.
                regionSize.scale(screenSize.width / origWidth, screenSize.height / origHeight);

                Imgproc.resize(MRZcontoursMat, MRZcontoursMat, regionSize.getOpenCV());
                // Transpose followed by a flip around the x axis rotates the crop by 90°, matching
                // the transposed size used below.
                Core.transpose(MRZcontoursMat, MRZcontoursMat);
                Core.flip(MRZcontoursMat, MRZcontoursMat, 0);

                Helper.Size transposed = regionSize.transpose();
                if (flipped)
                    Core.flip(MRZcontoursMat, MRZcontoursMat, -1);

                    // Layers go in RGBA order: the mask fills channel 2 and alpha, channels 1 and
                    // 3 are zero, so the overlay is green and transparent where the mask is black.
                    List<Mat> RGBAlayers = new ArrayList<>();
                    Mat zeros = Mat.zeros((int)transposed.height,(int)transposed.width, MRZcontoursMat.type());
                    RGBAlayers.add(zeros);
                    RGBAlayers.add(MRZcontoursMat);
                    RGBAlayers.add(zeros);
                    RGBAlayers.add(MRZcontoursMat);

                    Core.merge(RGBAlayers, MRZcontoursMat);

                newPass.processedImage = Helper.matToBitmap(MRZcontoursMat);
                }

            // Stores the last successful scan
            if (newPass.error == null) {
                // The detected region is dropped for successful scans before caching, so
                // lastReadPassport never carries one.
                newPass.detectedRegion = null;
                lastReadPassport = newPass;
            }

            return newPass;
          }

          private Passport testing(Mat img, Passport newPass) {
            Imgproc.blur(img, img, new Size(3, 3));

              Imgproc.morphologyEx(img, img, Imgproc.MORPH_BLACKHAT, rectKernel);
              Imgproc.Sobel(img, img, -1, 1, 0, -1);
              // Canny
              double threshold1 = 50;
              double threshold2 = 150;
              int apertureSize = 3;
              boolean L2gradient = false;
              Imgproc.Canny(img, img, threshold1, threshold2, apertureSize, L2gradient);

              MatOfInt4 lines = new MatOfInt4();
              double rho = 2;
              double theta = Math.PI/180;
              int   threshold = 50;
              double minLineLength = 30, maxLineGap = 5;
              Imgproc.HoughLinesP(img, lines, rho, theta, threshold, minLineLength, maxLineGap);

              Imgproc.cvtColor(img, img, Imgproc.COLOR_GRAY2BGR);

              for (int x = 0; x < lines.height(); x++)
              {
                  int[] val2=new int[4];
                  lines.get(x, 0,val2);
                  Point pt1 = new Point(val2[0], val2[1]);
                  Point pt2 = new Point(val2[2], val2[3]);

                  Imgproc.line(img, pt1, pt2, new Scalar(255, 0, 0), 3);
              }

              newPass.processedImage = Helper.matToBitmap(img);
              newPass.error = "test";
            return  newPass;
        }

        /**
         * Works in place on the downscaled grayscale frame. The x-gradient responds to vertical
         * character edges, Otsu binarises, and the 17 px dilation joins characters. The 50 px
         * erode then dilate removes runs shorter than 50 px, and the 5 px erode/dilate removes
         * thin strips.
         */
        private void processForMRZDetection(Mat img) {
            Mat MRZShape = lineKernel;
            Mat horizontal = lineKernel;
            Mat smallVerticalLinesShape = smallLineKernel;

            Imgproc.GaussianBlur(img, img, new Size(3, 3), 0);
            Imgproc.morphologyEx(img, img, Imgproc.MORPH_BLACKHAT, rectKernel);
            Imgproc.Sobel(img, img, -1, 1, 0, -1);
            Imgproc.threshold(img, img, 0, 255, Imgproc.THRESH_OTSU);
            Imgproc.morphologyEx(img, img, Imgproc.MORPH_DILATE, charKernel);
            Imgproc.morphologyEx(img, img, Imgproc.MORPH_ERODE, horizontal);
            Imgproc.morphologyEx(img, img, Imgproc.MORPH_DILATE, MRZShape);
            Imgproc.morphologyEx(img, img, Imgproc.MORPH_ERODE, smallVerticalLinesShape);
            Imgproc.morphologyEx(img, img, Imgproc.MORPH_DILATE, smallVerticalLinesShape);

        }
        /**
         * Runs findContours directly on the mask from processForMRZDetection, without a copy.
         */
        private Rect processContours(Mat imgGaussPrewittx, List<MatOfPoint> contours) {
            Imgproc.findContours(imgGaussPrewittx, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_NONE);

            // Finds contours
            boolean detectMRZ = false;
            Rect detectedBoundingRect = new Rect(0,0,0,0);

            double origWidth = imgGaussPrewittx.size().width;
            double origHeight = imgGaussPrewittx.size().height;

            // Searches only the bottom MRZDetectionArea fraction of the frame, or the top fraction
            // when flipped: height 337 with 0.3 covers y 235.9 to 337.
            Helper.Rectangle areaToSearch = new Helper.Rectangle(0, flipped ? 0 : origHeight - origHeight * MRZDetectionArea , origWidth, origHeight * MRZDetectionArea);

            for(int idx = 0; idx < contours.size(); idx++ ) {
                Rect rect = Imgproc.boundingRect(contours.get(idx));
                double whRatio = (double) rect.width / rect.height;
                double widthRatio = rect.width / origWidth;
                // looking for long shapes - ratio width / height is used. widthRatio to detect belonging to MRZ area
                Helper.Rectangle rect_h = new Helper.Rectangle(rect);
                // A contour qualifies when it is long for its height, wider than 40% of the image,
                // and overlaps the search area.
                if(whRatio > ratioToSelfMin && whRatio < ratioToSelfMax && widthRatio > (flipped ? ratioToSize : ratioToSizeVert) && rect_h.intersection(areaToSearch).surface() > 0.0) {

                    // The first match only seeds the rect; detectMRZ becomes true on the second,
                    // so a single band returns null.
                    if (detectedBoundingRect.width == 0)
                        detectedBoundingRect = rect;
                    else {
                        detectedBoundingRect = Helper.UnionRect(detectedBoundingRect, rect);
                        detectMRZ = true;
                    }
                }
            }

            return detectMRZ ? detectedBoundingRect : null;

        }

        @Override
          /** Main loop. Waits for a new frame and then runs the recognition */
          public void run() {
              // The loop ends through the interrupt in the wait below.
              while (running) {
                  // Pause check
                  synchronized (mPauseLock) {
                      // Looping on mPaused covers spurious wakeups and notifies that arrive while
                      // no frame is pending.
                      while (mPaused) {
                          try {
                              mPauseLock.wait();
                          } catch (InterruptedException e) {
                              // stop() interrupts the wait (or the recognition before it)
                              tesseract.end();
                              return;
                          }
                      }
                  }

                  // Processing image
                  long lastTime = System.currentTimeMillis();
                  // Runs outside the lock; mPaused is false meanwhile, so startRecognition ignores
                  // new frames.
                  Passport res = recognize();
                  Logger.d(LOG_TAG, String.format("Last passport scan: %d", System.currentTimeMillis() - lastTime));

                  // The callback runs before mPaused is reset, so isFree() stays false while the
                  // delegate handles the result.
                  delegate.PassportResult(res);

                  // Waiting for new image
                  mPaused = true;
              }
          }

          /** Start asychronous recognition. Does not start if the previous one is still running */
          void startRecognition(Mat img, boolean flipped, double MRZDetectionArea, Size renderSize) {
                long currentTime = System.currentTimeMillis();

              // Both the idle flag and the 200 ms throttle must pass; a rejected frame leaves all
              // fields unchanged.
              if (mPaused && (currentTime - lastProcessTime) >= minMilisBetweenProcessing) {
                  lastProcessTime = currentTime;

                  // These fields are written before the synchronized block, so the worker sees
                  // them once it reacquires the lock after being notified.
                  image = img;
                  this.flipped = flipped;
                  this.MRZDetectionArea = MRZDetectionArea;
                  screenSize = renderSize;

                  // Processes the image using notifying mechanism
                  synchronized (mPauseLock) {
                      // Cleared under the lock so the worker's wait loop sees the change when
                      // notified.
                      mPaused = false;
                      mPauseLock.notifyAll();
                  }
              }
          }

          /** True if the recognition has already finished and not running */
          boolean isFree() {
            // Mirrors the acceptance test in startRecognition, except for the strict greater-than.
            return mPaused && (System.currentTimeMillis() - lastProcessTime) > minMilisBetweenProcessing;
        }


    }
}
