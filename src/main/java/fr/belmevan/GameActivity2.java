/*
 * Runs the camera scanner that reads question cards during a game. onCreate measures the display,
 * builds a permission reminder dialog and shows the flip button when a front camera exists. It
 * then either builds the CameraSource or requests the missing permissions. onResume rearms
 * detection and starts the preview, onPause stops it and onDestroy releases it. A listener on the
 * BarcodeScannerProcessor takes the first code that holds the expected host, stops the camera and
 * passes the code to onBarcodeDetected, which logs it and opens the answer or hint screen. Flash
 * and camera-facing choices are copied into MainApp so they last between visits.
 */
package fr.belmevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.demo.CameraSource;
import com.google.mlkit.vision.demo.CameraSourcePreview;
import com.google.mlkit.vision.demo.GraphicOverlay;
import com.google.mlkit.vision.demo.barcodescanner.BarcodeListener;
import com.google.mlkit.vision.demo.barcodescanner.BarcodeScannerProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity2 extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    public static final String BarcodeObject = "Barcode";

    private static final String TAG = "Barcode-reader";
    /**
     * Stays null until createCameraSource runs. startCameraSource sets it back to null when the
     * preview fails to start, so the next createCameraSource builds a fresh one.
     */
    private CameraSource cameraSource = null;


    private CameraSourcePreview preview;
    private GraphicOverlay graphicOverlay;
    /**
     * Set once the first matching code is seen. Later callbacks then ignore every code until
     * onResume clears it, when the player comes back to the scanner.
     */
    private AtomicBoolean codeDetected = new AtomicBoolean(false);


    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";


    /**
     * The starting values come from MainApp, where flashToggle and flipCamera store every change,
     * so the last choice applies the next time this screen is created.
     */
    boolean useFlash = MainApp.flashLight;
    boolean useFrontCamera = MainApp.frontCamera;


    private static final String BARCODE_SCANNING = "Barcode Scanning";
    /**
     * Kept as the Intent context for onBarcodeDetected, which is called from inside the listener's
     * anonymous class.
     */
    private GameActivity2 gameActivity2;

    private static final int RC_HANDLE_GMS = 9001;
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Display size in pixels, filled in onCreate.
     */
    int height = 0;
    int width = 0;
    /**
     * Built once in onCreate; showPermissionsDialog shows it only when it is not already showing,
     * so repeated resumes do not stack copies.
     */
    private AlertDialog alertPermissions;
    // Set while the system asks the user for the permissions, so onResume waits for the answer.
    private boolean permissionsAsked = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_game_2);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        height = displayMetrics.heightPixels;
        width = displayMetrics.widthPixels;

        // The OK button does nothing beyond closing the dialog. The camera starts only when a
        // later onResume finds every permission granted.
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage("Flash God a besoin d'accéder à la camera pour pouvoir fonctionner. Veuillez autoriser l'app dans les paramètres du téléphone.");
        builder.setCancelable(true);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertPermissions = builder.create();

        this.gameActivity2 = this;

        // The flip button starts hidden in the layout and appears only if hasFrontCamera finds a
        // front-facing camera.
        if (hasFrontCamera()){
            findViewById(R.id.ivFlipCamera).setVisibility(View.VISIBLE);
        }


        preview = findViewById(R.id.preview);
        if (preview == null) {
            Log.d(TAG, "Preview is null");
        }
        graphicOverlay = findViewById(R.id.graphic_overlay);
        if (graphicOverlay == null) {
            Log.d(TAG, "graphicOverlay is null");
        }

        // When permissions are missing, getRuntimePermissions sets permissionsAsked, so the
        // onResume that follows onCreate does not show the reminder over the system prompt.
        if (allPermissionsGranted()) {
            createCameraSource();
        } else {
            getRuntimePermissions();
        }



    }

    @Override
    public void onBackPressed() {

        // Yes goes to the start screen and clears the task; No or a cancel keeps the scanner open.
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage("Tu veux vraiment quitter la partie ?");
        builder.setCancelable(true);


        final Activity activity = this;
        builder.setPositiveButton(
                "Oui",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(activity, StartGameActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(
                "Non",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert=builder.create();
        alert.show();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Clears the task so back from the duration picker cannot return to the abandoned game;
        // other items go to the superclass.
        if (itemId == R.id.action_newgame) {
            Intent intent = new Intent(this, GameDurationActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the CameraSource only when none exists, but a new processor and listener are passed
     * to it on every call. It is called from onCreate, from each onResume that has permissions,
     * and after a grant.
     */
    private void createCameraSource() {
        if (cameraSource == null) {
            cameraSource = new CameraSource(this, graphicOverlay);
            // Facing and flash are applied here only at creation; later changes go through
            // flipCamera and flashToggle.
            cameraSource.setFacing(useFrontCamera?Camera.CameraInfo.CAMERA_FACING_FRONT:Camera.CameraInfo.CAMERA_FACING_BACK);
            cameraSource.setFlashMode(useFlash);
        }

        try {
            Log.i(TAG, "Using Barcode Detector Processor");
            BarcodeScannerProcessor barcodeScannerProcessor = new BarcodeScannerProcessor(this);
            barcodeScannerProcessor.addListener(new BarcodeListener() {
                @Override
                public void callback(Barcode barcode) {
                    // Only the first matching code is handled
                    if (!codeDetected.get()) {
                        // The flag is checked first, so once a code has been accepted every later
                        // callback is ignored until onResume clears it.
                        Log.d(TAG, "callback: "+barcode.getRawValue());
                        // The null check comes first so that codes without raw text are skipped. A
                        // code without the host text leaves the flag unset, and scanning goes on.
                        if (barcode.getRawValue() != null && barcode.getRawValue().contains("://www.partyquiz.example")){
                            // Setting the flag and stopping the camera before handing the code on
                            // keeps a second frame from opening another screen.
                            codeDetected.set(true);
                            cameraSource.stop();
                            onBarcodeDetected(barcode);
                        }
                    }
                }
            });
            cameraSource.setMachineLearningFrameProcessor(barcodeScannerProcessor);
        } catch (Exception e) {
            // A failure while building the processor is logged and shown as a toast; the activity
            // keeps running.
            Log.e(TAG, "Can not create image processor: " + BARCODE_SCANNING, e);
            Toast.makeText(
                    getApplicationContext(),
                    "Can not create image processor: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }




    /**
     * Restarts the camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (allPermissionsGranted()) {
            // Clearing the flag here rearms scanning when the player comes back from the answer or
            // hint screen.
            codeDetected.set(false);
            createCameraSource();
            startCameraSource();
        } else if (!permissionsAsked) {
            // The reminder is held back while a system permission request is pending, and shown on
            // every other resume that still lacks a permission.
            showPermissionsDialog();
        }
    }


    /**
     * Flips the flash, stores it in MainApp, logs "active" or "desactive" to both analytics
     * services, applies it to any existing source, then stops and restarts the preview.
     */
    public void flashToggle(View v) {
        useFlash = !useFlash;
        MainApp.flashLight = useFlash;
        Bundle bundle = new Bundle();
        bundle.putString("value", useFlash?"active":"desactive");
        FirebaseAnalytics.getInstance(this).logEvent("flash_camera", bundle);

        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("value", useFlash?"active":"desactive");

        } catch (JSONException e) {
        }
        Amplitude.getInstance().logEvent("flash_camera", eventProperties);
        if (cameraSource != null) {
            cameraSource.setFlashMode(useFlash);
        }
        preview.stop();
        startCameraSource();
    }

    /**
     * Firebase gets "front" or "back" here, while Amplitude gets "active" or "desactive" for the
     * same change.
     */
    public void flipCamera(View v) {
        useFrontCamera = !useFrontCamera;
        MainApp.frontCamera = useFrontCamera;
        Bundle bundle = new Bundle();
        bundle.putString("value", useFrontCamera?"front":"back");
        FirebaseAnalytics.getInstance(this).logEvent("changement_camera", bundle);

        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("value", useFrontCamera?"active":"desactive");

        } catch (JSONException e) {
        }
        Amplitude.getInstance().logEvent("changement_camera", eventProperties);

        if (cameraSource != null) {
            if (useFrontCamera){
                cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else {
                cameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
            }
        }
        // The preview is stopped and started again, with the new facing set on the source when one
        // exists.
        preview.stop();
        startCameraSource();
    }

    /**
     * Checks every camera id and returns true at the first front-facing one; with no cameras the
     * loop never runs and the result is false.
     */
    public boolean hasFrontCamera(){
        int numberOfCameras = Camera.getNumberOfCameras();
        for(int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (Camera.CameraInfo.CAMERA_FACING_FRONT == info.facing) return true;
        }
        return false;
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        // Only stops the preview; the camera resources are kept until onDestroy releases them.
        super.onPause();
        if (preview != null) {
            preview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detector, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (preview != null) {
            preview.release();
        }
        if (cameraSource != null) {
            cameraSource.release();
        }
    }

    public void returnHome(View v) {
        finish();
    }

    /**
     * Does nothing while cameraSource is null, which happens without permissions or after a failed
     * start. On an IOException the source is released and nulled so that the next
     * createCameraSource builds a new one.
     */
    private void startCameraSource() {
        if (cameraSource != null) {
            try {
                if (preview == null) {
                    Log.d(TAG, "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    Log.d(TAG, "resume: graphOverlay is null");
                }
                preview.start(cameraSource, graphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                cameraSource.release();
                cameraSource = null;
            }
        }
    }

    ////////////////// Permissions Checks ///////////////////////////////////////////////////////////

    private static final int PERMISSION_REQUESTS = 1;

    /**
     * Every entry must be granted before allPermissionsGranted returns true, and
     * getRuntimePermissions asks only for those still missing.
     */
    private String[] getRequiredPermissions() {
        return new String[]{"android.permission.CAMERA", "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK"};
    }

    private void showPermissionsDialog(){
        if (!alertPermissions.isShowing()) {
            alertPermissions.show();
        }
    }

    /**
     * Returns false at the first missing permission and true only when all four are granted.
     */
    private boolean allPermissionsGranted() {
        Log.d(TAG, "permissions false");
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                Log.d(TAG, "return false");
                return false;
            }
        }
        Log.d(TAG, "return true");
        return true;
    }

    private void getRuntimePermissions() {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(this, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        // When nothing is missing, no request is made and permissionsAsked is left unchanged.
        if (!allNeededPermissions.isEmpty()) {
            permissionsAsked = true;
            ActivityCompat.requestPermissions(
                    this, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The flag is cleared first so that, after a refusal, later resumes show the reminder
        // again. After a grant only the source is created; starting the preview is left to
        // startCameraSource in onResume.
        permissionsAsked = false;
        if (allPermissionsGranted()) {
            createCameraSource();
        } else {
            showPermissionsDialog();
            Log.d(TAG, "not enough permissions stopping");
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static boolean isPermissionGranted(Context context, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return false;
    }


    /**
     * Strips the host prefix for either the https or the http scheme to get the id, logs it to
     * both analytics services, then routes it. The check is case-insensitive: "rep" opens
     * AnswerActivity and otherwise "ind" opens HintActivity, in that order, so an id containing
     * both goes to answers. Any other id is logged, but nothing opens.
     */
    public void onBarcodeDetected(Barcode barcode) {
        if (!barcode.getRawValue().contains("://www.partyquiz.example")){
            return;
        }
        String questionId = barcode.getRawValue().replace("https://www.partyquiz.example/", "")
                .replace("http://www.partyquiz.example/", "");

        Bundle bundle = new Bundle();
        bundle.putString("value", questionId);
        FirebaseAnalytics.getInstance(this).logEvent("scan_qr", bundle);

        JSONObject eventProperties = new JSONObject();
        try {
            eventProperties.put("value", questionId);

        } catch (JSONException e) {
        }
        Amplitude.getInstance().logEvent("scan_qr", eventProperties);


        Intent intent = null;
        if (questionId.toLowerCase().contains("rep")){
            intent = new Intent(gameActivity2, AnswerActivity.class);

        } else if (questionId.toLowerCase().contains("ind")){
            intent = new Intent(gameActivity2, HintActivity.class);
        }
        if (intent == null) {
            return;
        }
        // The target screen receives both the media link, built from the media path plus the id,
        // and the bare id.
        intent.putExtra("mediaLink", "https://www.partyquiz.example/medias/" +questionId );
        intent.putExtra("questionId",questionId);
        startActivity(intent);
    }
}
