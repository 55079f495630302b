/*
 * Shows a live preview from the first camera the Camera2 manager lists and turns its frames into
 * passport, barcode, QR or face-photo results for a CameraViewDelegate. When the TextureView's
 * surface becomes available, the sensor ratio, frame sizes and a YUV ImageReader are set up.
 * startCapture then opens the camera, onOpened builds a preview request and a background
 * HandlerThread, and onConfigured starts the repeating request. Capture results update focus and
 * face state, while each reader image becomes an OpenCV Mat sent to PassportOCR, BarcodeOCR or the
 * face cropper by mode. Flags such as cameraOpen, gotResult, focused, snapPhoto and detectedFace
 * are shared between the UI thread and camera callbacks.
 */
package com.gartetec.mxpmobile.View;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.Barcode.BarcodeOCR;
import com.gartetec.mxpmobile.Passport.Passport;
import com.gartetec.mxpmobile.Passport.PassportOCR;
import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.Util.Helper;
import com.gartetec.mxpmobile.Util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The view is its own delegate for both recognizers and its own click and touch listener, so
 * recognition results and button presses all arrive at the methods of this class.
 */
public class CameraView extends RelativeLayout implements BarcodeOCR.BarcodeOCRDelegate, PassportOCR.PassportOCRDelegate, View.OnClickListener, View.OnTouchListener {

    static {
        OpenCVLoader.initDebug();        // must be called once to load OpenCV library
        // Loads the native iconv library when the class is first used; if it cannot be found,
        // class initialization fails with UnsatisfiedLinkError before any view is built.
        System.loadLibrary("iconv");
    }

    /**
     * Chosen per startCapture call; it decides which frames are converted, which recognizer gets
     * them, which buttons show and when capture stops by itself.
     */
    public enum CameraRequestMode {
        PASSPORT,
        BARCODE,
        FACE,
        BARCODE_CONTINUOUS,
        COVID_QR
    }

    /**
     * Tells the delegate how to read the Object passed with cameraResult: a base64 JPEG string for
     * FACE_IMAGE, a BarcodeInfo for BARCODE and COVID_QR, a Passport for PASSPORT.
     */
    public enum CameraResultType {
        FACE_IMAGE,
        BARCODE,
        PASSPORT,
        COVID_QR
    }

    //region Attributes
    private final String LOG_TAG = "Camera View";
    private Context context;
    /**
     * The constructor casts the context to WebActivity, so this view can only be inflated inside
     * that activity.
     */
    private WebActivity activity;

    private CameraViewDelegate delegate;

    /**
     * View size set in onSurfaceTextureAvailable, with the view height derived from the width and
     * the sensor ratio; overlay and face coordinates are mapped onto it.
     */
    private Helper.Size mScreenSize = null;
    /**
     * Size of the YUV frames delivered by the ImageReader; face crops are computed in these pixel
     * coordinates.
     */
    private Helper.Size mCameraSize = null;
    private Helper.Size mPreviewSize = null;
    /**
     * Size of the sensor's active array, the coordinate space of face bounds and of metering
     * rectangles.
     */
    private Helper.Size mMaxCameraSize = null;
    private CameraDevice mCameraDevice = null;
    private CaptureRequest.Builder mPreviewBuilder = null;
    private CameraCaptureSession mCameraCaptureSession = null;
    private ImageReader mPreviewImageReader = null;
    private CameraManager mCameraManager = null;
    private CameraCharacteristics mCameraCharacteristics;

    private PassportOCR passportOCR;
    /**
     * Loaded from and saved to preferences under "passportRotated"; it is passed to the passport
     * recognizer and to the overlay drawing.
     */
    private boolean passportRotated = true;
    private BarcodeOCR barcodeOCR;
    /**
     * The user's face-tracking toggle, persisted under "faceDetection", while detectFace is the
     * caller's request from startCapture; tracking runs only when both are true.
     */
    private boolean faceDetection = true;
    private boolean detectFace;
    private boolean captureRectangle;

    private boolean isJ5 = false;
    private boolean isJ6 = false;
    private boolean torchEnabled = false;
    /**
     * Set by the center button in FACE mode, and in PASSPORT mode forces frame conversion; the
     * FACE branch of the image listener clears it when it consumes a frame.
     */
    private boolean snapPhoto = false;
    /**
     * Once true, frames are no longer converted and OCR callbacks are ignored; startCapture clears
     * it and stopCapture or a face result sets it.
     */
    private boolean gotResult = false;
    private double quality;
    private int viewWidth;
    private int viewHeight;

