package com.gartetec.mxpmobile.View;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.Face;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.content.FileProvider;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.FaceBuilder;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * The run's camera: a 4000x3000 sensor in Robolectric's camera service giving 960x720 YUV frames of the scene the
 * run renders, through the capture callback and ImageReader that CameraView registers.
 */
public final class Camera {
    /**
     * The frame size: the YUV plane sizes and the face bounds scaling below depend on it.
     */
    public static final int WIDTH = 960, HEIGHT = 720;
    /** What the lens sees (BGR). */
    public static volatile Mat scene;
    /** The face bounds (sensor pixels) the camera reports, or null. */
    public static volatile Rect face;
    /** The repeating request the app set last. */
    static CaptureRequest request;
    /**
     * Set by Session when the app sets its repeating request; null until then, so frame() does
     * nothing.
     */
    private static CameraCaptureSession.CaptureCallback callback;
    private static Handler handler;

    private Camera() {
    }

    /** Lists the camera with the characteristics CameraView reads; before the app starts. */
    public static void register() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = Shadow.extract(characteristics);
        // 4000x3000 has the same 4:3 shape as 960x720, so frame points scale to the sensor by
        // 4000/960 and 3000/720.
        c.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1440)).addOutputSize(ImageFormat.YUV_420_888, new Size(1920, 1440))
                .addOutputSize(ImageFormat.YUV_420_888, new Size(WIDTH, HEIGHT)).build());
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        c.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        c.set(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES, new int[]{CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY});
        c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        c.set(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT, 4);
        c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) AppRun.app().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // Cleared so that no face or callback from an earlier test reaches this one.
        face = null;
        callback = null;
        // each test has new app directories, but FileProvider keeps the first one's (copyAssets writes the OCR model through it)
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** The system's part: the preview texture is there once the activity is drawn. */
    public static void textureReady(WebActivity activity) {
        TextureView view = activity.VCameraParent.VCamera;
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Preview height is 4:3 of the screen width; for example, 1080 wide gives 1440.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, width, width * 4 / 3);
        AppRun.idle();
    }

    /** A picture in the middle of a grey view. */
    public static Mat scene(Mat picture) {
        Mat scene = new Mat(HEIGHT, WIDTH, CvType.CV_8UC3, new Scalar(90, 90, 90));
        // The picture must be CV_8UC3 and no larger than 960x720. Rows run from (720-h)/2 to
        // (720+h)/2, which spans exactly h rows even when the difference is odd.
        picture.copyTo(scene.submat((HEIGHT - picture.rows()) / 2, (HEIGHT + picture.rows()) / 2, (WIDTH - picture.cols()) / 2, (WIDTH + picture.cols()) / 2));
        return scene;
    }

    /** A code drawn by ZXing's writer; a 1D code lies across the sensor, so that the app, turning it, reads it upright. */
    public static Mat code(BarcodeFormat format, String text, int width, int height) throws WriterException {
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, width, height);
        Mat code = new Mat(matrix.getHeight(), matrix.getWidth(), CvType.CV_8UC1);
        for (int y = 0; y < code.rows(); y++)
            for (int x = 0; x < code.cols(); x++)
                code.put(y, x, matrix.get(x, y) ? 0 : 255);
        // Converted to three channels to match the scene it is copied into.
        Imgproc.cvtColor(code, code, Imgproc.COLOR_GRAY2BGR);
        if (format != BarcodeFormat.QR_CODE)
            Core.rotate(code, code, Core.ROTATE_90_COUNTERCLOCKWISE);
        return code;
    }

    /** A passport data page: the photo, and the MRZ lines along the bottom. */
    public static Mat passportPage(String... mrz) {
        Mat page = new Mat(HEIGHT, WIDTH, CvType.CV_8UC3, new Scalar(225, 230, 235));
        Imgproc.rectangle(page, new Point(100, 200), new Point(300, 450), new Scalar(120, 130, 150), -1);
        for (int line = 0; line < mrz.length; line++)
            for (int i = 0; i < mrz[line].length(); i++)
                Imgproc.putText(page, mrz[line].substring(i, i + 1), new Point(40 + i * 20, 560 + line * 52), Imgproc.FONT_HERSHEY_SIMPLEX, 0.85, new Scalar(20, 20, 20), 2);
        return page;
    }

    /** A face photo, the face centred on the given frame point and lying across the sensor like the code; the camera reports it. */
    public static Mat facePhoto(int x, int y) {
        Mat photo = new Mat(HEIGHT, WIDTH, CvType.CV_8UC3, new Scalar(90, 90, 90));
        Imgproc.ellipse(photo, new Point(x, y), new org.opencv.core.Size(130, 100), 0, 0, 360, new Scalar(120, 170, 230), -1);
        Imgproc.circle(photo, new Point(x - 30, y - 40), 12, new Scalar(40, 40, 40), -1);
        Imgproc.circle(photo, new Point(x - 30, y + 40), 12, new Scalar(40, 40, 40), -1);
        // A 240 px box around (x, y), given as left, top, right, bottom in sensor pixels. For
        // example (480, 360) gives (1500, 1000, 2500, 2000); integer division rounds down.
        face = new Rect((x - 120) * 4000 / WIDTH, (y - 120) * 3000 / HEIGHT, (x + 120) * 4000 / WIDTH, (y + 120) * 3000 / HEIGHT);
        return photo;
    }

    /** One frame: its capture result to the session's callback, its picture into the request's surfaces. */
    public static void frame() {
        // With no session yet, there is nowhere to send a frame.
        if (callback == null)
            return;
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder().set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED);
        if (face != null)
            result.set(CaptureResult.STATISTICS_FACES, new Face[]{FaceBuilder.newBuilder().setBounds(face).setScore(90).build()});
        // Copied to a local so that the posted callback uses the current one, even if a new
        // session replaces it before it runs.
        CameraCaptureSession.CaptureCallback to = callback;
        // The result goes through the handler the app gave, with no session object.
        handler.post(() -> to.onCaptureCompleted(null, request, result.build()));
        for (Surface surface : request.getTargets())
            surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }

    /** A frame every 100 ms until the page got a script containing the text: that script, or null after that many frames. */
    public static String until(String text, int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            frame();
            // A real wait lets work on other threads go on before the looper is idled.
            Thread.sleep(100);
            AppRun.idle();
            for (String script : AppRun.scripts())
                if (script.contains(text))
                    return script;
        }
        return null;
    }

    /** As on Android, session callbacks without a handler run on the calling thread (Robolectric's shadow needs one). */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback state, Handler handler) throws CameraAccessException {
            // The calling thread's looper is used, so this must be called on a thread that has
            // one.
            super.createCaptureSession(outputs, state, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** The camera takes the repeating request the app sets. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Camera.request = request;
            Camera.callback = callback;
            Camera.handler = handler;
            // 1 is returned as the sequence id; no frames come until frame() is called.
            return 1;
        }
    }

    /** A frame's pixels: the scene as YUV_420_888 (I420) planes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            Mat yuv = new Mat();
            // The I420 layout is the full Y plane, then a quarter-size U plane, then V:
            // 960*720*3/2 = 1,036,800 bytes.
            Imgproc.cvtColor(scene, yuv, Imgproc.COLOR_BGR2YUV_I420);
            byte[] data = new byte[(int) yuv.total()];
            yuv.get(0, 0, data);
            int y = WIDTH * HEIGHT;
            // Y is 691,200 bytes at offset 0; U is 172,800 at 691,200; V is 172,800 at 864,000.
            // Chroma rows are 480 wide.
            return new Image.Plane[]{plane(data, 0, y, WIDTH), plane(data, y, y / 4, WIDTH / 2), plane(data, y * 5 / 4, y / 4, WIDTH / 2)};
        }

        private static Image.Plane plane(byte[] data, int offset, int length, int rowStride) {
            // slice() makes position 0 the start of the plane and its capacity the plane length.
            ByteBuffer buffer = ByteBuffer.wrap(data, offset, length).slice();
            return new Image.Plane() {
                public int getRowStride() {
                    return rowStride;
                }

                public int getPixelStride() {
                    // The planes are separate, not interleaved, so every sample is next to the
                    // last.
                    return 1;
                }

                public ByteBuffer getBuffer() {
                    return buffer;
                }
            };
        }
    }
}
