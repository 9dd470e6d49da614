/*
 * Shows the game rules screen with a tutorial video bundled as a raw resource, played inside an
 * overlay layout. onCreate wires the show button and calls prepareVideo, which sets the video
 * source and listeners but leaves playback stopped. startVideo logs a display event to Firebase
 * and Amplitude, makes the overlay visible and starts playback. Tapping the video, reaching its
 * end or calling hideVideo hides the overlay and pauses, and onPause hides it and stops playback
 * when the screen is left.
 */
package fr.belmevan;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

public class GameRulesActivity extends AppCompatActivity {

    VideoView video;
    MediaController mediacontroller;
    Runnable videoPositionThread;
    LinearLayout layoutVideo;
    /**
     * Main-thread handler shared with onDestroy, which clears whatever this screen posted on it.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_rules);

        video = findViewById(R.id.videoRules);

        layoutVideo = findViewById(R.id.layoutVideo);
        LinearLayout boutonVideo = findViewById(R.id.llShowVideo);
        boutonVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap starts the video 500 ms later, not at once. onDestroy drops the posted
                // start if the screen is closed during that delay.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startVideo();
                    }
                }, 500);
            }
        });


        // Runs after the click listener is set but before any tap can be handled, so the source
        // and listeners are in place by the time startVideo runs.
        prepareVideo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        layoutVideo.setVisibility(View.GONE);
        if (video != null) {
            video.stopPlayback();
        }
    }

    public void startVideo() {
        Bundle bundle = new Bundle();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("video_regles", bundle);

        JSONObject obj = new JSONObject();
        Amplitude.getInstance().logEvent("video_regles", obj);

        layoutVideo.setVisibility(View.VISIBLE);
        video.start();
    }

    public void prepareVideo() {

        mediacontroller = new MediaController(this);

        mediacontroller.setAnchorView(video);

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {


            }
        });

        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                layoutVideo.setVisibility(View.GONE);
                video.pause();
            }
        });

        video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutVideo.setVisibility(View.GONE);
                video.pause();

            }
        });

        // Builds an android.resource URI from the package name and the numeric raw resource id,
        // not a file name; seekTo(1) and pause then leave the player at its start, stopped, until
        // startVideo.
        String uriPath = "android.resource://" + getPackageName() + "/raw/" + R.raw.tuto;
        video.setVideoPath(uriPath);
        video.seekTo(1);
        video.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);

        if (mediacontroller != null && mediacontroller.isShowing()) {
            mediacontroller.hide();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; like the completion listener, it pauses
     * rather than stops, so a later startVideo resumes the same player.
     */
    public void hideVideo(View view) {
        layoutVideo.setVisibility(View.GONE);
        if (video != null) {
            video.pause();
        }
    }

    public void showRulesVideo(View view) {
        startVideo();
    }

    public void returnHome(View view) {
        finish();
    }
}
