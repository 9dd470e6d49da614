/*
 * Shows the hint media for one question: a looping video, a looping sound or an image, chosen from
 * the media's content type. onCreate reads the link and question id from the intent extras, logs
 * the display event, then picks a source. That source is either a file saved under
 * MainApp.internalStorage, typed from the offline preferences, or the network link, typed from a
 * time-keyed preference cache. When that cache has no entry, AsyncTaskResolveMedia fills it
 * through a HEAD request. playVideo, playSound and showImage update the loading text as the media
 * loads, and onDestroy releases the sound player and cancels the lookup.
 */
package fr.belmevan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.amplitude.api.Amplitude;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.analytics.FirebaseAnalytics;

import fr.belmevan.commons.Tracking;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class HintActivity extends AppCompatActivity {

    String path;
    VideoView videoView;
    MediaController mediacontroller;
    ImageView imageView;
    TextView tvLoading;
    MediaPlayer mediaPlayer;
    AsyncTaskResolveMedia asyncTask;
    /**
     * cacheObjKey is the question id plus a coarse clock value; it keys both the media-type cache
     * and Glide's signature, so both expire together when the clock value changes.
     */
    String cacheObjKey, questionId;

    /**
     * One of these is shown at random while the media loads; nextInt(length) gives an index from 0
     * to 7.
     */
    String[] loadingTitles = new String[]{
            "chargement frère\u00a0!",
            "sois patient, ça va venir",
            "détends-toi, ça réfléchit",
            "prends le temps de vivre",
            "ça te plaît pas le WIFI de qualité",
            "4G mon frère\u00a0!",
            "une connexion digne de ce nom, ça t'intéresse\u00a0?",
            "active la 5G comme jamais"
    };


    String listOffline[] = new String[0];

    /**
     * The screen's layout and the event that logs its display. AnswerActivity shows an answer
     * through this same code with its own.
     */
    int layout = R.layout.activity_hint;
    String displayEvent = Tracking.TYPES.AFFICHAGE_INDICE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);

        // Both extras must be present: getExtras is dereferenced directly and questionId is used
        // with concat below, so a missing bundle or question id throws.
        path = getIntent().getExtras().getString("mediaLink");
        questionId = getIntent().getExtras().getString("questionId");

        // The clock in milliseconds is divided by one million and rounded, so 5,499,999 ms gives 5
        // and 5,500,000 ms gives 6; the step falls at each half-million mark.
        Integer timestamp = Math.round(System.currentTimeMillis() / 1E06F); // la clé change toutes les 1000000 ms


        // For question id q7 at 5,400,000 ms the key is q7/5.
        cacheObjKey = questionId.concat("/").concat(String.valueOf(timestamp));

        Random rand = new Random();
        int randomNum = rand.nextInt(loadingTitles.length);

        tvLoading = findViewById(R.id.tvLoading);
        tvLoading.setText(loadingTitles[randomNum]);

        // Set ImageView
        imageView = findViewById(R.id.image_view);

        videoView = findViewById(R.id.vv);

        Bundle bundle = new Bundle();
        bundle.putString("value", questionId);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.logEvent(displayEvent, bundle);

        JSONObject obj = new JSONObject();
        try {
            obj.put("value", questionId);
        } catch (JSONException e) {
        }

        Amplitude.getInstance().logEvent(displayEvent,obj);

        // With no link nothing is loaded and the random loading text stays on screen; a saved
        // local file is only looked for when a link exists.
        if (path != null && !path.isEmpty()) {

            String localFile = MainApp.internalStorage + File.separator + questionId;
            File tmpFile = new File(localFile);

            if (tmpFile.exists()) { // fichier disponible en local => play from local

                SharedPreferences prefs = getSharedPreferences("fr.belmevan.OFFLINE_CONTENTTYPE", Context.MODE_PRIVATE);
                // The stored type is looked up by question id; with no entry, the empty default
                // matches neither video nor mp3 and the file is shown as an image.
                String mediaType = prefs.getString(questionId, "");
                // The absolute file path replaces the link and is passed to the player or to Glide
                // as the source.
                path = tmpFile.getAbsolutePath();

                // Types are matched by substring, so video/mp4 goes to playVideo, anything
                // containing mp3 to playSound, and every other type, such as image/jpeg, to
                // showImage.
                if (mediaType.contains("video") || mediaType.contains("mp4")) {
                    playVideo(videoView, path, questionId);
                } else if (mediaType.contains("mp3")) {
                    playSound(path);
                } else {
                    showImage(imageView, path, questionId, false);
                }


            } else { // lecture de flux => always from net

                if (MainApp.isNetworkConnected(this)) {

                    String mediaType = "";
                    SharedPreferences prefs = getSharedPreferences("fr.belmevan.MEDIATYPE_CACHE", Context.MODE_PRIVATE);
                    // The cache is keyed by cacheObjKey, so an entry written under an older clock
                    // value is not found and the type is fetched again.
                    mediaType = prefs.getString(cacheObjKey, "");

                    if (mediaType != null && !mediaType.equals("")) {
                        if (mediaType.contains("video") || mediaType.contains("mp4")) {
                            playVideo(videoView, path, questionId);
                        } else if (mediaType.contains("mp3")) {
                            playSound(path);
                        } else {
                            showImage(imageView, path, questionId, false);
                        }
                    } else {
                        asyncTask = new AsyncTaskResolveMedia();
                        // The lookup runs off the main thread; its result both fills this cache
                        // and picks the player in onPostExecute.
                        asyncTask.execute(path);
                    }

                } else {
                    tvLoading.setText("Mec, t'es pas connecté à internet.");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mediacontroller != null && mediacontroller.isShowing()) {
            mediacontroller.hide();
        }

        // Stops and frees the looping sound and cancels the lookup. A cancelled task skips
        // onPostExecute, so no player starts after the screen is gone.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
    }

    /**
     * Back is intercepted with a confirmation dialog; only Oui finishes the screen, while Non or
     * cancelling the dialog keeps it open.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(HintActivity.this);
        builder.setMessage("Tu veux revenir au tour précédent ?");
        builder.setCancelable(true);

        builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showNext(View view) {

        Intent intentList = new Intent(this, ChooseQuestionActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the task, so ChooseQuestionActivity
        // starts alone and back cannot return to this hint.
        intentList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intentList);
    }

    /**
     * Returns the current music-stream volume index, whose range depends on the device; playVideo
     * treats values below 2 as low.
     */
    public int checkVolumeLevel() {
        AudioManager am = (AudioManager) getApplication().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void playVideo(final VideoView video, String videoUrl, String dir) {

        mediacontroller = new MediaController(this);
        video.setVisibility(View.VISIBLE);

        // The low-volume alert appears at most once while MainApp.soundLow stays true, because the
        // flag is set as soon as the alert is built.
        if (checkVolumeLevel() < 2 && !MainApp.soundLow) {

            AlertDialog.Builder builder = new AlertDialog.Builder(HintActivity.this);
            builder.setMessage("Le volume de téléphone est bas. Monte le son.");
            builder.setCancelable(true);
            MainApp.soundLow = true;
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        // Playback starts only once the player is prepared: the loading text is hidden, and the
        // video loops, is cropped to fill the view and keeps the screen on.
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                tvLoading.setVisibility(View.GONE);
                mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                mp.setLooping(true);
                mp.setScreenOnWhilePlaying(true);
                video.start();
            }
        });

        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer arg0) {
                tvLoading.setVisibility(View.GONE);
            }
        });

        // On a load error the loading text becomes an error message; returning false reports the
        // error as not handled here.
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                tvLoading.setText("Problème de chargement de la vidéo");
                return false;
            }
        });

        video.setVideoURI(Uri.parse(videoUrl));
        mediacontroller.setAnchorView(video);

    }

    public void showImage(final ImageView imageView, String imageUrl, final String dir, boolean local) {

        imageView.setVisibility(View.VISIBLE);

        // With local set, the image is read from the app's files directory under the name given in
        // dir; the listeners return false so Glide still sets the result on the view.
        if (local) {

            File imgFile = new File(getApplicationContext().getFilesDir().getPath(), dir);

            Glide.with(this)
                    .load(imgFile)
                    .addListener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            tvLoading.setText("Problème de chargement de la photo");
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            tvLoading.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(imageView);
        } else {
            // The signature makes Glide treat the same URL as a new cache entry whenever
            // cacheObjKey changes; a failed remote load leaves the loading text unchanged.
            Glide.with(this).load(imageUrl).signature(new ObjectKey(cacheObjKey)).addListener(new RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    tvLoading.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            }).into(imageView);
        }
    }

    public void playSound(String path) {

        // The sound is prepared in the background and starts once ready, and the completion
        // listener restarts playback to loop. A sound that can't be read shows an error message.
        mediaPlayer = new MediaPlayer();

        try {
            // setDataSource throws IOException for an unreadable path, caught below; prepareAsync
            // then prepares without blocking the main thread.
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    tvLoading.setText("Problème de chargement du son");
                    // Returning true marks the error handled, so MediaPlayer does not call the
                    // completion listener and the sound is not restarted.
                    return true;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.start(); // loop song
                }
            });
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            tvLoading.setText("Problème de chargement du son");
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class AsyncTaskResolveMedia extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... uri) {
            String type;

            try {
                URL url = new URL(uri[0]);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("HEAD");
                urlConnection.connect();
                if (urlConnection.getResponseCode() == 200) {
                    type = urlConnection.getContentType();
                    urlConnection.disconnect();
                } else {
                    urlConnection.disconnect();
                    return "";
                }
            } catch (IOException e) {
                return "";
            }
            if (type == null || type.startsWith("text/html")) {
                return "";
            }

            // Only a usable type is stored, with commit, which writes synchronously on this
            // background thread, under the key read back in onCreate.
            SharedPreferences prefs = getSharedPreferences("fr.belmevan.MEDIATYPE_CACHE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(cacheObjKey, type);
            editor.commit();

            return type;
        }

        @Override
        protected void onPostExecute(String type) {
            super.onPostExecute(type);
            if (isCancelled()) {
                return;
            }
            // An empty result shows nothing, so the loading text stays on screen; the null checks
            // guard the views before playing.
            if (!type.equals("")) {
                if (type.contains("video") || type.contains("mp4")) {
                    if (videoView != null) {
                        playVideo(videoView, path, questionId);
                    }
                } else if (type.contains("mp3")) {
                    playSound(path);
                } else {
                    if (imageView != null) {
                        showImage(imageView, path, questionId, false);
                    }
                }
            }
        }
    }

}
