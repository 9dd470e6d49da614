/*
 * Plays the game through its screens, with each screen opened by the intent the app itself
 * started. State is set directly in MainApp's static fields, which AppTest resets before each
 * test. The tests cover saving and restoring a game, setting a game up, scoring answers and
 * twists, the end screen with its history edits, and loading a stored config. They rely on
 * MainApp.onActivityPaused, called when a test pauses a screen, to write the save.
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
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.belmevan.model.RoundResult;
import fr.belmevan.model.Twist;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowDialog;

public class GameTest extends AppTest {

    /**
     * A round as AnswerActivity records it. Its serialize() output in these tests is the answer,
     * the points and 0, joined by "//".
     */
    private static RoundResult round(String answer, int points) {
        RoundResult rr = new RoundResult();
        rr.setQuestionAnswer(answer);
        rr.setPoints(points);
        return rr;
    }

    private SharedPreferences savedGame() {
        return app.getSharedPreferences("fr.belmevan.PREFERENCE_GAME_DATA", Context.MODE_PRIVATE);
    }

    /**
     * Simulates a game left midway. Pausing a screen makes MainApp save the game. Memory is then
     * wiped and marked UNSTARTED, so only the saved copy can bring the game back.
     */
    private void playTwoRoundsAndLeave() {
        MainApp.gameState = "STARTED";
        MainApp.teamAPts = 5;
        MainApp.teamBPts = 3;
        MainApp.teamTurn = "B";
        MainApp.switch1 = 60;
        MainApp.teamARounds.add(round("REP1", 5));
        MainApp.teamBRounds.add(round("REP2", 3));
        Robolectric.buildActivity(ChooseQuestionActivity.class).setup().pause();
        MainApp.teamARounds.clear();
        MainApp.teamBRounds.clear();
        MainApp.gameState = "UNSTARTED";
    }

    /**
     * Opening the home screen is expected to offer a saved game in a dialog. The result is null
     * when no dialog was shown.
     */
    private AlertDialog homeDialog() {
        Robolectric.buildActivity(StartGameActivity.class).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void interruptedGameIsOfferedBackAndRestored() {
        playTwoRoundsAndLeave();
        // The positive button resumes, and it must restore every saved field before the hub is
        // built.
        homeDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        ChooseQuestionActivity hub = next(ChooseQuestionActivity.class);
        assertEquals("STARTED", MainApp.gameState);
        assertEquals(5, MainApp.teamAPts);
        assertEquals(3, MainApp.teamBPts);
        assertEquals("B", MainApp.teamTurn);
        assertEquals(60, MainApp.switch1);
        assertEquals("REP1//5//0", MainApp.teamARounds.get(0).serialize());
        assertEquals("REP2//3//0", MainApp.teamBRounds.get(0).serialize());
        // Team B is in turn, and the hub names it God.
        assertEquals(app.getString(R.string.team_turn, "God"), ((TextView) hub.findViewById(R.id.tvTeamTurn)).getText().toString());
        assertEquals("5", ((TextView) hub.findViewById(R.id.tvScoreA)).getText().toString());
    }

    @Test
    public void droppedOrFinishedGameIsNotOfferedBack() {
        playTwoRoundsAndLeave();
        // The negative button must both clear the save and move gameState off STARTED. Otherwise
        // the pause of GameRulesActivity below would write GAME_STATE back.
        MainApp.gameState = "STARTED";
        homeDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Robolectric.buildActivity(GameRulesActivity.class).setup().pause();
        assertNull(savedGame().getString("GAME_STATE", null));

        // EndGameActivity's pause saves the game as FINISHED. The home screen must still offer
        // nothing for a finished game.
        Robolectric.buildActivity(EndGameActivity.class).setup().pause();
        assertEquals("FINISHED", savedGame().getString("GAME_STATE", null));
        // Clears the dialogs shown earlier, so the null check below sees only what the new home
        // screen shows.
        ShadowDialog.reset();
        assertNull(homeDialog());
    }

    @Test
    public void gameIsSetUp() {
        GameDurationActivity duration = Robolectric.buildActivity(GameDurationActivity.class).setup().get();
        // Each duration button carries its target score in its tag. Tapping one also moves
        // gameState to CREATED.
        tagged(duration, "40").performClick();
        assertEquals(40, MainApp.gameDuration);
        assertEquals("CREATED", MainApp.gameState);

        GameInstructionsActivity instructions = next(GameInstructionsActivity.class);
        String text = ((TextView) instructions.findViewById(R.id.tvWinInstructions)).getText().toString();
        assertTrue(text, text.contains("40 points"));
        withText(instructions, R.string.lets_go).performClick();

        LaunchGameActivity launch = next(LaunchGameActivity.class);
        assertFalse(((TextView) launch.findViewById(R.id.tvTeamStart)).getText().toString().isEmpty());
        // The tag names the starting team. Choosing a team starts the game.
        tagged(launch, "B").performClick();
        assertEquals("B", MainApp.teamTurn);
        assertEquals("STARTED", MainApp.gameState);
        next(ChooseQuestionActivity.class);
    }

    /**
     * Opens AnswerActivity with the extras the scanner passes, then taps the button whose tag is
     * the points.
     */
    private void answer(String questionId, int points) {
        Intent intent = new Intent(app, AnswerActivity.class)
                .putExtra("questionId", questionId)
                .putExtra("mediaLink", "https://www.partyquiz.example/medias/" + questionId);
        AnswerActivity answer = Robolectric.buildActivity(AnswerActivity.class, intent).setup().get();
        tagged(answer, points + "").performClick();
    }

    @Test
    public void answerPointsMoveTheTurnThenATwistThenTheEnd() {
        MainApp.teamAPts = 20;
        MainApp.teamBPts = 5;
        answer("REP12", 2);
        assertEquals(22, MainApp.teamAPts);
        assertEquals("REP12//2//0", MainApp.teamARounds.get(0).serialize());
        assertEquals("B", MainApp.teamTurn);
        next(ChooseQuestionActivity.class);

        answer("REP13", 3);
        assertEquals(8, MainApp.teamBPts);
        assertEquals("A", MainApp.teamTurn);
        next(TwistQuestionActivity.class);

        answer("REP14", 1);
        next(EndGameActivity.class);
    }

    /**
     * Marks every twist except one as already shown, so TwistQuestionActivity can pick only that
     * one. It then taps the answer button and returns the twist.
     */
    private Twist showOnly(String name) {
        for (Twist twist : MainApp.twists) {
            twist.setAlreadyShowed(!twist.getName().equals(name));
        }
        TwistQuestionActivity question = Robolectric.buildActivity(TwistQuestionActivity.class).setup().get();
        Twist twist = MainApp.twists.get(question.twistIndex);
        assertEquals(name, twist.getName());
        assertEquals(twist.getText(), ((TextView) question.findViewById(R.id.title_switch)).getText().toString());
        withText(question, R.string.answer).performClick();
        return twist;
    }

    @Test
    public void closedTwistGivesTheResultsPoints() {
        showOnly("TWIST1");
        TwistAnswerActivity answer = next(TwistAnswerActivity.class);
        LinearLayout results = answer.findViewById(R.id.llTwistClosed);
        assertEquals(3, results.getChildCount());
        results.getChildAt(1).performClick();
        assertEquals(3, MainApp.teamBPts);
        assertEquals("TWIST1", MainApp.teamBRounds.get(0).getTwistId());
        assertEquals(60, MainApp.switch1);
        next(ChooseQuestionActivity.class);
    }

    @Test
    public void openTwistShowsItsTeamsPanel() {
        Twist twist = showOnly("TWIST3");
        TwistAnswerActivity answer = next(TwistAnswerActivity.class);
        // TWIST3 shows only the God panel. Tag G2 adds 2 points, and 21 + 2 = 23 reaches
        // gameDuration, so the end screen follows.
        assertEquals(View.VISIBLE, answer.findViewById(R.id.llTwistGod).getVisibility());
        assertEquals(View.GONE, answer.findViewById(R.id.llTwistFlash).getVisibility());
        MainApp.teamBPts = 21;
        tagged(answer, "G2").performClick();
        assertEquals(23, MainApp.teamBPts);
        assertTrue(twist.getAlreadyShowed());
        next(EndGameActivity.class);
    }

    @Test
    public void twistsAreAllShownAgainOnceAllWereShownAndTheScreenFreesItsSound() {
        for (Twist twist : MainApp.twists) {
            twist.setAlreadyShowed(true);
        }
        ActivityController<TwistQuestionActivity> question = Robolectric.buildActivity(TwistQuestionActivity.class).setup();
        for (Twist twist : MainApp.twists) {
            assertFalse(twist.getAlreadyShowed());
        }
        MediaPlayer sound = question.get().mediaPlayer;
        question.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }

    @Test
    public void endScreenShowsTheWinnerAndHistoryEditsRecalculate() {
        MainApp.teamARounds.add(round("REP1", 4));
        MainApp.teamBRounds.addAll(Arrays.asList(round("REP2", 6), round("REP3", 5)));
        MainApp.recalculateScores();
        EndGameActivity end = Robolectric.buildActivity(EndGameActivity.class).setup().get();
        assertEquals(View.VISIBLE, end.findViewById(R.id.ivGodWins).getVisibility());
        assertEquals(View.GONE, end.findViewById(R.id.ivFlashWins).getVisibility());
        end.findViewById(R.id.llGif).performClick();
        assertEquals(View.VISIBLE, end.findViewById(R.id.llShowScore).getVisibility());
        assertEquals("11", ((TextView) end.findViewById(R.id.pts_teamB)).getText().toString());
        end.findViewById(R.id.pts_teamB).performClick();

        GameHistoryActivity history = next(GameHistoryActivity.class);
        EditText points = firstRowPoints(history);
        points.setText("8");
        assertEquals(13, MainApp.teamBPts);
        assertEquals(8, (int) MainApp.teamBRounds.get(0).getPoints());
        points.setText("9");
        assertEquals(13, MainApp.teamBPts);
        // Scrolling hands the first row over to show the second.
        ListView list = history.findViewById(R.id.lvRoundResults);
        list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals("5", points.getText().toString());
        assertEquals(8, (int) MainApp.teamBRounds.get(0).getPoints());
        assertEquals(13, MainApp.teamBPts);

        // Lowering the target to 13 means B's 13 points have reached it. The history then opens
        // with its point fields disabled.
        MainApp.gameDuration = 13;
        end.findViewById(R.id.pts_teamB).performClick();
        assertFalse(firstRowPoints(next(GameHistoryActivity.class)).isEnabled());
    }

    /**
     * populateItems lays out the list's rows, so getChildAt(0) returns a row instead of null.
     */
    private static EditText firstRowPoints(GameHistoryActivity history) {
        ListView list = history.findViewById(R.id.lvRoundResults);
        shadowOf(list).populateItems();
        return list.getChildAt(0).findViewById(R.id.etPoints);
    }

    @Test
    public void newerConfigInStorageIsLoaded() throws Exception {
        Files.write(new File(MainApp.internalStorage, "gameconfig.json").toPath(), ("{\"version\":\"2030010100\",\"twists\":[{"
                + "\"name\":\"T9\",\"text\":\"x\",\"type\":\"openFlash\",\"showWarning\":true}]}").getBytes());
        MainApp.loadConfigFile();
        assertEquals("2030010100", MainApp.jsonVersion);
        assertEquals(1, MainApp.twists.size());
        assertEquals("openFlash", MainApp.twists.get(0).getType());
        assertTrue(MainApp.twists.get(0).getShowWarning());
    }
}
