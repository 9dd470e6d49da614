/*
 * Shows the end-of-game screen and reports the finished game. onCreate marks the shared game state
 * as finished, fills both teams' totals from MainApp, loads one random celebration image with
 * Glide and reveals the winner badge. It then sends a summary event and a per-round detail event
 * to Firebase Analytics, and the same two events as JSON to Amplitude. Button handlers swap the
 * image panel for the score panel, open one team's round history, or start over. Starting over
 * clears the task so the finished game cannot be reached with back.
 */
package fr.belmevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class EndGameActivity extends AppCompatActivity {


    /**
     * Celebration images; each time the screen is created, one index in [0, length) is drawn, so
     * each of the ten entries is equally likely.
     */
    int[] images = {R.drawable.victoire1,R.drawable.victoire2,R.drawable.victoire3,
            R.drawable.victoire4,R.drawable.victoire5,R.drawable.victoire6,
            R.drawable.victoire7,R.drawable.victoire8,R.drawable.victoire9,
            R.drawable.victoire10};
    /**
     * Panels switched by showScores: the image panel shows first, and the score panel replaces it.
     */
    View llGif;
    View llShowScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that any screen reading MainApp.gameState afterwards sees
        // the game as over.
        MainApp.gameState = "FINISHED";
        setContentView(R.layout.activity_end_game);
        final ImageView imgEndGame = findViewById(R.id.imgEndGame);
        llGif = findViewById(R.id.llGif);
        llShowScore = findViewById(R.id.llShowScore);
        ((TextView) findViewById(R.id.pts_teamA)).setText(MainApp.teamAPts+"");
        ((TextView) findViewById(R.id.pts_teamB)).setText(MainApp.teamBPts+"");

        // nextInt(images.length) yields 0 to 9 here, so it is always a valid index.
        int idx = new Random().nextInt(images.length);
        Glide.with(this)
                .load(images[idx])
                .into(imgEndGame);
        // The comparison is strict, so a tie such as 12 to 12 falls to the else branch and shows
        // the God badge.
        if(MainApp.teamAPts>MainApp.teamBPts){
            findViewById(R.id.ivFlashWins).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ivGodWins).setVisibility(View.VISIBLE);
        }


        // gameStartTime is stored in seconds by GameDurationActivity, so milliseconds are divided
        // by 1000 before subtracting; a game started 300 seconds ago gives 300.
        final long secondsSinceStart = (System.currentTimeMillis()/1000)-MainApp.gameStartTime;
        String winner = "Flash";
        Bundle bundle = new Bundle();
        bundle.putLong("value", secondsSinceStart);
        bundle.putIntArray("score", new int[] {MainApp.teamAPts,MainApp.teamBPts});
        // The winner and loser scores come from max and min, so 18 to 25 reports 25 and 18
        // whichever team led.
        bundle.putInt("score_vainqueur", Math.max(MainApp.teamAPts,MainApp.teamBPts));
        bundle.putInt("score_perdant", Math.min(MainApp.teamAPts,MainApp.teamBPts));
        bundle.putInt("duree", MainApp.gameDuration);
        // This uses the same tie rule as the badge: equal points are reported as a God win.
        if (MainApp.teamAPts>MainApp.teamBPts){
            winner = "Flash";
        } else {
            winner = "God";
        }
        bundle.putString("vainqueur", winner);
        // The question count is the sum of the rounds recorded by both teams.
        bundle.putInt("nombre_questions", MainApp.teamARounds.size()+MainApp.teamBRounds.size());
        FirebaseAnalytics.getInstance(this).logEvent("fin_partie", bundle);
        // Create a Bundle object to hold your array list
        Bundle scoresBundle = new Bundle();
        // putParcelableArrayList requires the round lists to hold Parcelable elements.
        scoresBundle.putParcelableArrayList("flash_scores", MainApp.teamARounds);
        scoresBundle.putParcelableArrayList("god_scores", MainApp.teamBRounds);
        FirebaseAnalytics.getInstance(this).logEvent("detail_partie", scoresBundle);

        // Amplitude gets the same summary as JSON, except that the score is one "A:B" string
        // rather than an int array.
        JSONObject eventProperties = new JSONObject();
        JSONObject detailProperties = new JSONObject();

        try {
            eventProperties.put("value", secondsSinceStart);
            eventProperties.put("score", MainApp.teamAPts+":"+MainApp.teamBPts);
            eventProperties.put("score_vainqueur", Math.max(MainApp.teamAPts,MainApp.teamBPts));
            String vainqueur = "Flash";
            if (MainApp.teamAPts>MainApp.teamBPts){
                vainqueur = "Flash";
            } else {
                vainqueur = "God";
            }
            eventProperties.put("vainqueur", vainqueur);
            eventProperties.put("score_perdant", Math.min(MainApp.teamAPts,MainApp.teamBPts));
            eventProperties.put("nombre_questions", MainApp.teamARounds.size()+MainApp.teamBRounds.size());
            // Each round is appended as its answer, points and twist id joined by commas and ended
            // with a semicolon; an empty list yields an empty string.
            String teamAarray = "";
            for (int i=0;i<MainApp.teamARounds.size();i++){
                teamAarray += MainApp.teamARounds.get(i).getQuestionAnswer() +","+MainApp.teamARounds.get(i).getPoints()+","+MainApp.teamARounds.get(i).getTwistId()+";";
            }
            String teamBarray = "";
            for (int i=0;i<MainApp.teamBRounds.size();i++){
                teamBarray += MainApp.teamBRounds.get(i).getQuestionAnswer()+","+MainApp.teamBRounds.get(i).getPoints()+","+MainApp.teamBRounds.get(i).getTwistId()+";";
            }

            detailProperties.put("flash_scores", teamAarray);
            detailProperties.put("god_scores", teamBarray);
        } catch (JSONException e) {
        }

        // Both events are sent even if a put threw, carrying whatever fields were added before the
        // exception.
        Amplitude.getInstance().logEvent("fin_partie", eventProperties);
        Amplitude.getInstance().logEvent("detail_partie", detailProperties);

    }

    /**
     * GONE also frees the image panel's layout space for the score panel.
     */
    public void showScores(View v){
        llGif.setVisibility(View.GONE);
        llShowScore.setVisibility(View.VISIBLE);
    }

    /**
     * The clicked view's tag selects the team; GameHistoryActivity treats "A" as Flash and any
     * other value as God.
     */
    public void showGameHistory(View v) {
        Intent intent = new Intent(this, GameHistoryActivity.class);
        intent.putExtra("team",v.getTag().toString());
        startActivity(intent);
    }

    /**
     * CLEAR_TASK with NEW_TASK removes this screen and everything beneath it, so back from the
     * duration picker cannot return to this game.
     */
    public void newGame(View v) {
        Intent intent = new Intent(this, GameDurationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    /**
     * Clears the task the same way, so back from the start screen leaves the app rather than
     * returning here.
     */
    public void returnHome(View v) {
        Intent intent = new Intent(this, StartGameActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    /**
     * Back does not leave directly. Yes goes to the start screen and clears the task, while No or
     * a cancel (allowed by setCancelable) keeps this screen.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage("Tu veux vraiment quitter la partie ?\nSi tu veux voir le detail des points, clique sur le carré orange ou rouge.");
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
}
