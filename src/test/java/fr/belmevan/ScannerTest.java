/*
 * Drives the scanner, GameActivity2, opened from the hub's scan button as a player would open it.
 * Each test writes a picture of a QR code to a file and hands its path to CameraSource through a
 * system property, so the scanner decodes real frames. Scanning runs off the main thread, so the
 * tests wait with await until an activity has been started. The tests cover which screen each code
 * opens, ignoring codes for other hosts, the flash and camera toggles, and refusing camera
 * permission.
 */
package fr.belmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.google.mlkit.vision.demo.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

public class ScannerTest extends AppTest {

    private ActivityController<GameActivity2> scanner;

    /** Shows the camera a picture of a QR code of the text, as a grey-scale PGM file. */
    private static void showCamera(String text) throws Exception {
        // The matrix is 200 by 200, and each entry says whether that pixel is dark.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        ByteArrayOutputStream pgm = new ByteArrayOutputStream();
        // Binary PGM header: the P5 magic, the width and height, then the maximum grey value of
        // 255.
        pgm.write(("P5\n200 200\n255\n").getBytes());
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Dark modules are written as black (0) and light ones as white (255), one byte
                // per pixel, row by row.
                pgm.write(code.get(x, y) ? 0 : 255);
            }
        }
        File picture = File.createTempFile("frame", ".pgm");
        Files.write(picture.toPath(), pgm.toByteArray());
        // CameraSource reads the frame file from the system property named by its FRAME_FILE
        // constant.
        System.setProperty(CameraSource.FRAME_FILE, picture.getPath());
    }

    private GameActivity2 openScanner(boolean allowed) {
        // Without these permissions, the scanner is left to ask for the camera, which
        // refusedCameraShowsTheDialog relies on.
        if (allowed) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
        }
        ChooseQuestionActivity hub = Robolectric.buildActivity(ChooseQuestionActivity.class).setup().get();
        withText(hub, R.string.scan).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        scanner = Robolectric.buildActivity(GameActivity2.class, intent).setup();
        return scanner.get();
    }

    @After
    public void closeScanner() {
        if (scanner != null) {
            // Stopping the scanner after each test keeps its background work from running into the
            // next test.
            scanner.pause().destroy();
        }
    }

    @Test
    public void answerCodeOpensTheAnswer() throws Exception {
        // The last path segment becomes questionId, and the media link is built from it on the
        // app's own secure host.
        showCamera("http://www.partyquiz.example/REP12");
        openScanner(true);
        // Decoding ends on another thread, so the main looper must keep running until an activity
        // has been started.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AnswerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("REP12", intent.getStringExtra("questionId"));
        assertEquals("https://www.partyquiz.example/medias/REP12", intent.getStringExtra("mediaLink"));
    }

    @Test
    public void hintCodeOpensTheHintThenTheScannerReadsASecureLink() throws Exception {
        // A code whose path starts with INDICE opens HintActivity instead of the answer.
        showCamera("http://www.partyquiz.example/INDICE7");
        openScanner(true);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(HintActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("INDICE7", intent.getStringExtra("questionId"));

        // Back from the hint, the scanner reads the next code.
        showCamera("https://www.partyquiz.example/REP3");
        // Pausing and resuming stands in for coming back from the hint. The scanner must start
        // reading again, and it accepts a secure link too.
        scanner.pause().resume();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AnswerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("REP3", intent.getStringExtra("questionId"));
    }

    @Test
    public void foreignCodeOpensNothing() throws Exception {
        // A code from another host must be ignored. There is no event to wait for, so the loop
        // gives the scanner about a second before checking.
        showCamera("http://www.example.com/REP12");
        openScanner(true);
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void flashAndFrontCameraToggle() throws Exception {
        showCamera("nothing");
        // A registered front camera makes the flip button visible.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        GameActivity2 activity = openScanner(true);
        View flip = activity.findViewById(R.id.ivFlipCamera);
        assertEquals(View.VISIBLE, flip.getVisibility());

        withText(activity, R.string.flash).performClick();
        assertTrue(MainApp.flashLight);
        flip.performClick();
        assertTrue(MainApp.frontCamera);

        // The menu's new game item opens GameDurationActivity. Back then asks for confirmation,
        // and yes goes home.
        shadowOf(activity).clickMenuItem(R.id.action_newgame);
        next(GameDurationActivity.class);
        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(StartGameActivity.class);
    }

    @Test
    public void refusedCameraShowsTheDialog() {
        // Delivers a refusal straight to the activity, as the system would after the permission
        // prompt.
        openScanner(false).onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("camera"));
    }
}
