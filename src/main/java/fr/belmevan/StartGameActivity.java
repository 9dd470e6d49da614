/*
 * Home screen that plays a short sound, offers to resume a saved game and opens the other screens.
 * onCreate reads GAME_STATE from the "fr.belmevan.PREFERENCE_GAME_DATA" preferences. When it is
 * "STARTED", a dialog either restores the saved scores, turn, settings and round lists into
 * MainApp's static fields and jumps to ChooseQuestionActivity, or discards them. Either choice
 * clears the preferences, so a saved game is offered only once. Each navigation handler stops the
 * sound before opening its screen.
 */
package fr.belmevan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.belmevan.model.RoundResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class StartGameActivity extends AppCompatActivity {

    MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_game);
        playSound();
        final SharedPreferences sharedPref = getSharedPreferences("fr.belmevan.PREFERENCE_GAME_DATA", Context.MODE_PRIVATE);
        // A missing key reads as "UNSTARTED", so a first launch shows no dialog.
        String gameState = sharedPref.getString("GAME_STATE", "UNSTARTED");
        if(gameState.equals("STARTED")){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("T'avais une partie en cours, frère. Tu veux la continuer ?");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "Oui",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Bundle bundle = new Bundle();
                            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("restore_partie", bundle);
                            JSONObject resp = new JSONObject();
                            Amplitude.getInstance().logEvent("restore_partie", resp);
                            // GAME_STATE is read again, so MainApp.gameState becomes "STARTED".
                            // Each other value falls back to a default when its key is absent,
                            // e.g. SWITCH1 30 and GAME_DURATION 23.
                            MainApp.gameState = sharedPref.getString("GAME_STATE", "UNSTARTED");
                            MainApp.teamAPts = sharedPref.getInt("TEAM_A_PTS", 0);
                            MainApp.teamBPts = sharedPref.getInt("TEAM_B_PTS", 0);
                            MainApp.teamTurn = sharedPref.getString("TEAM_TURN", "A");
                            MainApp.switch1 = sharedPref.getInt("SWITCH1", 30);
                            MainApp.gameDuration = sharedPref.getInt("GAME_DURATION", 23);
                            // Rounds are stored as sets of strings, each parsed back by
                            // RoundResult.createFromString; the rebuilt lists follow the set's
                            // iteration order.
                            Set<String> strA = sharedPref.getStringSet("TEAM_A_ROUNDS", new HashSet<String>());
                            Set<String> strB = sharedPref.getStringSet("TEAM_B_ROUNDS", new HashSet<String>());
                            ArrayList<RoundResult> listA = new ArrayList<RoundResult>();
                            ArrayList<RoundResult> listB = new ArrayList<RoundResult>();
                            for(String s:strA){
                                RoundResult rr = new RoundResult();
                                rr.createFromString(s);
                                listA.add(rr);
                            }
                            for(String s:strB){
                                RoundResult rr = new RoundResult();
                                rr.createFromString(s);
                                listB.add(rr);
                            }
                            MainApp.teamARounds = listA;
                            MainApp.teamBRounds = listB;
                            Intent i = new Intent(getApplicationContext(), ChooseQuestionActivity.class);
                            // Clearing the task leaves the game screen as the only screen, so Back
                            // does not return here.
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            // Cleared only after the state is copied into MainApp, so the saved
                            // game is consumed.
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.clear();
                            editor.apply();
                        }
                    });
            builder.setNegativeButton(
                    "Non",
                    new DialogInterface.OnClickListener() {
                        // Discarding only clears the preferences and resets gameState; MainApp's
                        // scores and round lists are left as they are.
                        public void onClick(DialogInterface dialog, int id) {
                            //FirebaseAnalytics
                            Bundle bundle = new Bundle();
                            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("suppression_partie", bundle);
                            JSONObject resp = new JSONObject();
                            Amplitude.getInstance().logEvent("suppression_partie", resp);

                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.clear();
                            editor.apply();
                            // The game left in memory is dropped too, so that it is not saved again.
                            MainApp.gameState = "UNSTARTED";
                            dialog.cancel();
                        }
            });

// create alert dialog
            AlertDialog alertDialog = builder.create();

// show it
            alertDialog.show();
        }
        else MainApp.gameState = "UNSTARTED";
    }

    /**
     * Stops the menu sound and opens the game length screen; the handlers below follow the same
     * pattern for their screens.
     */
    public void startGame(View view){
        mediaPlayer.stop();
        Intent intent = new Intent(this, GameDurationActivity.class);
        startActivity(intent);
    }

    public void showRules(View view){
        mediaPlayer.stop();
        Intent intent = new Intent(this, GameRulesActivity.class);
        startActivity(intent);
    }

    public void showInfo(View view){
        mediaPlayer.stop();
        Intent intent = new Intent(this, InformationsActivity.class);
        startActivity(intent);
    }

    public void showOfflineMode(View view){
        mediaPlayer.stop();
        Intent intent = new Intent(this, OfflineModeActivity.class);
        startActivity(intent);
    }

    public void showBio(View view){
        mediaPlayer.stop();
        Intent intent = new Intent(this, BiographyActivity.class);
        startActivity(intent);
    }

    /**
     * A new player is created on each call, at a quarter of full volume on both channels; only
     * onCreate calls it, so the sound plays once each time this screen is created.
     */
    public void playSound(){
        mediaPlayer = MediaPlayer.create(this, R.raw.indice396);
        mediaPlayer.setVolume(0.25f, 0.25f);
        mediaPlayer.start();
    }



    @Override
    protected void onPause() {
        super.onPause();
        // MediaPlayer.create returns null when the player cannot be created, hence the null checks
        // here and in onDestroy.
        if(mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released as well as stopped, which frees the player's native resources; it must not be
        // used afterwards.
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }
}
