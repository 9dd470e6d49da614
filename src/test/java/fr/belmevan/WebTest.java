/*
 * Runs a local HTTPS host over a temporary folder and drives the hint screen, the offline download
 * and the config update against it. startHost fills the folder once, launches the host process,
 * waits for its ready line and makes every later HttpsURLConnection trust the host's certificate.
 * The folder and the process are static and shared by all tests; tests add or delete served files,
 * and these changes persist for the rest of the class. The config test restores gameconfig.json,
 * and the failure test restarts the host in a finally block so that later tests still reach it.
 */
package fr.belmevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import fr.belmevan.commons.DownloadFromUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The hint, offline and config jobs against the stand-in of the game's web host (stubs/webhost.py),
 * which serves a folder that the tests fill. The JVM maps the host's names to 127.0.0.1 through
 * src/test/hosts, and trusts the stand-in's certificate here.
 */
public class WebTest extends AppTest {

    /**
     * Created on the first startHost only; later restarts reuse it with whatever the tests have
     * written or deleted.
     */
    static File served;
    /**
     * Replaced on each startHost and ended by stopHost.
     */
    static Process host;

    /**
     * Files.write truncates an existing file, so serving the same name again replaces its content
     * and resets its modification time.
     */
    static void serve(String name, byte[] content) throws Exception {
        Files.write(new File(served, name).toPath(), content);
    }

    /** Two-byte characters from an odd byte on, so that one of them spans the 1024th byte. */
    static final String TEXT = "t" + "\u00e9".repeat(600);

    /**
     * One twist of type openGod carrying TEXT, which is 1 + 600 × 2 = 1201 UTF-8 bytes with an "é"
     * at bytes 1023–1024; the config test checks it comes back whole.
     */
    static String config(String twist) {
        return "{\"version\":\"0\",\"twists\":[{\"name\":\"" + twist + "\",\"text\":\"" + TEXT + "\",\"type\":\"openGod\"}]}";
    }

