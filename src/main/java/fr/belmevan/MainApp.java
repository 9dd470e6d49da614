/*
 * Holds the whole game in static fields that every screen reads and writes, and keeps them alive
 * across screens. onCreate sets internalStorage, loads the twists from a stored config or from the
 * config that ships with the app, and, when a network is up, starts a download of a newer config.
 * It then registers itself for activity callbacks. From then on, each time any screen pauses
 * during a started or finished game, onActivityPaused writes the scores, the turn, the thresholds
 * and the serialized rounds to shared preferences.
 */
package fr.belmevan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import fr.belmevan.commons.DownloadFromUrl;
import fr.belmevan.model.RoundResult;
import fr.belmevan.model.Twist;
import fr.belmevan.model.TwistResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of the running game, shared by every screen. At start it loads the game config
 * and, when online, fetches a newer one. The game is saved to PREFERENCE_GAME_DATA each time a
 * screen goes away, so that StartGameActivity can offer it back.
 */
public class MainApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Fetched once per app start, and only when isNetworkConnected is true.
     */
    public static final String CONFIG_URL = "https://www.partyquiz.example/gameconfig.json";

    /**
     * The screens and tests use UNSTARTED, CREATED, STARTED and FINISHED. Only STARTED and
     * FINISHED get saved by onActivityPaused.
     */
    public static String gameState = "UNSTARTED";
    public static int teamAPts = 0;
    public static int teamBPts = 0;
    /**
     * Either "A" or "B"; AnswerActivity flips it after each answer.
     */
    public static String teamTurn = "A";
    /**
     * The combined score of both teams at which AnswerActivity opens a twist instead of the next
     * question. After the closed twist in GameTest it is 60, up from 30.
     */
    public static int switch1 = 30;
    /**
     * The score a team must reach to end the game, not a length of time; GameDurationActivity sets
     * it from the tapped button's tag.
     */
    public static int gameDuration = 23;
    public static long gameStartTime = 0;
    public static ArrayList<RoundResult> teamARounds = new ArrayList<>();
    public static ArrayList<RoundResult> teamBRounds = new ArrayList<>();
    public static List<Twist> twists = new ArrayList<>();
    public static boolean flashLight = false;
    public static boolean frontCamera = false;
    public static boolean soundLow = false;
    public static boolean offlineDownloaded = false;
    public static String internalStorage;
    /**
     * The loaded config's date as "yyyyMMddHH", which DownloadFromUrl compares with the remote one.
     */
    public static String jsonVersion = "0";

    /**
     * Lets the static loadConfigFile reach the app's resources. It is set only in onCreate, so the
     * bundled fallback needs onCreate to have run first.
     */
    private static MainApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must be set before loadConfigFile, which builds the stored config's path from it.
        internalStorage = getFilesDir().getAbsolutePath();
        loadConfigFile();
        if (isNetworkConnected(this)) {
            // The download runs in the background. The twists loaded just above stay in use until
            // loadConfigFile runs again.
            new DownloadFromUrl().execute(CONFIG_URL);
        }
        // Without this registration onActivityPaused is never called, and no game would be saved.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Reads internalStorage/gameconfig.json, or the config that ships with the app when there is
     * none, into twists and jsonVersion.
     */
    public static void loadConfigFile() {
        File file = new File(internalStorage, "gameconfig.json");
        // A file in internal storage wins over the bundled raw resource. try-with-resources closes
        // whichever stream was opened.
        try (InputStream input = file.exists() ? new FileInputStream(file)
                : instance.getResources().openRawResource(R.raw.gameconfig)) {
            JSONObject config = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray list = config.getJSONArray("twists");
            List<Twist> loaded = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject t = list.getJSONObject(i);
                // name, text and type are required, and a missing one throws JSONException, which
                // ends the whole load. The other fields fall back to the opt getters' defaults: an
                // empty string, false, or 0 for pointsMax.
                Twist twist = new Twist(t.getString("name"), t.getString("text"), t.optString("instructions"),
                        t.optString("tips"), t.optString("description"), t.optString("answers"),
                        t.getString("type"), t.optBoolean("showWarning"));
                twist.setPointsMax(t.optInt("pointsMax"));
                List<TwistResult> results = new ArrayList<>();
                JSONArray r = t.optJSONArray("results");
                // results is optional. When it is absent, r is null and the twist gets an empty
                // list.
                for (int j = 0; r != null && j < r.length(); j++) {
                    JSONObject result = r.getJSONObject(j);
                    results.add(new TwistResult(result.getString("text"), result.getString("textPoint"),
                            result.getString("codePoint"), result.getString("color")));
                }
                twist.setResults(results);
                loaded.add(twist);
            }
            // twists is replaced only after every entry parsed, so a bad entry keeps the old list.
            // jsonVersion is read afterwards, so a file without "version" still replaces the
            // twists.
            twists = loaded;
            jsonVersion = config.getString("version");
        } catch (IOException | JSONException e) {
            // Failures are only logged, and the game runs on whatever config was loaded before.
            Log.e("MainApp", "game config not loaded", e);
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no network at all.
        return network != null && network.isConnected();
    }

    /**
     * Sums each team's round points again, after a point was edited in the history.
     */
    public static void recalculateScores() {
        // Totals are rebuilt from the round lists alone, so any direct change to teamAPts or
        // teamBPts is lost here.
        teamAPts = 0;
        for (RoundResult rr : teamARounds) {
            teamAPts += rr.getPoints();
        }
        teamBPts = 0;
        for (RoundResult rr : teamBRounds) {
            teamBPts += rr.getPoints();
        }
    }

    /**
     * Saves a started or finished game under the keys that StartGameActivity restores. A game
     * being set up leaves the saved one alone.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        // A game still being set up, or not begun, returns early and leaves any earlier save in
        // place.
        if (!gameState.equals("STARTED") && !gameState.equals("FINISHED")) {
            return;
        }
        // Each round is stored in its serialized form, such as "REP1//5//0" for answer REP1 worth
        // 5 points. A string set keeps no order.
        Set<String> roundsA = new HashSet<>();
        for (RoundResult rr : teamARounds) {
            roundsA.add(rr.serialize());
        }
        Set<String> roundsB = new HashSet<>();
        for (RoundResult rr : teamBRounds) {
            roundsB.add(rr.serialize());
        }
        // These key names must match the ones StartGameActivity reads when it restores a game.
        SharedPreferences.Editor editor = getSharedPreferences("fr.belmevan.PREFERENCE_GAME_DATA", Context.MODE_PRIVATE).edit();
        editor.putString("GAME_STATE", gameState);
        editor.putInt("TEAM_A_PTS", teamAPts);
        editor.putInt("TEAM_B_PTS", teamBPts);
        editor.putString("TEAM_TURN", teamTurn);
        editor.putInt("SWITCH1", switch1);
        editor.putInt("GAME_DURATION", gameDuration);
        editor.putStringSet("TEAM_A_ROUNDS", roundsA);
        editor.putStringSet("TEAM_B_ROUNDS", roundsB);
        // apply writes to disk in the background, so the save does not hold up the pause.
        editor.apply();
    }

    /**
     * The callbacks from here down do nothing and exist only because the interface requires them.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
