/*
 * Picks a twist at random from the shared MainApp.twists list, moving forward past entries already
 * marked shown, and displays its text, tips, optional instructions and warning as HTML while one
 * of five sounds plays. The display is logged to Firebase and Amplitude, the chosen position stays
 * in twistIndex for the answer button, and the MediaPlayer field lets onDestroy stop the sound.
 * Back is intercepted by a confirmation dialog.
 */
package fr.belmevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.belmevan.model.Twist;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class TwistQuestionActivity extends AppCompatActivity {

    MediaPlayer mediaPlayer;

    /**
     * Position in MainApp.twists of the twist on screen.
     */
    Integer twistIndex;

    int[] sounds = {R.raw.twist_sound1, R.raw.twist_sound2,
            R.raw.twist_sound3, R.raw.twist_sound4, R.raw.twist_sound5};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twist);

        TextView textViewQuestion = findViewById(R.id.title_switch);

        LinearLayout llInstructions = findViewById(R.id.llInstructions);
        TextView tvInstructions = findViewById(R.id.tvInstructions);
        TextView tvTips = findViewById(R.id.tvTips);
        TextView tvWarning = findViewById(R.id.tvWarning);

        Random numQ = new Random();
        int nbTwists = MainApp.twists.size();
        // nextInt requires a positive bound, so the twist list must not be empty here.
        twistIndex = numQ.nextInt(nbTwists);

        // Skip twists already shown, wrapping around the list
        int index = 0;
        Twist twist = MainApp.twists.get(twistIndex);
        // Letting index reach nbTwists tests every entry once plus one extra step, so index
        // exceeds nbTwists only if all were shown; e.g. with 3 twists all shown and a start at 2,
        // the loop steps 4 times and stops at position 0.
        while (index <= nbTwists && twist.getAlreadyShowed()) {
            index = index + 1;
            twistIndex = (twistIndex + 1) % nbTwists;
            twist = MainApp.twists.get(twistIndex);
        }

        // Every twist was already shown: reset them all
        if (index > nbTwists) {
            for (int i = 0; i < nbTwists; i++) {
                MainApp.twists.get(i).setAlreadyShowed(false);
            }
        }

        textViewQuestion.setText(Html.fromHtml(twist.getText()));
        tvTips.setText(Html.fromHtml(twist.getTips()));

        int soundIndex = new Random().nextInt(sounds.length);

        if (twist.getInstructions().length() > 0) {
            llInstructions.setVisibility(View.VISIBLE);
            // HTML rendering collapses raw newlines, so they are turned into line breaks first.
            tvInstructions.setText(Html.fromHtml(twist.getInstructions().replace("\n", "<br/>")));
        }

        // The Boolean is unboxed here, so it must not be null.
        if (twist.getShowWarning()) {
            tvWarning.setVisibility(View.VISIBLE);
        }

        playSound(sounds[soundIndex]);

        Bundle bundle = new Bundle();
        bundle.putString("value", twist.getName());
        // Firebase and Amplitude each get the event affichage_twist, the same string as
        // Tracking.TYPES.AFFICHAGE_TWIST, with the twist name as value.
        FirebaseAnalytics.getInstance(this).logEvent("affichage_twist", bundle);

        JSONObject props = new JSONObject();
        try {
            props.put("value", twist.getName());
        } catch (JSONException e) {
        }
        Amplitude.getInstance().logEvent("affichage_twist", props);
    }

    public void playSound(int sound) {
        mediaPlayer = MediaPlayer.create(this, sound);
        mediaPlayer.setVolume(0.75f, 0.75f);
        mediaPlayer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    public void showSwitchAnswer(View view) {
        Intent intent = new Intent(TwistQuestionActivity.this, TwistAnswerActivity.class);
        // Passes the on-screen position to TwistAnswerActivity under the key twistIndex.
        intent.putExtra("twistIndex", twistIndex);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes this screen on its own.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final Activity activity = this;

        builder.setMessage("Tu veux vraiment quitter la partie ?");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Oui",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(activity, StartGameActivity.class);
                        // NEW_TASK with CLEAR_TASK removes every activity of the current task, so
                        // StartGameActivity is left alone and back cannot return to the game.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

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

        AlertDialog alert = builder.create();
        alert.show();
    }

}
