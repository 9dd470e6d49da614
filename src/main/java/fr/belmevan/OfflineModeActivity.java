/*
 * Shows and drives the offline content download that OfflineDownloadService runs. onCreate binds
 * to the service. Once connected, the activity reads the service's listOffline and downloadIndex
 * to resume a running download and registers for "belmevan-offline" broadcasts. Both paths feed
 * updateLoading, which shows a percentage, an error or the completed state. downloadContent checks
 * connectivity and free space before startDl starts the service and keeps the start intent in
 * cbIntent, so that updateLoading can stop the service on error or completion.
 * MainApp.offlineDownloaded is shared state: it is read on creation and set once a download
 * completes.
 */
package fr.belmevan;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import org.json.JSONObject;

/**
 * Screen that binds to OfflineDownloadService to show its progress and starts the offline download
 * on request. Progress arrives both from the bound service and from local broadcasts on
 * "belmevan-offline".
 */
public class OfflineModeActivity extends AppCompatActivity {

    private OfflineDownloadService mBoundService;
    /**
     * True only after bindService succeeded, so doUnbindService unbinds only while bound and only
     * once.
     */
    private boolean mShouldUnbind;
    private TextView dlProgress;
    /**
     * Kept so that updateLoading does not stack a second completion dialog when several completed
     * updates arrive.
     */
    private AlertDialog doneAlert;
    /**
     * The intent that started the service; it stays null unless startDl ran in this instance, and
     * then the stopService calls are skipped.
     */
    private Intent cbIntent;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mBoundService = ((OfflineDownloadService.LocalBinder)service).getService();
            Log.d("Service", "connected" + mBoundService.downloadIndex);
            // Resume showing progress of a download already running in the service
            if(mBoundService.downloadIndex > 0){
                // All items are already processed, e.g. 120 of 120, so the service is stopped
                // instead of showing a percentage.
                if(mBoundService.listOffline.length == mBoundService.downloadIndex){
                    mBoundService.stopSelf();
                }
                else{
                    updateLoading(mBoundService.listOffline.length, mBoundService.downloadIndex);
                }
            }
            // Registered here rather than in onCreate, so broadcasts are handled only once the
            // service is connected.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver((mMessageReceiver), new IntentFilter("belmevan-offline"));
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);

        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("onReceive", "ok");
            // Both extras default to 0 when absent.
            int max = intent.getIntExtra("max", 0);
            int progress = intent.getIntExtra("progress", 0);
            updateLoading(max, progress);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_mode);
        doBindService();
        // The connection callback arrives on the main thread after onCreate returns, so dlProgress
        // is assigned before updateLoading can use it.
        dlProgress = findViewById(R.id.dlProgress);
        Log.d("size available", "s" + megabytesAvailable());
        // A download completed earlier in this process shows the finished state at once, without
        // waiting for the service.
        if(MainApp.offlineDownloaded){
            dlProgress.setText(" Téléchargé ! ");
            dlProgress.setEnabled(false);
        }
    }

    /**
     * Renders one progress update. Progress -1 signals a failure, progress below max a running
     * download, and any other pair, including max 0, completion.
     */
    public void updateLoading(int max, int progress){
        // Updates from the service or from broadcasts can arrive after the activity is gone, and
        // the views and dialogs must then not be touched.
        if(!this.isDestroyed()){
            if(progress == -1){
                dlProgress.setText("Erreur de chargement");
            if(cbIntent != null)  stopService(cbIntent);
            }
            else if(max > progress){
                // Integer percentage, multiplied before dividing so it does not truncate to zero:
                // progress 37 of max 120 gives 3700 / 120 = 30 %.
                dlProgress.setText((progress*100)/max + " % ");
            }
            else{
                dlProgress.setText(" Téléchargé ! ");
                dlProgress.setEnabled(false);
                if(cbIntent != null)  stopService(cbIntent);
                // Shared flag read by onCreate, so reopening this screen shows the finished state.
                MainApp.offlineDownloaded = true;
                Bundle bundle = new Bundle();
                FirebaseAnalytics.getInstance(this).logEvent("offline_telecharge", bundle);
                if (doneAlert != null && doneAlert.isShowing()) {
                    // If the dialog is already showing, don't show it.
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("C'est tout bon. Retourne sur l'accueil et commence une partie dans ta grotte préférée !");
                    builder.setCancelable(true);
                    builder.setPositiveButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    doneAlert = builder.create();
                    doneAlert.show();
                }
            }
        }
    }



    /**
     * Free space on the volume holding MainApp.internalStorage, in mebibytes: 4096-byte blocks
     * times 120000 available blocks is 491520000 bytes, and divided by 1048576 that gives 468.75.
     */
    public static float megabytesAvailable() {
        File path =new File(MainApp.internalStorage + File.separator);
        StatFs stat = new StatFs(path.getPath());
        long bytesAvailable = stat.getBlockSizeLong() *stat.getAvailableBlocksLong();
        return bytesAvailable / 1048576.0f;
    }

    void doBindService() {
        // BIND_AUTO_CREATE creates the service if it is not running, so binding alone lets this
        // screen observe it; the download is started only by startService in startDl.
        if(bindService(new Intent(this, OfflineDownloadService.class), mConnection, Context.BIND_AUTO_CREATE)){
            Log.d("service", "bounded");
            mShouldUnbind = true;
        } else {
            Log.e("MY_APP_TAG", "Error: The requested service doesn't " +
                    "exist, or this client isn't allowed access to it.");
        }
    }

    void doUnbindService() {
        Log.d("service", "unbounded");
        if (mShouldUnbind) {
            // Unbinding a connection that is not bound throws, hence the flag check.
            unbindService(mConnection);
            mShouldUnbind = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding does not call onServiceDisconnected, so the receiver it registered goes here.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mMessageReceiver);
        doUnbindService();
    }

    public void downloadContent(View view){
        // Only a view tagged "C" starts the flow; for any other tag this handler does nothing.
        if(view.getTag().toString().equals("C")){
            Bundle bundle = new Bundle();
            FirebaseAnalytics.getInstance(this).logEvent("offline_click", bundle);
            if (!MainApp.isNetworkConnected(this)) {
              AlertDialog.Builder builder = new AlertDialog.Builder(this);
              builder.setMessage("Mec, t'es pas connecté à internet.");
              builder.setCancelable(true);
              builder.setPositiveButton(
                  "Ok",
                  new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {
                          dialog.dismiss();
                      }
                  });
              AlertDialog alert = builder.create();
              alert.show();
            }
            else{
                // Below 450 MB the user is warned, but the negative button still starts the
                // download.
                if(megabytesAvailable() < 450) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Tu vas avoir besoin d'un peu plus de place sur ton téléphone que ça");
                  // cancelable by clicking outside
                  builder.setCancelable(true);
                  builder.setPositiveButton(
                      "Ok, je fais de la place",
                      new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              dialog.dismiss();
                          }
                      });
                    builder.setNegativeButton(
                            "T'inquiètes, ca passe",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    startDl();
                                }
                            });
                  AlertDialog alert = builder.create();
                  alert.show();
                }
                else{
                    startDl();
                }
            }
        }
    }

    public void startDl(){
        Log.d("start download", "ok");
        Bundle bundle = new Bundle();
        FirebaseAnalytics.getInstance(this).logEvent("offline_start", bundle);
        JSONObject resp = new JSONObject();
        Amplitude.getInstance().logEvent("offline_start", resp);
        OfflineDownloadService.getInstance();
        // Explicit intent kept in cbIntent; a started service keeps running apart from the
        // binding, so the download goes on after this screen unbinds.
        cbIntent = new Intent();
        cbIntent.setClass(this, OfflineDownloadService.class);
        startService(cbIntent);
    }

    public void returnHome(View view){
        this.finish();
    }
}
