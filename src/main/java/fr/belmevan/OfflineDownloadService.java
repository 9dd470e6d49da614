/*
 * Downloads a fixed list of named files into app storage from a foreground Android service, and
 * reports progress through a notification and local broadcasts. onStartCommand sets the working
 * flag, posts the foreground notification, which also creates the notification manager and builder
 * the worker uses, and starts a worker thread unless one is still alive. The worker walks
 * listOffline through downloadIndex. It skips files modified within the last thirty days, fetches
 * the rest over HTTP, and stores each one's content type and Last-Modified time in two preference
 * files. A failure sleeps and retries the same entry until a retry budget runs out, and onDestroy
 * clears the flag to end the loop early. When the loop ends, the worker replaces the notification
 * with a completion or error one and broadcasts the outcome.
 */
package fr.belmevan;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class OfflineDownloadService extends Service {

	private static OfflineDownloadService instance=null;

	private static final String TAG = "MyJobIntentService";
	private static final int NOTIFICATION_ID = 1;
	private static final int JOB_ID = 2;
	private Looper mServiceLooper;
	private NotificationManagerCompat notificationManager;
	private NotificationCompat.Builder mBuilder;

	String downloadUrl;
	public static boolean serviceState=false;

	/**
	 * Each entry is both the local file name under MainApp.internalStorage and the last path
	 * segment of its download URL. The worker walks this array in order, so its order is the
	 * download order, and its length is the max of every progress value sent.
	 */
	String[] listOffline = new String[] {"INDICE1","INDICE2","INDICE3","INDICE4","INDICE5","INDICE6","INDICE7","INDICE8","INDICE9","INDICE10","INDICE40","INDICE43"
			,"INDICE41","INDICE44","INDICE13","INDICE11","INDICE14","INDICE15","INDICE12","INDICE17","INDICE19","INDICE18","INDICE20","INDICE21","INDICE22"
			,"INDICE23","INDICE26","INDICE28","INDICE29","INDICE55","INDICE52","INDICE53","INDICE48","INDICE37","INDICE47","INDICE31","INDICE32"
			,"INDICE35","INDICE38","INDICE51","INDICE39","INDICE54","INDICE57","INDICE59","INDICE62","INDICE60","INDICE58","INDICE46","INDICE49"
			,"INDICE36","INDICE63","INDICE74","INDICE25","INDICE61","INDICE50","INDICE34","INDICE33","INDICE45","INDICE42","INDICE30","INDICE56"
			,"INDICE66","INDICE64","INDICE65","INDICE67","INDICE68","INDICE71","INDICE69","INDICE73","INDICE24","INDICE70","INDICE99","INDICE81"
			,"INDICE76","INDICE75","INDICE97","INDICE72","INDICE82","INDICE84","INDICE83","INDICE78","INDICE85","INDICE80","INDICE79","INDICE16"
			,"INDICE86","INDICE87","INDICE88","INDICE89","INDICE90","INDICE91","INDICE92","INDICE93","INDICE94","INDICE95","INDICE96","INDICE77"
			,"INDICE98","INDICE100","INDICE149","INDICE282","INDICE257","INDICE300","INDICE299","INDICE298","INDICE297","INDICE296","INDICE295"
			,"INDICE294","INDICE291","INDICE290","INDICE293","INDICE289","INDICE292","INDICE288","INDICE284","INDICE285","INDICE286","INDICE283"
			,"INDICE281","INDICE278","INDICE279","INDICE277","INDICE273","INDICE280","INDICE276","INDICE272","INDICE275","INDICE270","INDICE274"
			,"INDICE269","INDICE271","INDICE268","INDICE265","INDICE267","INDICE263","INDICE266","INDICE262","INDICE264","INDICE260","INDICE261"
			,"INDICE259","INDICE258","INDICE256","INDICE255","INDICE253","INDICE251","INDICE252","INDICE254","INDICE201","INDICE202","INDICE203"
			,"INDICE204","INDICE207","INDICE206","INDICE209","INDICE205","INDICE208","INDICE210","INDICE211","INDICE212","INDICE213","INDICE214"
			,"INDICE215","INDICE216","INDICE217","INDICE218","INDICE221","INDICE222","INDICE220","INDICE219","INDICE226","INDICE223","INDICE227"
			,"INDICE224","INDICE228","INDICE225","INDICE230","INDICE231","INDICE232","INDICE229","INDICE233","INDICE234","INDICE235","INDICE236"
			,"INDICE237","INDICE238","INDICE239","INDICE241","INDICE240","INDICE242","INDICE243","INDICE244","INDICE245","INDICE246","INDICE247"
			,"INDICE248","INDICE249","INDICE250","INDICE287"
			,"REP5","REP1","REP2","REP3","REP4","REP6","REP7","REP8","REP9","REP10","REP40","REP43"
			,"REP41","REP44","REP13","REP11","REP14","REP15","REP12","REP17","REP19","REP18","REP20","REP21","REP22"
			,"REP23","REP26","REP28","REP29","REP55","REP52","REP53","REP48","REP37","REP47","REP31","REP32"
			,"REP35","REP38","REP51","REP39","REP54","REP57","REP59","REP62","REP60","REP58","REP46","REP49"
			,"REP36","REP25","REP61","REP50","REP34","REP33","REP45","REP42","REP30","REP56","REP66"
			,"REP64","REP65","REP67","REP68","REP71","REP69","REP73","REP24","REP70","REP99","REP81"
			,"REP76","REP75","REP97","REP72","REP82","REP84","REP83","REP78","REP85","REP80","REP79","REP16"
			,"REP86","REP87","REP88","REP89","REP90","REP91","REP92","REP93","REP94","REP95","REP96","REP77"
			,"REP98","REP63","REP74","REP100","REP149","REP282","REP257","REP300","REP299","REP298","REP297"
			,"REP296","REP295","REP294","REP291","REP290","REP293","REP289","REP292","REP288","REP284","REP285"
			,"REP286","REP283","REP281","REP278","REP279","REP277","REP273","REP280","REP276","REP272","REP275"
			,"REP270","REP274","REP269","REP271","REP268","REP265","REP267","REP263","REP266","REP262","REP264"
			,"REP260","REP261","REP259","REP258","REP256","REP255","REP253","REP251","REP252","REP254","REP201"
			,"REP202","REP203","REP204","REP207","REP206","REP209","REP205","REP208","REP210","REP211","REP212"
			,"REP213","REP214","REP215","REP216","REP217","REP218","REP221","REP222","REP220","REP219","REP226"
			,"REP223","REP227","REP224","REP228","REP225","REP230","REP231","REP232","REP229","REP233","REP234"
			,"REP235","REP236","REP237","REP238","REP239","REP241","REP240","REP242","REP243","REP244","REP245"
			,"REP246","REP247","REP248","REP249","REP250","REP287"};	
	
	String[] listEvolutives = new String[] {"INDICE27","INDICE157","INDICE158","INDICE144","INDICE184","INDICE112","INDICE154"
			,"INDICE152","INDICE113","INDICE115","INDICE131","INDICE111","INDICE106","INDICE132","INDICE140","INDICE102","INDICE108","INDICE103"
			,"INDICE107","INDICE114","INDICE116","INDICE104","INDICE110","INDICE109","INDICE118","INDICE119","INDICE120","INDICE121","INDICE122"
			,"INDICE123","INDICE117","INDICE124","INDICE126","INDICE127","INDICE101","INDICE125","INDICE128","INDICE130","INDICE129","INDICE151"
			,"INDICE155","INDICE156","INDICE159","INDICE160","INDICE161","INDICE162","INDICE163","INDICE164","INDICE165","INDICE153","INDICE166"
			,"INDICE167","INDICE168","INDICE169","INDICE170","INDICE171","INDICE172","INDICE173","INDICE174","INDICE175","INDICE176","INDICE177"
			,"INDICE178","INDICE179","INDICE180","INDICE181","INDICE182","INDICE183","INDICE185","INDICE186","INDICE187","INDICE188","INDICE189"
			,"INDICE190","INDICE191","INDICE192","INDICE193","INDICE194","INDICE195","INDICE196","INDICE197","INDICE198","INDICE199","INDICE200"
			,"INDICE137","INDICE105","INDICE135","INDICE150","INDICE136","INDICE139","INDICE138","INDICE134","INDICE142","INDICE143","INDICE141"
			,"INDICE133","INDICE145","INDICE146","INDICE147","INDICE148","INDICE457","INDICE458","INDICE330","INDICE452","INDICE301","INDICE303"
			,"INDICE317","INDICE320","INDICE318","INDICE328","INDICE302","INDICE304","INDICE306","INDICE307","INDICE308","INDICE309"
			,"INDICE310","INDICE305","INDICE311","INDICE313","INDICE312","INDICE314","INDICE316","INDICE315","INDICE455","INDICE459","INDICE462"
			,"INDICE464","INDICE465","INDICE453","INDICE467","INDICE468","INDICE469","INDICE471","INDICE473","INDICE474","INDICE478","INDICE479"
			,"INDICE480","INDICE483","INDICE486","INDICE487","INDICE489","INDICE490","INDICE493","INDICE494","INDICE497","INDICE498","INDICE499"
			,"INDICE500","INDICE327","INDICE321","INDICE322","INDICE324","INDICE325","INDICE326","INDICE323","INDICE329","INDICE319","INDICE331"
			,"INDICE332","INDICE333","REP27","REP157","REP158","REP144","REP184","REP112","REP154"
			,"REP152","REP113","REP115","REP131","REP111","REP106","REP132","REP140","REP102"
			,"REP108","REP103","REP107","REP114","REP116","REP104","REP110","REP109","REP118","REP119","REP120","REP121","REP122"
			,"REP123","REP117","REP124","REP126","REP127","REP101","REP125","REP128","REP130","REP129","REP151"
			,"REP155","REP156","REP159","REP160","REP161","REP162","REP163","REP164","REP165","REP153"
			,"REP166","REP167","REP168","REP169","REP170","REP171","REP172","REP173","REP174","REP175","REP176"
			,"REP177","REP178","REP179","REP180","REP181","REP182","REP183","REP185","REP186","REP187"
			,"REP188","REP189","REP190","REP191","REP192","REP193","REP194","REP195","REP196","REP197"
			,"REP198","REP199","REP200","REP137","REP105","REP135","REP150","REP136","REP139","REP138"
			,"REP134","REP142","REP143","REP141","REP133","REP145","REP146","REP147","REP148"};
		
	/**
	 * The worker thread advances this index, and both broadcasts and the notification read it. It
	 * is a field that onStartCommand never resets, so a later start on the same service object
	 * resumes at the first entry not yet done.
	 */
	int downloadIndex=0;
	/**
	 * Atomic because onStartCommand and onDestroy write it on the main thread while the worker
	 * loop reads it on its own thread.
	 */
	private AtomicBoolean working = new AtomicBoolean(true);
	/**
	 * Kept so onStartCommand can check whether a worker is still alive before it starts another.
	 */
	private Thread downloadThread;



	public static OfflineDownloadService getInstance(){
		if(instance == null){
			instance = new OfflineDownloadService();
		}
		return instance;
	}

	/**
	 * Sends the number of entries finished so far, together with the list length. On a completed
	 * run the final call sends progress equal to max, while sendErrorMessage sends -1 instead.
	 */
	private void sendMessage() {
		Intent intent = new Intent("belmevan-offline");
		intent.putExtra("progress", downloadIndex);
		intent.putExtra("max", listOffline.length);
		LocalBroadcastManager.getInstance(OfflineDownloadService.this).sendBroadcast(intent);
	}
	/**
	 * Progress -1 tells receivers of "belmevan-offline" that the run ended before the whole list
	 * was fetched.
	 */
	private void sendErrorMessage() {
		Intent intent = new Intent("belmevan-offline");
		intent.putExtra("progress", -1);
		intent.putExtra("max", listOffline.length);
		LocalBroadcastManager.getInstance(OfflineDownloadService.this).sendBroadcast(intent);
	}


	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Both preference files are keyed by the same entry name, one holding the server's
			// content type and the other its Last-Modified time in milliseconds.
			SharedPreferences preferences = getSharedPreferences("fr.belmevan.OFFLINE_CONTENTTYPE", Context.MODE_PRIVATE);
			SharedPreferences timePreferences = getSharedPreferences("fr.belmevan.OFFLINE_LASTMODIFIED", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			SharedPreferences.Editor timeEditor = timePreferences.edit();


			Log.d("run tasks","ok" + downloadIndex + listOffline.length);
			// Retry budget for consecutive failures, starting at 15 and reset to 5 after each
			// success. For example, 15 failures in a row before the first success end the run,
			// while later on 5 in a row are enough.
			int count = 15;
			// Equals 2,592,000,000 ms. That is above the int maximum of 2,147,483,647, so the
			// leading 1000L keeps the product in long arithmetic.
			long thirtyDays = 1000L*60*60*24*30;//jours
			long t = System.currentTimeMillis()-thirtyDays;
			Log.d("timestamp","t"+t);

			// The loop leaves when every entry is done, or when working is cleared by the
			// exhausted budget or by onDestroy. Either way it finishes the current entry first.
			while (working.get() && downloadIndex < listOffline.length ) {
				boolean ok=false;
				try {
					// The same array entry names both the file here and the remote resource below,
					// so a stored file maps back to its list entry.
					final String path = MainApp.internalStorage + File.separator + (listOffline[downloadIndex]);
					File file = new File(path);

					// A file modified within the last 30 days counts as a success without any
					// network use. It still advances the index, updates the notification and
					// resets the budget.
					if (file.exists() && file.lastModified() >= t){
						Log.d("deja","existant"+listOffline[downloadIndex]+"// "+file.lastModified());
						ok=true;

					}else{
						// Throwing here sends an offline device down the same sleep-and-retry path
						// as a failed transfer, so it uses up the budget instead of looping
						// without delay.
						if(!MainApp.isNetworkConnected(getApplicationContext())) {
							Log.d("offline","internet déconnecté");
							throw new IOException("Connection error");
						}
						URL url = new URL("https://media.example/medias/"+(listOffline[downloadIndex]));
						HttpURLConnection connection = (HttpURLConnection) url.openConnection();
						connection.setRequestMethod("GET");
						connection.setRequestProperty("User-Agent", "belmevan-android-offline");
						// Only the connect step is bounded, at 5 seconds. Reads from the stream
						// below have no timeout set here.
						connection.setConnectTimeout(5000);
						connection.connect();

						// expect HTTP 200 OK, so we don't mistakenly save error report
						// instead of the file
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
							ok=true;
							String contentType = connection.getContentType();
							long lastModified = connection.getLastModified();


							Log.d("info","LastModified"+lastModified+" / contentType"+contentType+"//"+t);
							// Both metadata values are put before the body is copied. They are
							// written out by the apply calls after the try block, whether or not
							// the copy succeeds.
							editor.putString(listOffline[downloadIndex], contentType);
							timeEditor.putLong(listOffline[downloadIndex], lastModified);

							// opens an output stream to save into file
							// Overwrites any stale copy at the same path, which also refreshes its
							// lastModified so the check above skips it for the next 30 days. A copy
							// cut short is deleted, so the next run fetches it again.
							try (InputStream inputStream = connection.getInputStream();
								 FileOutputStream outputStream = new FileOutputStream(path)) {
								int bytesRead = -1;
								byte[] buffer = new byte[BUFFER_SIZE];
								// InputStream.read returns -1 at end of stream. Each pass writes
								// only the bytesRead bytes it filled, up to BUFFER_SIZE.
								while ((bytesRead = inputStream.read(buffer)) != -1) {
									outputStream.write(buffer, 0, bytesRead);
								}
							} catch (IOException e) {
								file.delete();
								throw e;
							}
						} else {
							// Any other answer is a failed transfer, with its sleep and retry cost.
							connection.disconnect();
							throw new IOException("Server error");
						}
					}

				} catch (IOException ex) {
					// downloadIndex is not advanced on failure, so the next pass retries the same
					// entry. Every failure costs a 2-second sleep plus one unit of the budget.
					Log.d("ioexception offline","internet déconnecté");
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					count--;
					ok=false;
				}

				// Clearing the flag here makes the loop test fail on its next check, and the run
				// then falls through to the error notification below.
				if (count <=0){
					working.set(false);
				}

				// apply writes in the background and runs every pass. Metadata already gathered is
				// therefore persisted even if the run stops partway through.
				editor.apply();
				timeEditor.apply();

				// The notification is given the index before it advances, and the broadcast gets
				// the index after. After the first file, for example, the bar reads 0 of the list
				// length while receivers get progress 1.
				if ( ok){
					notificationManager.notify(NOTIFICATION_ID,mBuilder.setVibrate(new long[]{0L}).setProgress(listOffline.length, downloadIndex, false).build());
					downloadIndex++;
					sendMessage();
					// Once one entry has succeeded, the budget drops to 5, so a later outage ends
					// the run after about 5 failed passes of at least 2 seconds each.
					count = 5;
				}

			}

			// The final notification outlives the service, which the screen stops once it sees it.
			stopForeground(false);
			// Reaching the list length is the only success condition. Any other exit means the
			// budget ran out or onDestroy cleared working.
			if(downloadIndex >= listOffline.length) {
				// A fresh builder drops the progress bar and the other settings of the ongoing
				// notification. Posting it under the same NOTIFICATION_ID replaces that
				// notification.
				mBuilder = new NotificationCompat.Builder(getApplicationContext(), "1");
				mBuilder.setContentTitle("Mode Hors Ligne")
						.setContentText("Toutes les cartes ont été téléchargées")
						.setSmallIcon(R.drawable.flash_logo);
				notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				sendMessage();
			}else{
				mBuilder = new NotificationCompat.Builder(getApplicationContext(), "1");
				mBuilder.setContentTitle("Mode Hors Ligne")
						.setContentText("Erreur pendant le téléchargment des cartes.")
						.setSmallIcon(R.drawable.flash_logo);
				notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				sendErrorMessage();
			}

		}
	};

	private static final int BUFFER_SIZE = 4096;


	private void showForegroundNotification(){
		PendingIntent contentIntent;
		Intent notificationIntent = new Intent( getApplicationContext(), OfflineModeActivity.class );
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		// From API 23 the PendingIntent is created immutable. Earlier releases, which lack
		// FLAG_IMMUTABLE, use FLAG_UPDATE_CURRENT instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {	//for api 23+
			contentIntent = PendingIntent.getActivity( getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		} else { //for api 22 and under
			contentIntent = PendingIntent.getActivity( getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT );
		}

		// The worker thread uses this manager and the builder below to post progress. That is why
		// onStartCommand calls this method before it starts the thread.
		notificationManager = NotificationManagerCompat.from(this);

		mBuilder = new NotificationCompat.Builder(this,"1");
		mBuilder.setContentTitle("Mode Hors-Ligne : Cartes classiques")
				.setContentText("Téléchagement en cours. Sois patient, ca va prendre un peu temps...")
				.setVibrate(new long[]{0L}).setSound(null).setOngoing(false).setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText("Téléchagement en cours. Sois patient, ca va prendre un peu temps..."))
				.setSmallIcon(R.drawable.flash_logo)
				.setProgress(listOffline.length, 0, false);


		// From API 26, notifications must belong to a channel. Channel "1" is the id both builders
		// in this class pass, and it must exist before startForeground posts the notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mNotificationChannel = new NotificationChannel("1", "belmevan-offline", NotificationManager.IMPORTANCE_LOW);
			mNotificationChannel.setDescription("Chargement offline");
			mNotificationChannel.setSound(null, null);
			mNotificationChannel.enableLights(false);
			mNotificationChannel.setVibrationPattern(new long[]{0L});
			mNotificationChannel.enableVibration(true);
			notificationManager.createNotificationChannel(mNotificationChannel);
		}

		// Running in the foreground keeps the system from stopping a long download in the
		// background.
		startForeground(NOTIFICATION_ID, mBuilder.build());
	}


	@Override
	public void onCreate() {
		Log.d("onCreated","ok");
	}

	@Override
	public void onDestroy() {
		Log.d("SERVICE-DESTROY","DESTORY");
		serviceState = false;
		working.set(false);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("LocalService", "Received start id " + startId + ": " + intent);

		// Setting the flag before the notification and thread start means a new worker sees
		// working as true on its first loop check.
		working.set(true);

		showForegroundNotification();

		// The download loop does blocking network and file I/O, so it runs on its own thread
		// rather than on the main thread that calls onStartCommand. A start while that thread
		// still runs only re-arms the flag above.
		if (downloadThread == null || !downloadThread.isAlive()) {
			// A new thread gets a fresh runnable run, so the retry budget starts again at 15,
			// while downloadIndex continues from where the last run stopped.
			downloadThread = new Thread(runnable);
			downloadThread.start();
		}

		// With START_NOT_STICKY, the system does not recreate the service after killing it unless
		// a new start command arrives.
		return START_NOT_STICKY;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		// Clients bound in the same process get the LocalBinder, and through it this service
		// object.
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	/**
	 * Class for clients to access.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns this running instance, the one that holds downloadIndex and the worker thread,
		 * not a new object.
		 */
		OfflineDownloadService getService() {
			return OfflineDownloadService.this;
		}
	}
}
