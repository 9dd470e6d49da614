/*
 * Shows the hub between rounds and moves the game on from it. The team in turn and both scores are
 * read from MainApp's static fields once, in onCreate, so a changed score only shows when a new
 * instance of this screen is started, as AnswerActivity does after each answer. The scan button
 * opens GameActivity2. Back asks for confirmation, and a yes restarts StartGameActivity as a fresh
 * task.
 */
package fr.belmevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen between rounds: it shows the team in turn and both scores, and opens the scanner.
 */
public class ChooseQuestionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_question);
        // Team A plays as Flash and team B as God, as on the end screen.
        String team = getString(MainApp.teamTurn.equals("A") ? R.string.flash : R.string.god);
        ((TextView) findViewById(R.id.tvTeamTurn)).setText(getString(R.string.team_turn, team));
        ((TextView) findViewById(R.id.tvScoreA)).setText(MainApp.teamAPts + "");
        ((TextView) findViewById(R.id.tvScoreB)).setText(MainApp.teamBPts + "");
    }

    /**
     * Starts the scanner with no flags, on top of this hub.
     */
    public void scanCard(View view) {
        startActivity(new Intent(this, GameActivity2.class));
    }

    /**
     * Overrides the default back, which would close the hub and leave the game. The game state in
     * MainApp is not touched here; a yes only jumps home.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Tu veux vraiment quitter la partie ?");
        builder.setCancelable(true);

        final Activity activity = this;
        builder.setPositiveButton(
                "Oui",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(activity, StartGameActivity.class);
                        // Clearing the task drops this hub and every screen under it, so back from
                        // the home screen cannot return into the game.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(
                "Non",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // No keeps the player on the hub. Because setCancelable(true) is set
                        // above, a back press or a tap outside the dialog also dismisses it this
                        // way.
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