    /**
     * Updated from every capture result; passport frames are only sent to recognition while this
     * is true.
     */
    private boolean focused = true;
    private boolean supportsAFAreas = false;
    private boolean supportsAEAreas = false;
    /**
     * A 300 by 300 box in sensor coordinates that focusPoint re-centres on the touched point
     * before using it as the AE and AF region.
     */
    private final Helper.Rectangle activeFocusArea = new Helper.Rectangle(0, 0, 300, 300);
    /**
     * Fractions of the frame; the field values here are replaced once the sensor ratio is known in
     * onSurfaceTextureAvailable.
     */
    private final Helper.Rectangle barcodeDetectionArea = new Helper.Rectangle(0.2, 0.325, 0.6, 0.35);
    private final Helper.Rectangle covidQrDetectionArea = new Helper.Rectangle(0.15, 0.275, 0.7, 0.45);
    /**
     * Full width, while its height and vertical position are recomputed for each
     * continuous-barcode frame from WebActivity.continousBarcodeSize and nativeRatio.
     */
    public Helper.Rectangle continousDetectionArea = new Helper.Rectangle(0, 0, 1, 0);

    private boolean cameraOpen = false;
    private CameraRequestMode mode;
    /**
     * Sensor width divided by height; for a 4000 by 3000 active array it is about 1.333.
     */
    public double nativeRatio = 0;
    /**
     * Factor by which a detected face box is enlarged, both for the overlay and for the crop of
     * the photo.
     */
    private final int faceZoom = 2;
    /**
     * Counts consecutive capture results without a face while a previous face is still held.
     */
    private int faceRetries = 0;
    private boolean openedInLandscape = false;
    /**
     * Last tracked face in sensor coordinates; an empty rectangle means none, and a non-empty one
     * decides the crop when a photo is taken.
     */
    private Helper.Rectangle detectedFace = null;

    private Handler backgroundHandler;
    private HandlerThread backgroundThread;