    @BeforeClass
    public static void startHost() throws Exception {
        // The null check keeps a restart from recreating the folder and wiping files the tests
        // changed.
        if (served == null) {
            served = Files.createTempDirectory("served").toFile();
            serve("gameconfig.json", config("T9").getBytes());
            serve("INDICE7.png", Files.readAllBytes(Paths.get("src/main/res/drawable/flash_logo.png")));
            serve("INDICE8.mp3", Files.readAllBytes(Paths.get("src/main/res/raw/indice396.mp3")));
            serve("INDICE9.mp4", Files.readAllBytes(Paths.get("src/main/res/raw/tuto.mp4")));
        }
        // Standard error is discarded because nothing reads it, and an unread pipe could fill and
        // block the host.
        host = new ProcessBuilder("python3", "stubs/webhost.py", served.getPath(), "target/webhost")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Blocks on the first output line; if the host exits first, readLine gives null and every
        // test fails here.
        assertEquals("ready", new BufferedReader(new InputStreamReader(host.getInputStream())).readLine());
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading from null gives an empty store, so the host's certificate is the only one
        // trusted.
        trusted.load(null);
        // Read only after the ready line, so the host can write it while starting.
        try (FileInputStream cert = new FileInputStream("target/webhost/cert.pem")) {
            trusted.setCertificateEntry("webhost", CertificateFactory.getInstance("X.509").generateCertificate(cert));
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        // Applies to every HttpsURLConnection opened afterwards in this JVM; other HTTPS hosts
        // would fail the handshake.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.destroy();
        // Waiting for exit lets a following startHost launch a new process without the old one
        // still running.
        host.waitFor();
    }

    private HintActivity hint(String id) {
        Intent intent = new Intent(app, HintActivity.class).putExtra("questionId", id)
                .putExtra("mediaLink", "https://www.partyquiz.example/medias/" + id);
        // setup() takes the activity through create, start and resume, so its loading work has
        // begun on return.
        return Robolectric.buildActivity(HintActivity.class, intent).setup().get();
    }

    private void goOffline() {
        // With no active network the activities take their offline paths.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void hintShowsTheMediumByItsServedType() throws Exception {
        HintActivity image = hint("INDICE7");
        await(() -> image.tvLoading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, image.imageView.getVisibility());
        // The served type is cached under the activity's own key.
        assertEquals("image/png", app.getSharedPreferences("fr.belmevan.MEDIATYPE_CACHE", Context.MODE_PRIVATE)
                .getString(image.cacheObjKey, ""));

        HintActivity video = hint("INDICE9");
        await(() -> video.videoView.getVisibility() == View.VISIBLE);
        HintActivity sound = hint("INDICE8");
        await(() -> sound.mediaPlayer != null && sound.mediaPlayer.isPlaying());
        assertEquals(View.GONE, sound.imageView.getVisibility());
        withText(sound, R.string.next).performClick();
        next(ChooseQuestionActivity.class);
    }

    @Test
    public void unknownHintKeepsTheLoadingText() throws Exception {
        HintActivity hint = hint("INDICE404");
        await(() -> ((AsyncTask<?, ?, ?>) hint.asyncTask).getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(View.VISIBLE, hint.tvLoading.getVisibility());
        assertEquals(View.GONE, hint.imageView.getVisibility());
        assertEquals(View.GONE, hint.videoView.getVisibility());

        // A one-byte file with no extension: the task's result is the empty type, and the loading
        // text stays.
        serve("INDICE6", new byte[1]);
        HintActivity untyped = hint("INDICE6");
        // get() blocks until the task finishes, so no polling is needed.
        assertEquals("", ((AsyncTask<?, ?, ?>) untyped.asyncTask).get());
        assertEquals(View.VISIBLE, untyped.tvLoading.getVisibility());
    }

    @Test
    public void offlineHintsAndDownload() throws Exception {
        goOffline();
        assertEquals("Mec, t'es pas connecté à internet.", hint("INDICE7").tvLoading.getText().toString());

        serve("INDICE5", new byte[1]);
        // The local copy and its recorded type are what let the hint show while offline.
        Files.copy(new File(served, "INDICE5").toPath(), new File(MainApp.internalStorage, "INDICE5").toPath());
        // commit() writes synchronously, so the type is stored before the activity reads it.
        app.getSharedPreferences("fr.belmevan.OFFLINE_CONTENTTYPE", Context.MODE_PRIVATE).edit()
                .putString("INDICE5", "video/mp4").commit();
        assertEquals(View.VISIBLE, hint("INDICE5").videoView.getVisibility());

        Files.write(new File(MainApp.internalStorage, "INDICE4").toPath(), new byte[1]);
        app.getSharedPreferences("fr.belmevan.OFFLINE_CONTENTTYPE", Context.MODE_PRIVATE).edit()
                .putString("INDICE4", "audio/mp3").commit();
        // Each sound reports 1000 ms of length and takes 2000 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 2000));
        long shown = SystemClock.uptimeMillis();
        HintActivity sound = hint("INDICE4");
        // The screen is not held for the two seconds that the sound takes to load.
        assertTrue(SystemClock.uptimeMillis() - shown < 2000);
        // Idling the paused main looper for 2 s reaches the 2000 ms preparation delay, after which
        // the player is playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(sound.mediaPlayer.isPlaying());

        OfflineModeActivity offline = Robolectric.buildActivity(OfflineModeActivity.class).setup().get();
        offline.findViewById(R.id.dlProgress).performClick();
        assertEquals("Mec, t'es pas connecté à internet.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /**
     * Clicks the download, accepts the low-space warning, idles the looper so the click starts the
     * service, then runs that start by hand with start id 1, since Robolectric only records
     * started services.
     */
    private TextView startDownload() {
        OfflineModeActivity offline = Robolectric.buildActivity(OfflineModeActivity.class).setup().get();
        TextView progress = offline.findViewById(R.id.dlProgress);
        progress.performClick();
        // Robolectric's disk has no free space: the warning still lets the download start.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(offline.getMainLooper()).idle();
        offlineService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        return progress;
    }

    @Test
    public void offlineModeDownloadsEveryCard() throws Exception {
        // Only missing files are added, each holding its own name, so real media already served
        // and files other tests deleted are both covered.
        for (String name : offlineService.listOffline) {
            if (!new File(served, name + ".png").exists()) {
                serve(name + ".png", name.getBytes());
            }
        }
        File fresh = new File(MainApp.internalStorage, "INDICE1");
        // A card already stored locally must be left as it is and get no recorded type.
        Files.write(fresh.toPath(), "local".getBytes());

        TextView progress = startDownload();
        await(() -> progress.getText().toString().contains("%"));
        await(() -> progress.getText().toString().equals(" Téléchargé ! "));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(MainApp.offlineDownloaded);

        SharedPreferences types = app.getSharedPreferences("fr.belmevan.OFFLINE_CONTENTTYPE", Context.MODE_PRIVATE);
        SharedPreferences dates = app.getSharedPreferences("fr.belmevan.OFFLINE_LASTMODIFIED", Context.MODE_PRIVATE);
        assertEquals("REP287", new String(Files.readAllBytes(new File(MainApp.internalStorage, "REP287").toPath())));
        assertEquals("audio/mp3", types.getString("INDICE8", ""));
        // The last-modified value is kept per card.
        assertTrue(dates.getLong("REP287", 0) > 0);
        assertEquals("local", new String(Files.readAllBytes(fresh.toPath())));
        assertNull(types.getString("INDICE1", null));
        // It ran in the foreground, and left it to keep its last notification.
        assertEquals(1, shadowOf(offlineService).getLastForegroundNotificationId());
        assertTrue(shadowOf(offlineService).isForegroundStopped());
    }

    /** Stores every card but the last, fresh, and returns the last one's file. */
    private File allCardsButTheLast() throws Exception {
        String[] cards = offlineService.listOffline;
        for (int i = 0; i < cards.length - 1; i++) {
            new File(MainApp.internalStorage, cards[i]).createNewFile();
        }
        return new File(MainApp.internalStorage, cards[cards.length - 1]);
    }

    @Test
    public void offlineModeFailsWhenTheHostDoesNotAnswer() throws Exception {
        File last = allCardsButTheLast();
        // Stopped before the download so that no connection succeeds.
        stopHost();
        try {
            TextView progress = startDownload();
            await(() -> progress.getText().toString().equals("Erreur de chargement"));
            assertFalse(last.exists());
        } finally {
            // Restarts on the kept folder, which also resets the trusted certificate for later
            // tests.
            startHost();
        }
    }

    @Test
    public void offlineModeFailsWhenTheHostLacksACard() throws Exception {
        File last = allCardsButTheLast();
        // This deletion persists in the shared folder; the download test serves the file again.
        new File(served, last.getName() + ".png").delete();
        TextView progress = startDownload();
        await(() -> progress.getText().toString().equals("Erreur de chargement"));
        assertFalse(last.exists());
    }

    @Test
    public void newerConfigReplacesTheLocalOneAndAnOlderDoesNot() throws Exception {
        File local = new File(MainApp.internalStorage, "gameconfig.json");
        // The local config is written at start-up from the served one, with twist T9.
        await(() -> local.exists() && MainApp.twists.get(0).getName().equals("T9"));
        assertEquals(TEXT, MainApp.twists.get(0).getText());
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHH");
        stamp.setTimeZone(TimeZone.getTimeZone("GMT+1"));
        File remote = new File(served, "gameconfig.json");
        // The version is the served file's modification time cut to whole seconds, formatted in
        // GMT+1; e.g. 1234567 ms becomes 1234000 ms before formatting.
        assertEquals(stamp.format(new Date(remote.lastModified() / 1000 * 1000)), MainApp.jsonVersion);

        String version = MainApp.jsonVersion;
        serve("gameconfig.json", config("T8").getBytes());
        // Set after writing, since the write resets the time; 2020010100 is older than the current
        // version.
        remote.setLastModified(stamp.parse("2020010100").getTime());
        try {
            DownloadFromUrl update = new DownloadFromUrl();
            update.execute(MainApp.CONFIG_URL);
            await(() -> update.getStatus() == AsyncTask.Status.FINISHED);
            MainApp.loadConfigFile();
            // The older remote config leaves both the version and the twists unchanged.
            assertEquals(version, MainApp.jsonVersion);
            assertEquals("T9", MainApp.twists.get(0).getName());
        } finally {
            // Serving T9 again gives it a current time, so later tests see the newer config.
            serve("gameconfig.json", config("T9").getBytes());
        }
    }
}
