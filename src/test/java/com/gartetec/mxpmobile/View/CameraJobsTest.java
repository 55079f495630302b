/*
 * Runs the page's camera jobs against the Camera class's simulated device: barcodes, passport MRZ
 * text, face photos, certificate QR codes and continuous scanning. Camera.register must run before
 * the app starts, and Camera.textureReady after, so that CameraView finds the camera and gets its
 * preview surface. Each test sets Camera.scene to what the lens sees, sends a page request through
 * AppRun.js, and then drives frames with Camera.until until the expected script turns up. The
 * script recorder is cleared before each wait, so that an earlier result is not matched again.
 */
package com.gartetec.mxpmobile.View;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.camera2.CaptureRequest;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.gartetec.mxpmobile.Activity.WebActivity;
import com.gartetec.mxpmobile.AppRun;
import com.gartetec.mxpmobile.DGC.Dcc;
import com.gartetec.mxpmobile.R;
import com.gartetec.mxpmobile.ScriptRecorder;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

/** J8-J11: the page asks for the camera, the run's camera sees what the run rendered, the page gets the result. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScriptRecorder.class, Camera.Device.class, Camera.Session.class, Camera.Frame.class})
public class CameraJobsTest {
    private static WebActivity start() throws Exception {
        Camera.register();
        WebActivity web = AppRun.start("", "1");
        Camera.textureReady(web);
        return web;
    }

    /** The picture in a script's '<base64 jpeg>' argument. */
    private static BufferedImage jpeg(String script) throws Exception {
        // Takes the text between the first "('" and the first "')" and decodes it as standard
        // Base64. ImageIO returns null if those bytes are not an image.
        String data = script.substring(script.indexOf("('") + 2, script.indexOf("')"));
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
    }

    // Clicks BCenter, then runs up to 20 frames; the result is the FaceResult script, or null if
    // none arrives.
    private static String snap(WebActivity web) throws Exception {
        ScriptRecorder.scripts.clear();
        web.findViewById(R.id.BCenter).performClick();
        return Camera.until("FaceResult", 20);
    }

    @Test
    public void barcode() throws Exception {
        WebActivity web = start();
        // The text contains a quote, so the expected result below shows how it is escaped. The
        // code is 300x120 before being turned across the sensor, and sits centred in the grey
        // scene.
        Camera.scene = Camera.scene(Camera.code(BarcodeFormat.CODE_128, "MXP-'12345", 300, 120));
        AppRun.js(web, "BarcodeRecognize", "");
        // The reader signals a frame whose image can't be acquired: it is skipped
        web.VCameraParent.mImageAvailableListener.onImageAvailable(ReflectionHelpers.getField(web.VCameraParent, "mPreviewImageReader"));
        // The text arrives in double quotes with the quote kept as is, and the format is named
        // "CODE-128". Up to 100 frames are run.
        assertEquals("try{OcrResult('barcode', \"MXP-'12345\", \"CODE-128\");}catch(e){console.log(e)}", Camera.until("OcrResult", 100));
        // The camera view is hidden once a single barcode is read.
        assertEquals(View.GONE, web.VCameraParent.getVisibility());
    }

    @Test
    public void tapToFocusThenTorch() throws Exception {
        WebActivity web = start();
        AppRun.js(web, "BarcodeRecognize", "");
        // Only an ACTION_UP at (200, 300) is sent, as the tap on the preview.
        web.VCameraParent.VCamera.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 300, 0));
        web.findViewById(R.id.BRight).performClick();
        // The torch's repeating request carries no AF trigger from the tap
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) Camera.request.get(CaptureRequest.FLASH_MODE));
        assertEquals(CaptureRequest.CONTROL_AF_TRIGGER_IDLE, (int) Camera.request.get(CaptureRequest.CONTROL_AF_TRIGGER));
    }

    // Two 44-character lines. passportPage draws character i at x = 40 + 20i, so the last
    // character starts at x = 900 of the 960-wide frame.
    private static final String[] MRZ = {"P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", "L898902C36UTO7408122F1204159ZE184226B<<<<<10"};

    @Test
    public void passport() throws Exception {
        WebActivity web = start();
        Camera.scene = Camera.passportPage(MRZ);
        AppRun.js(web, "OcrRecognize", "");
        // The two lines reach the page joined by an escaped \n.
        assertTrue(Camera.until("OcrResult", 100).contains("OcrResult('PASSPORT', '" + MRZ[0] + "\\n" + MRZ[1] + "')"));
        // The passport image script must come with at most one more frame.
        assertNotNull(jpeg(Camera.until("PassportImageResult", 1)));
    }

    @Test
    public void passportReachingTheFramesEdge() throws Exception {
        WebActivity web = start();
        // The page lies 44 px further right: the MRZ's last characters touch the frame's right edge
        Mat page = Camera.passportPage(MRZ), scene = new Mat(page.size(), page.type(), new Scalar(225, 230, 235));
        // Columns 0 to 916 of the page land at 44 to 960, so the last character starts at x = 944
        // and the page's rightmost 44 columns fall off.
        page.colRange(0, Camera.WIDTH - 44).copyTo(scene.colRange(44, Camera.WIDTH));
        Camera.scene = scene;
        AppRun.js(web, "OcrRecognize", "");
        assertNotNull(Camera.until("OcrResult('PASSPORT', '" + MRZ[0] + "\\n" + MRZ[1] + "')", 100));
    }

    @Test
    public void face() throws Exception {
        WebActivity web = start();
        // The camera reports the face at sensor rect (400, 400, 1400, 1400): for example, (216 -
        // 120) * 4000 / 960 = 400 and (216 + 120) * 3000 / 720 = 1400.
        Camera.scene = Camera.facePhoto(216, 216);
        AppRun.js(web, "DetectFace", "");
        BufferedImage photo = jpeg(snap(web));
        assertEquals(300, photo.getWidth());
        assertEquals(300, photo.getHeight());
        // The face ellipse's red value is 230 and the grey background's is 90, so a red value
        // above 180 at the centre shows that the crop is centred on the face.
        assertTrue((photo.getRGB(150, 150) >> 16 & 255) > 180); // the crop follows the face
    }

    @Test
    public void covidCertificate() throws Exception {
        WebActivity web = start();
        Dcc signer = new Dcc(false);
        // Imports the signer's data, which must be confirmed by a message event before scanning.
        AppRun.js(web, "CovidQRUpdateData", Dcc.updateData(signer));
        assertTrue(AppRun.scripts().contains("try{NativeEvent('CovidQR', {type:'message', result:\"Imported signature and vaccine data.\"})}catch(e){console.log(e)}"));
        // A QR code is not turned by Camera.code, so it lies upright at 400x400.
        Camera.scene = Camera.scene(Camera.code(BarcodeFormat.QR_CODE, signer.sign(false), 400, 400));
        AppRun.js(web, "CovidQRRecognize", "");
        String data = Camera.until("type:'data'", 100);
        assertTrue(data, data.contains("\"first_name\":\"ERIKA\",\"last_name\":\"MUSTERFRAU\",\"dob\":\"1964-08-12\",\"issuer\":\"AT\""));
        assertTrue(data, data.contains("\"expired\":false,\"type\":\"vaccination\",\"vaccinations\":[{\"dose\":2,\"vaccine\":\"Comirnaty\",\"date\":\"2021-06-01\""));
    }

    @Test
    public void continuousBarcodeRepeatsUntilStopped() throws Exception {
        WebActivity web = start();
        Camera.scene = Camera.scene(Camera.code(BarcodeFormat.CODE_128, "MXP-777", 240, 100));
        // The start event is checked right after the request, before any frame.
        AppRun.js(web, "BarcodeContinuousStart", "{\"cameraHeight\":0.3}");
        assertTrue(AppRun.scripts().contains("try{NativeEvent('barcodeContinuousStart');}catch(e){console.log(e)}"));
        // Two reads in a row, each after a cleared recorder, show that scanning repeats instead of
        // ending after the first result.
        for (int i = 0; i < 2; i++) {
            ScriptRecorder.scripts.clear();
            assertNotNull(Camera.until("OcrResult('barcode', \"MXP-777\", \"CODE-128\")", 30));
        }
        // Back does not close the camera during continuous scanning.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.VISIBLE, web.VCameraParent.getVisibility());

        AppRun.js(web, "BarcodeContinuousStop", "");
        assertTrue(AppRun.scripts().contains("try{NativeEvent('barcodeContinuousStop');}catch(e){console.log(e)}"));
        ScriptRecorder.scripts.clear();
        // After the stop, ten frames yield no result.
        assertNull(Camera.until("OcrResult", 10));
    }

    @Test
    public void recognizersEndWithTheActivity() throws Exception {
        Camera.register();
        AppRun.settings("", "1");
        AppRun.grantAll();
        // Built without Camera.textureReady: the recognizer threads are read by reflection before
        // any frame is shown.
        ActivityController<WebActivity> web = Robolectric.buildActivity(WebActivity.class, new Intent(AppRun.app(), WebActivity.class)).setup();
        Thread passport = ReflectionHelpers.getField(ReflectionHelpers.getField(web.get().VCameraParent, "passportOCR"), "recognizer");
        Thread barcode = ReflectionHelpers.getField(ReflectionHelpers.getField(web.get().VCameraParent, "barcodeOCR"), "recognizer");
        web.destroy();
        // Each thread gets up to 5 s to end after destroy; both must be finished.
        passport.join(5000);
        barcode.join(5000);
        assertFalse(passport.isAlive() || barcode.isAlive());
    }

    @Test
    public void faceCaptureWithFaceDetectionOff() throws Exception {
        WebActivity web = start();
        Camera.scene = Camera.facePhoto(216, 216);
        // The photo is still in the scene, but the camera reports no face.
        Camera.face = null;
        AppRun.js(web, "DetectFace", "{\"faceDetection\":false}");
        // With face detection off, the photo is a 300x300 square.
        BufferedImage square = jpeg(snap(web));
        assertEquals(300, square.getWidth());
        assertEquals(300, square.getHeight());
        AppRun.js(web, "DetectFace", "{\"faceDetection\":false,\"captureRectangle\":false}");
        // Without the capture rectangle, the whole 300x400 picture is returned.
        BufferedImage whole = jpeg(snap(web));
        assertEquals(300, whole.getWidth());
        assertEquals(400, whole.getHeight());

        // Default options with no reported face: no FaceResult arrives, and a toast explains why.
        AppRun.js(web, "DetectFace", "");
        assertNull(snap(web));
        assertEquals("No face detected - turn off face tracking to take photo.", ShadowToast.getTextOfLatestToast());
    }
}