    /**
     * Static, so the value set by the latest startCapture applies to every instance; the face
     * photo is resized so its shorter side equals this.
     */
    public static int maxResolution = 500;
    //endregion
    //region Views
    public TextureView VCamera;
    private Overlay VOverlay;
    private TextView LLog;
    private TextView LCameraTitle;
    private TextView LCameraMessage;
    private TextView LCameraError;
    private ImageButton BLeft;
    private ImageButton BCenter;
    private ImageButton BRight;
    //endregion
    //region Log
    private final ArrayList<String> logLines = new ArrayList<>();
    /**
     * Newest lines are kept first and the oldest is dropped once more than 15 are held.
     */
    private final int maxLogCount = 15;
    //endregion
    //region Callbacks
    CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Called for partial and completed results alike, so focus and the tracked face can change
        // more than once per frame.
        private void processCapture(CaptureResult result) {
            Helper.Rectangle nearestFace = new Helper.Rectangle();
            if (result == null) return;
            try {
                // The AF state is compared to the two focused states. An absent key throws while
                // unboxing, and the catch then treats the frame as focused.
                int afState = result.get(CaptureResult.CONTROL_AF_STATE);
                focused = (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
            } catch (Exception exception) {
                focused = true;
            }

            // Face handling runs only in FACE mode; other modes use this callback for focus state
            // alone.
            if (mode == CameraRequestMode.FACE) {
                if (faceDetection && detectFace) {
                    Face faces[] = result.get(CaptureResult.STATISTICS_FACES);
                    Helper.Point center = new Helper.Point(mMaxCameraSize.width / 2.0, mMaxCameraSize.height / 2.0);
                    // Among all reported faces, the one whose centre lies nearest the sensor
                    // centre is kept.
                    if (faces != null)
                        for (Face face : faces) {
                            Helper.Rectangle current = new Helper.Rectangle(face.getBounds());
                            // On models whose name contains "-J5" the face box is made square and
                            // shifted and scaled by fixed constants before comparison.
                            if (isJ5) {
                                current.size.width = current.size.height = Math.min(current.size.width, current.size.height);
                                current.position.x -= 1048.0;
                                current.position.x *= 0.67;
                                current.position.y -= 430.0;
                                current.position.y *= 0.9;
                            }

                            if (current.center().distanceToPoint(center) < nearestFace.center().distanceToPoint(center)) {
                                nearestFace = current;
                            }
                        }

                    // With no face this frame, a held face survives up to five misses in a row.
                    // The post-increment compares the old count: misses with counts 0 to 4 keep
                    // it, and the sixth miss (count 5) clears it. When there is no held face, the
                    // count is not incremented.
                    if (nearestFace.surface() == 0)
                        if (detectedFace == null || detectedFace.surface() == 0 || faceRetries++ >= 5) {
                            detectedFace = new Helper.Rectangle();
                            faceRetries = 0;
                        } else ;
                    else {
                        faceRetries = 0;
                        detectedFace = nearestFace;
                    }

                    log(String.format("%d %d", (int) detectedFace.position.x, (int) detectedFace.position.y));

                    // The face is mapped from sensor to screen coordinates and shown twice as
                    // large, the same factor used when cropping.
                    Helper.Rectangle screenRectangle = detectedFace.translateFromFaceToScreen(mMaxCameraSize, mScreenSize);
                    VOverlay.setRectangle(screenRectangle.enlarge(faceZoom), true);
                } else if (captureRectangle) {
                    // Without tracking, a fixed centred box is drawn and stored as detectedFace,
                    // so a photo is cropped to it.
                    setOverlayDefaultCapture();
                } else {
                    detectedFace = new Helper.Rectangle();
                    VOverlay.setRectangle(null, false);
                }

                VOverlay.redraw();
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            processCapture(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            processCapture(result);
        }
    };

    CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice camera) {
            // Runs after openCamera; the preview needs both the texture surface and the
            // ImageReader surface, and a session is only built when the texture exists.
            Logger.d(LOG_TAG, "Camera opened.");
            mCameraDevice = camera;
            SurfaceTexture surface = VCamera.getSurfaceTexture();
            if (surface == null) return;

            // The texture buffer takes the preview size chosen in onSurfaceTextureAvailable, so
            // the camera renders at that resolution.
            surface.setDefaultBufferSize((int) mPreviewSize.getWidth(), (int) mPreviewSize.getHeight());
            Surface previewSurface = new Surface(surface);

            try {
                mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                List<Surface> surfaces = new ArrayList<>();

                mPreviewBuilder.addTarget(previewSurface);
                surfaces.add(previewSurface);

                mPreviewBuilder.addTarget(mPreviewImageReader.getSurface());
                surfaces.add(mPreviewImageReader.getSurface());

                // A new background thread is started for each opening and quit in onClosed; the
                // image listener and the repeating request deliver their callbacks on it.
                backgroundThread = new HandlerThread("CameraPreview");
                backgroundThread.start();
                backgroundHandler = new Handler(backgroundThread.getLooper());

                mPreviewImageReader.setOnImageAvailableListener(mImageAvailableListener, backgroundHandler);
                mCameraDevice.createCaptureSession(surfaces, previewStateCallback, null);
                // Continuous mode reports its start as soon as the session is requested, before it
                // is configured.
                if (mode == CameraRequestMode.BARCODE_CONTINUOUS)
                    delegate.cameraContinuousStarted();
            } catch (Exception e) {
                e.printStackTrace();
                delegate.cameraError(e.getMessage());
                stopCapture();
            }
        }

        @Override
        public void onClosed(CameraDevice previewDevice) {
            // Closing the device, from stopCapture, onPause or texture destruction, ends here and
            // stops the background thread after queued work finishes.
            Logger.d(LOG_TAG, "Camera closed.");

            if (backgroundThread != null) {
                backgroundThread.quitSafely();
                backgroundThread = null;
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {}

        @Override
        public void onError(CameraDevice camera, int error) {}
    };

    CameraCaptureSession.StateCallback previewStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            mCameraCaptureSession  = session;
            // Modes are written into the builder before it is built, so the first repeating
            // request already carries the scene, flash, AF and face settings.
            setCameraMode();
            try {
                mCameraCaptureSession.setRepeatingRequest(mPreviewBuilder.build(), captureCallback, backgroundHandler);
            } catch (Exception exception) {
                exception.printStackTrace();
                delegate.cameraError(exception.getMessage());
                stopCapture();
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {}
    };

    int focusCounter = 0;

    ImageReader.OnImageAvailableListener mImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader imageReader) {
            // acquireNextImage returns null when no image can be acquired; the frame is then
            // skipped. Every path below uses the image and then closes it.
            Image image = imageReader.acquireNextImage();
            if (image == null) return;

            Mat mat = null;
            // Frames are converted only while a capture runs and before a result; recognizers that
            // are busy are skipped so frames are dropped instead of queued.
            if (cameraOpen && !gotResult)
                switch (mode) {
                    case PASSPORT:
                        if (passportOCR != null && passportOCR.isFree() && focused) {
                            log("Recognizing.");
                            mat = Helper.YUVToMat(image);
                        } else if (!focused)
                            log("Not in focus.");
                        else
                            log("Recognizer working.");

                        // A requested photo is converted even when the recognizer is busy or out
                        // of focus.
                        if (snapPhoto)
                            mat = Helper.YUVToMat(image);

                        break;
                    case BARCODE:
                    case COVID_QR:
                    case BARCODE_CONTINUOUS:
                        if (barcodeOCR != null && barcodeOCR.isFree())
                            mat = Helper.imageToMat(image);

                        break;
                    case FACE:
                        if (snapPhoto)
                            mat = Helper.YUVToMat(image);

                        break;
                }

            // The reader was created with room for one image, so the image is closed right after
            // conversion and before the slower recognition, letting the next frame arrive.
            image.close();

            if (mat != null)
                switch (mode) {
                    case PASSPORT:
                        passportOCR.recognize(mat, passportRotated, VOverlay.getMRZDetectionArea(), mScreenSize.getOpenCV());
                        break;
                    case BARCODE:
                        // The fractional area is transposed and scaled by the frame's width and
                        // height into frame pixel coordinates for the recognizer.
                        barcodeOCR.recognize(mat, barcodeDetectionArea.transpose().scale(mat.width(), mat.height()));
                        break;
                    case COVID_QR:
                        barcodeOCR.recognize(mat, covidQrDetectionArea.transpose().scale(mat.width(), mat.height()));
                        break;
                    case BARCODE_CONTINUOUS:
                        // Example: continousBarcodeSize 0.2 and nativeRatio 1.333 give height
                        // 0.267 and y (1 - 0.267) / 2 = 0.367, a centred band; a product above 1
                        // clamps to height 1 and y 0.
                        continousDetectionArea.size.height = Math.min(1.0, WebActivity.continousBarcodeSize * nativeRatio);
                        continousDetectionArea.position.y = Math.max(0.0, (1 - WebActivity.continousBarcodeSize * nativeRatio) / 2.0);
                        barcodeOCR.recognize(mat, continousDetectionArea.transpose().scale(mat.width(), mat.height()));
                        break;
                    case FACE:
                        snapPhoto = false;
                        try {
                            Helper.Rectangle croppingRectangle;
                            // With tracking on and no face, the user is told and the method
                            // returns; gotResult stays false, so pressing the photo button again
                            // retries.
                            if (detectFace && faceDetection && detectedFace.surface() <= 0) {
                                Helper.toast(context, "No face detected - turn off face tracking to take photo.");
                                return;
                            } else if (detectedFace.surface() == 0)
                                croppingRectangle = new Helper.Rectangle(0, 0, mCameraSize.width, mCameraSize.height);
                            else
                                croppingRectangle = detectedFace.translateFromFaceToCamera(mMaxCameraSize, mCameraSize).enlarge(faceZoom).intersection(new Helper.Rectangle(new Helper.Point(), mCameraSize));

                            // The face is cleared so a following photo is not cropped to a stale
                            // box.
                            detectedFace = new Helper.Rectangle();

                            Mat cropped = mat.submat(croppingRectangle.getOpenCVRect());
                            // Transpose then vertical flip turns the crop 90 degrees
                            // counter-clockwise, a flip on both axes turns it 180 degrees, and
                            // transpose then horizontal flip turns it 90 degrees clockwise; other
                            // orientation values leave it unchanged.
                            switch (activity.deviceOrientation) {
                                case 2:
                                    Core.transpose(cropped, cropped);
                                    Core.flip(cropped, cropped, 0);
                                    break;
                                case 3:
                                    Core.flip(cropped, cropped, -1);
                                    break;
                                case 0:
                                    Core.transpose(cropped, cropped);
                                    Core.flip(cropped, cropped, 1);
                                    break;
                            }

                            // The larger of the two ratios is used, so the shorter side ends at
                            // maxResolution: an 800 by 600 crop with maxResolution 300 gives
                            // max(0.375, 0.5) = 0.5 and becomes 400 by 300. Smaller crops are
                            // enlarged.
                            double scale = Math.max(maxResolution / (double) cropped.width(), maxResolution / (double) cropped.height());
                            Imgproc.resize(cropped, cropped, new Size(cropped.width() * scale, cropped.height() * scale));

                            // Set before the delegate call so frames still arriving are ignored
                            // while the result is handed over.
                            gotResult = true;

                            // Quality is clamped to 0 to 1 in startCapture, so 0.3 becomes JPEG
                            // quality 30.
                            delegate.cameraResult(CameraResultType.FACE_IMAGE, Helper.bitmapToBase64(Helper.matToBitmap(cropped), Bitmap.CompressFormat.JPEG, (int) (quality * 100)));

                            stopCapture();
                        } catch (Exception exception) {
                            ((Activity) context).runOnUiThread(() -> LCameraError.setText(String.format("Try turning off face detection please (%s)", exception.getMessage())));
                            exception.printStackTrace();
                        }
                        break;
                }
        }
    };

    TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            try {
                // Camera manager, sensor sizes and ImageReader are created here, so openCamera
                // does nothing until this has run at least once.
                mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                String[] localCameraIds = mCameraManager.getCameraIdList();
                if (localCameraIds.length == 0) return;
                mCameraCharacteristics = mCameraManager.getCameraCharacteristics(localCameraIds[0]);
                mMaxCameraSize = new Helper.Rectangle(mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)).size;

                // Example: a 4000 by 3000 array gives 1.333, so a 1080 pixel wide view becomes
                // 1440 high.
                nativeRatio = mMaxCameraSize.width / mMaxCameraSize.height;
                int newHeight = (int) (width * nativeRatio);
                VCamera.getLayoutParams().height = newHeight;
                mScreenSize = new Helper.Size(newHeight, width);

                // The barcode box takes half the view width and a height of 0.5 / ratio of the
                // view height; since the view height is width times ratio, the box is square on
                // screen. With 1.333 the height is 0.375 and y is 0.3125.
                barcodeDetectionArea.position.x = 0.25;
                barcodeDetectionArea.position.y = (1.0 - (0.5 / nativeRatio)) / 2.0;
                barcodeDetectionArea.size.width = 0.5;
                barcodeDetectionArea.size.height = 0.5 / nativeRatio;

                // Same rule as the barcode box with 0.6 of the width; with 1.333 the height is
                // 0.45 and y is 0.275.
                covidQrDetectionArea.position.x = 0.2;
                covidQrDetectionArea.position.y = (1.0 - (0.6 / nativeRatio)) / 2.0;
                covidQrDetectionArea.size.width = 0.6;
                covidQrDetectionArea.size.height = 0.6 / nativeRatio;

                StreamConfigurationMap map = mCameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) return;
                Helper.Size[] textureSizes = Helper.Size.castSizes(map.getOutputSizes(SurfaceTexture.class));
                Helper.Size[] ImageReaderSizes = Helper.Size.castSizes(map.getOutputSizes(ImageFormat.YUV_420_888));

                // Models whose name contains "-J6" take fixed entries from the size lists instead
                // of the computed choices.
                if (isJ6) {
                    mCameraSize = ImageReaderSizes[8];
                    mPreviewSize = textureSizes[9];
                } else {
                    mCameraSize = Helper.getSmallestSize(ImageReaderSizes, 1000, nativeRatio);
                    mPreviewSize = Helper.getOptimalPreviewSize(textureSizes, newHeight, width);
                }

                log(String.format("%d %d, %d %d", (int) mCameraSize.width, (int) mCameraSize.height, (int) mPreviewSize.width, (int) mPreviewSize.height));

                supportsAEAreas = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) > 0;
                supportsAFAreas = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) > 0;

                if (mPreviewImageReader != null) mPreviewImageReader.close();
                // One image at most is held; the previous reader is closed first, so a new texture
                // never leaves two readers open.
                mPreviewImageReader = ImageReader.newInstance((int) mCameraSize.getWidth(), (int) mCameraSize.getHeight(), ImageFormat.YUV_420_888, 1);
            } catch (Exception e) {
                e.printStackTrace();
                delegate.cameraError(e.getMessage());
            } finally {
                // Whatever happens above, the view is made opaque and then hidden until
                // startCapture shows it.
                setAlpha(1.0f);
                hideInput();
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The camera that draws into the texture is closed, and the view releases the texture.
            closeCamera();
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
            Logger.d(LOG_TAG, String.format("onSurfaceTextureSizeChanged %d %d", w, h));
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    };
    //endregion
    String lastLog = "";

    public CameraView(Context context) {super(context);init(context);}
    public CameraView(Context context, AttributeSet attrs) {super(context, attrs);init(context);}
    public CameraView(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);init(context);}

    //Handlers
    @Override
    public void BarcodeResult(BarcodeOCR.BarcodeInfo barcode) {
        // A null barcode, or any after a result or stop, is ignored.
        if (gotResult || barcode == null) return;
        // COVID_QR stops before delivering and BARCODE stops after; continuous mode never stops
        // here, so each recognized barcode is delivered.
        if (mode == CameraRequestMode.COVID_QR) stopCapture();
        if (mode == CameraRequestMode.COVID_QR)
            delegate.cameraResult(CameraResultType.COVID_QR, barcode);
        else
            delegate.cameraResult(CameraResultType.BARCODE, barcode);
        if (mode == CameraRequestMode.BARCODE) stopCapture();
    }

    @Override
    public void PassportResult(Passport passport) {
        if (gotResult) return;
        ((Activity) context).runOnUiThread(() -> {
            LCameraError.setText(passport.getError());
            Helper.Rectangle r = passport.getDetectedRegion();
            VOverlay.setRectangle(r != null ? r.translateFromCameraToScreen(mCameraSize, mScreenSize) : null, false);
            VOverlay.setBitmap(passport.getProcessedImage());
            VOverlay.redraw();
        });

        // Only an error-free passport is delivered, with its document image attached as base64
        // JPEG, and it ends the capture.
        if (passport.getError() == null) {
            Bitmap image = passport.getDocumentImage();
            if (image != null)
                passport.setDocumentImageBase64(Helper.bitmapToBase64(image, Bitmap.CompressFormat.JPEG, (int) (quality * 100)));

            delegate.cameraResult(CameraResultType.PASSPORT, passport);
            stopCapture();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches on the layout itself return false; on the preview a lifted finger moves focus
        // and metering to that point.
        if (view == VCamera && cameraOpen) {
            if (event.getAction() == MotionEvent.ACTION_UP)
                focusPoint(new Helper.Point((int) event.getX(), (int) event.getY()));

            return true;
        } else return false;
    }

    @Override
    public void onClick(View v) {
        if (v == BRight)
            if (mode == CameraRequestMode.FACE && detectFace) {
                faceDetection = !faceDetection;
                BRight.setAlpha(faceDetection ? 0.7f : 0.2f);
                Helper.saveBoolean(context, "faceDetection", faceDetection);
            } else if (cameraOpen && mPreviewBuilder != null) {
                torchEnabled = !torchEnabled;
                BRight.setImageResource(torchEnabled ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
                // Builder changes take effect only once a new repeating request is built, so the
                // torch change is followed by setRepeatingRequest.
                setCameraMode();
                try {
                    mCameraCaptureSession.setRepeatingRequest(mPreviewBuilder.build(), captureCallback, backgroundHandler);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    delegate.cameraError(exception.getMessage());
                    stopCapture();
                }
            }

        if (v == BCenter)
            if (mode == CameraRequestMode.PASSPORT) {
                // The passport orientation flips, is saved, and the overlay outline is redrawn to
                // match.
                passportRotated = !passportRotated;
                Helper.saveBoolean(context, "passportRotated", passportRotated);
                VOverlay.drawPassport(true, passportRotated);
                VOverlay.redraw();
            }
            else if (mode == CameraRequestMode.FACE)
                snapPhoto = true;

        if (v == BLeft)
            stopCapture();
    }

    //Camera controls
    private void init(Context context) {
        this.context = context;
        activity = (WebActivity) context;

        passportRotated = Helper.loadBoolean(context, "passportRotated", true);
        faceDetection = Helper.loadBoolean(context, "faceDetection", true);

        inflate(context, R.layout.activity_camera, this);

        VCamera = (TextureView) findViewById(R.id.VCamera);
        VOverlay = (Overlay) findViewById(R.id.VOverlay);
        LLog = (TextView) findViewById(R.id.LLog);
        LCameraTitle = (TextView) findViewById(R.id.LCameraTitle);
        LCameraMessage = (TextView) findViewById(R.id.LCameraMessage);
        LCameraError = (TextView) findViewById(R.id.LCameraError);
        BLeft = (ImageButton) findViewById(R.id.BLeft);
        BCenter = (ImageButton) findViewById(R.id.BCenter);
        BRight = (ImageButton) findViewById(R.id.BRight);

        // Model checks drive the fixed face correction and fixed size choice used elsewhere.
        isJ5 = Build.MODEL.contains("-J5");
        isJ6 = Build.MODEL.contains("-J6");

        BLeft.setOnClickListener(this);
        BCenter.setOnClickListener(this);
        BRight.setOnClickListener(this);
        VCamera.setOnTouchListener(this);
        // The layout is registered too, so onTouch sees its touches and returns false for them.
        this.setOnTouchListener(this);
        VCamera.setSurfaceTextureListener(mSurfaceTextureListener);

        passportOCR = new PassportOCR(this, context);
        barcodeOCR = new BarcodeOCR(500, this, context);

        // The mode setting is stored as a string; a value of 1 enables the on-screen log, and a
        // non-numeric value throws here.
        appMode = Integer.parseInt(Helper.loadString(context, context.getString(R.string.setting_mode), "0"));

        LLog.setVisibility(appMode == 1 ? VISIBLE : GONE);
    }

    private int appMode = 0;

    private void log(String log) {
        // Logging is active only when appMode is 1, and a line equal to the previous one is
        // skipped so repeated frame messages do not flood the list.
        if (appMode != 1) return;
        if (lastLog.equals(log)) return;
        lastLog = log;
        ((Activity) context).runOnUiThread(() -> {
            logLines.add(0, log);
            if (logLines.size() > maxLogCount)
                logLines.remove(logLines.size() - 1);

            StringBuilder logger = new StringBuilder();
            for (String line : logLines) {
                logger.append(line);
                logger.append("\n");
            }

            LLog.setText(logger.toString());
        });
    }

    public void focusPoint(Helper.Point point) {
        // The screen point is mapped into sensor coordinates, the space the metering rectangle
        // uses.
        point.translateFromScreenToCamera(mMaxCameraSize, mScreenSize);
        activeFocusArea.centerAround(point);

        try {
            MeteringRectangle rectangle = new MeteringRectangle(activeFocusArea.getRekt(), MeteringRectangle.METERING_WEIGHT_MAX - 1);
            // Any running AF scan is cancelled in a capture of its own before new regions are set.
            // START is then sent in a second one-shot capture, and the trigger goes back to IDLE,
            // so the repeating request keeps AUTO mode afterward without triggering again.
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            mCameraCaptureSession.capture(mPreviewBuilder.build(), captureCallback, backgroundHandler);

            if (supportsAEAreas)
                mPreviewBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[] { rectangle });
            if (supportsAFAreas) {
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[] { rectangle });
                // AF mode AUTO stays in the builder after this, until setCameraMode runs again on
                // a torch toggle and restores the default AF mode.
                mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
            }
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);

            mCameraCaptureSession.capture(mPreviewBuilder.build(), captureCallback, backgroundHandler);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        } catch (Exception exception) {
            exception.printStackTrace();
            delegate.cameraError(exception.getMessage());
        }
    }

    public void startCapture(CameraRequestMode mode) {
        // Defaults: quality 0.3, shorter photo side 300 pixels, face tracking and default capture
        // box enabled.
        startCapture(mode, 0.3, 300, true, true);
    }

    public void startCapture(CameraRequestMode mode, double quality, int maxResolution, boolean detectFace, boolean captureRectangle) {
        // maxResolution is clamped to 0 to 10000 and quality to 0 to 1; these settings are applied
        // even when a capture is already running.
        CameraView.maxResolution = Math.max(Math.min(maxResolution, 10000), 0);
        this.quality = Math.max(Math.min(quality, 1.0), 0);
        this.detectFace = detectFace;
        this.captureRectangle = captureRectangle;

        // Orientation is read before showInput changes the activity's orientation settings.
        openedInLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // A second start while open only updates the settings; a new capture resets result and
        // photo flags before the view and camera are set up.
        if (cameraOpen) return;
        cameraOpen = true;
        gotResult = false;
        snapPhoto = false;

        this.mode = mode;

        VOverlay.reset();
        showInput();
        handleLayout();
        openCamera();
    }

    public void stopCapture() {
        // The view is hidden even when no capture is running.
        hideInput();
        if (!cameraOpen)
            return;

        // gotResult is set so frames and OCR callbacks still in flight are ignored after the stop.
        gotResult = true;
        cameraOpen = false;
        if (mode == CameraRequestMode.BARCODE_CONTINUOUS)
            delegate.cameraContinuousStopped();

        closeCamera();
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        // Without camera permission, or before the surface texture has set up the manager, this
        // returns without notifying the delegate.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        if (mCameraManager == null) return;
        try {
            String localCameraId = mCameraManager.getCameraIdList()[0];
            mCameraManager.openCamera(localCameraId, stateCallback, null);
        } catch (Exception exception) {
            exception.printStackTrace();
            delegate.cameraError(exception.getMessage());
            stopCapture();
        }
    }

    private void closeCamera() {
        // Closing leads to stateCallback.onClosed, which stops the background thread.
        if (mCameraDevice != null)
            mCameraDevice.close();
    }

    boolean originalAllowOrientation = false;
    boolean originalForceLandscape = false;
    public void showInput() {
        ((Activity) context).runOnUiThread(() -> {
            // The activity's orientation flags are saved, then cleared while the camera shows;
            // hideInput restores the saved values.
            originalAllowOrientation = activity.allowOrientation;
            originalForceLandscape = activity.forceLandscape;

            activity.allowOrientation = false;
            activity.forceLandscape = false;

            activity.setCorrectOrientation();

            setVisibility(View.VISIBLE);
        });
    }

    public void hideInput() {
        ((Activity) context).runOnUiThread(() -> {
            activity.allowOrientation = originalAllowOrientation;
            activity.forceLandscape = originalForceLandscape;

            setVisibility(View.GONE);
            activity.setCorrectOrientation();
        });
    }

    private void setCameraMode() {
        // With the torch on, candlelight scene is used if supported; with it off, action scene if
        // supported; otherwise no scene mode.
        int sceneMode = torchEnabled && ArrayUtils.contains(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES), CaptureRequest.CONTROL_SCENE_MODE_CANDLELIGHT) ? CaptureRequest.CONTROL_SCENE_MODE_CANDLELIGHT : (!torchEnabled && ArrayUtils.contains(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES), CaptureRequest.CONTROL_SCENE_MODE_ACTION)) ? CaptureRequest.CONTROL_SCENE_MODE_ACTION : CaptureRequest.CONTROL_SCENE_MODE_DISABLED;
        int controlMode = CaptureRequest.CONTROL_MODE_AUTO;
        int flashMode = CaptureRequest.FLASH_MODE_OFF;

        int faceDetectionMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
        if (mode == CameraRequestMode.FACE && detectFace) {
            // Face detection is enabled only in FACE mode with tracking requested and when the
            // sensor reports at least one detectable face; face priority scene is then preferred.
            if (mCameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT) > 0) {
                faceDetectionMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL;

                if (ArrayUtils.contains(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES), CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY)) {
                    sceneMode = CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY;
                }
            } else Helper.toast(context, "Device does not support face detection.");
        }

        // A chosen scene only applies when the control mode is USE_SCENE_MODE.
        if (sceneMode == CaptureRequest.CONTROL_SCENE_MODE_DISABLED)
            controlMode = CaptureRequest.CONTROL_MODE_AUTO;
        else
            controlMode = CaptureRequest.CONTROL_MODE_USE_SCENE_MODE;

        // The torch is never lit while full face detection is on.
        if (torchEnabled && mCameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) && faceDetectionMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL)
            flashMode = CaptureRequest.FLASH_MODE_TORCH;

        // Continuous picture AF is used where supported, otherwise AUTO.
        int afMode = ArrayUtils.contains(mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES), CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) ? CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE : CaptureRequest.CONTROL_AF_MODE_AUTO;

        mPreviewBuilder.set(CaptureRequest.FLASH_MODE, flashMode);
        mPreviewBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);
        mPreviewBuilder.set(CaptureRequest.CONTROL_MODE, controlMode);
        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
        mPreviewBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectionMode);
    }

    private boolean isVisible() {return getVisibility() == VISIBLE;}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event of a press is handled, and it is consumed only if
        // onBackPressed closes the camera.
        return (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) && onBackPressed();

    }

    public boolean onBackPressed() {
        // Continuous barcode capture is not closed by the back key.
        if (isVisible() && mode != CameraRequestMode.BARCODE_CONTINUOUS) {
            stopCapture();
            return true;
        } else return false;
    }

    /**
     * Only a visible view reopens or closes the camera across activity pause and resume.
     */
    public void onResume() {if (isVisible()) openCamera();}
    public void onPause() {if (isVisible()) closeCamera();}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view leaves with its activity: the recognizers' threads end.
        passportOCR.stop();
        barcodeOCR.stop();
    }

    public void setDelegate(CameraViewDelegate delegate) {
        this.delegate = delegate;
    }

    private void setOverlayDefaultCapture() {
        // A square of the sensor's shorter side is centred, scaled by enlarge(0.4), stored as
        // detectedFace and shown doubled on screen; a photo taken without tracking is cropped to
        // this box.
        double side = Math.min(mMaxCameraSize.width, mMaxCameraSize.height);
        Helper.Size size = new Helper.Size(side, side);
        Helper.Point center = new Helper.Point(mMaxCameraSize.width, mMaxCameraSize.height).scale(0.5);
        detectedFace = new Helper.Rectangle(new Helper.Point(), size);
        detectedFace = detectedFace.centerAround(center);

        detectedFace = detectedFace.enlarge(0.4);
        Helper.Rectangle screenRectangle = detectedFace.translateFromFaceToScreen(mMaxCameraSize, mScreenSize);

        VOverlay.setRectangle(screenRectangle.enlarge(faceZoom), true);
    }

    private void handleLayout() {
        ((Activity) context).runOnUiThread(() -> {
            // Buttons turn 90 degrees when the capture began in landscape.
            BCenter.setRotation(openedInLandscape ? 90 : 0);
            BLeft.setRotation(openedInLandscape ? 90 : 0);
            BRight.setRotation(openedInLandscape ? 90 : 0);

            // Shared controls are reset first, then each mode shows its own title, hint and
            // buttons.
            LCameraMessage.setVisibility(GONE);
            LCameraTitle.setVisibility(VISIBLE);
            BCenter.setVisibility(GONE);
            BRight.setVisibility(GONE);
            LCameraError.setText("");

            switch (mode) {
                case PASSPORT:
                    LCameraTitle.setText(context.getString(R.string.camera_passport_title));
                    BCenter.setVisibility(VISIBLE);
                    BRight.setVisibility(VISIBLE);
                    BCenter.setImageResource(R.drawable.ic_swap_horiz_white_24dp);
                    BRight.setImageResource(torchEnabled ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
                    BRight.setAlpha(0.7f);
                    break;
                case FACE:
                    LCameraTitle.setText(context.getString(R.string.camera_face_title));
                    BCenter.setVisibility(VISIBLE);
                    BRight.setVisibility(VISIBLE);
                    invalidate();
                    BCenter.setImageResource(R.drawable.ic_camera_white_24dp);
                    if (detectFace) {
                        BRight.setImageResource(R.drawable.ic_face_white_24dp);
                        BRight.setAlpha(faceDetection ? 0.7f : 0.2f);
                    } else {
                        BRight.setImageResource(torchEnabled ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
                        BRight.setAlpha(0.7f);
                    }
                    break;
                case BARCODE:
                    LCameraTitle.setText(context.getString(R.string.camera_barcode_title));
                    LCameraMessage.setText(context.getString(R.string.camera_barcode_hint));
                    LCameraMessage.setVisibility(VISIBLE);
                    BRight.setVisibility(VISIBLE);
                    BRight.setImageResource(torchEnabled ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
                    BRight.setAlpha(0.7f);
                    break;
                case COVID_QR:
                    LCameraTitle.setText(context.getString(R.string.camera_covidqr_title));
                    LCameraMessage.setText(context.getString(R.string.camera_barcode_hint));
                    LCameraMessage.setVisibility(VISIBLE);
                    BRight.setVisibility(VISIBLE);
                    BRight.setImageResource(torchEnabled ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
                    BRight.setAlpha(0.7f);
                    break;
                case BARCODE_CONTINUOUS:
                    LCameraTitle.setVisibility(GONE);
                    BRight.setVisibility(VISIBLE);
                    BRight.setImageResource(torchEnabled ? R.drawable.ic_flash_on_white_24dp : R.drawable.ic_flash_off_white_24dp);
                    BRight.setAlpha(0.7f);
                    break;
            }

            switch (mode) {
                case PASSPORT:
                    VOverlay.drawPassport(true, passportRotated);
                    VOverlay.redraw();
                    break;
                case BARCODE:
                    // The fractional box is scaled by the screen size, so mScreenSize must have
                    // been set by the surface texture listener.
                    VOverlay.setRectangle(barcodeDetectionArea.scale(mScreenSize.height, mScreenSize.width), true);
                    VOverlay.redraw();
                    break;
                case COVID_QR:
                    VOverlay.setRectangle(covidQrDetectionArea.scale(mScreenSize.height, mScreenSize.width), true);
                    VOverlay.redraw();
                    break;
            }
        });
    }



    /**
     * Result, error and continuous start and stop calls can arrive from camera or recognizer
     * threads as well as the UI thread.
     */
    public interface CameraViewDelegate {
        public void cameraResult(CameraResultType type, Object result);
        public void cameraError(String error);
        public void cameraContinuousStopped();
        public void cameraContinuousStarted();
    }
}
