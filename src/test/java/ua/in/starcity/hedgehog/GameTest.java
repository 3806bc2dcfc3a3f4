/*
 * Robolectric tests of GameGoAct: a variant is opened from VariantsAct's list, a touch on the
 * field's centre starts the question, and a finger held on an answer steers the hedgehog there.
 * They check the falling score, the halving on a wrong answer, the move to the next question, the
 * top table at the end, and resuming after leaving. The helpers read the screen through the field
 * view, and read the score only after idling the main looper.
 */
package ua.in.starcity.hedgehog;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest extends Phone {

    @Before
    public void player() {
        // Before each test the player is cached as logged in and registered on the server, which
        // VariantsAct and the top table rely on.
        cache.write("email", PLAYER);
        ask("action", "loginadd", "email", PLAYER, "nikname", "Ёжик", "realname", "");
    }

    // VariantsAct's list, a tap on a row, and the question that it opens
    private ActivityController<GameGoAct> play(int row) {
        tap(variants(), row);
        ActivityController<GameGoAct> game = follow(GameGoAct.class);
        // More than ten children means the question's ten text copies and at least one other view,
        // such as the hedgehog, are on the field.
        waitFor(() -> field(game.get()).getChildCount() > 10);
        return game;
    }

    private static ViewGroup field(GameGoAct game) {
        return game.findViewById(R.id.gamegoCL2);
    }

    // the bitmap that the hedgehog's ImageView shows
    private static Bitmap hedgehog(GameGoAct game) {
        for (int i = 0; i < field(game).getChildCount(); i++) {
            View v = field(game).getChildAt(i);
            // The first ImageView other than variantsIV counts as the hedgehog.
            if (v instanceof ImageView && v.getId() != R.id.variantsIV) return ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
        }
        throw new AssertionError("no hedgehog");
    }

    // the score box, after the next tick of the score timer
    private static int score(GameGoAct game) {
        // The real sleep lets the score timer fire, and idling the main looper runs what it posted
        // before the text is read.
        sleep(150);
        shadowOf(game.getMainLooper()).idle();
        return Integer.parseInt(((TextView) game.findViewById(R.id.scoreTV)).getText().toString());
    }

    private static void touch(GameGoAct game, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        field(game).dispatchTouchEvent(e);
    }

    // the first touch, on the hedgehog itself, opens the question
    private static void open(GameGoAct game) {
        ViewGroup f = field(game);
        touch(game, MotionEvent.ACTION_DOWN, f.getWidth() / 2f, f.getHeight() / 2f);
        touch(game, MotionEvent.ACTION_UP, f.getWidth() / 2f, f.getHeight() / 2f);
        // The score starts at 1000, so any lower value shows that the question has started.
        waitFor(() -> score(game) < 1000);
    }

    // holds a finger on an answer until the hedgehog has reached it
    private void steer(GameGoAct game, String answer) {
        TextView target = texts(field(game), answer).get(0);
        float x = target.getX() + target.getLayoutParams().width / 2f, y = target.getY() + target.getLayoutParams().height / 2f;
        touch(game, MotionEvent.ACTION_DOWN, x, y);
        // The finger stays down until a second copy of the answer appears, as after a wrong
        // answer, or until the app starts the next screen.
        waitFor(() -> texts(field(game), answer).size() > 1 || shadowOf(app).peekNextStartedActivity() != null);
        touch(game, MotionEvent.ACTION_UP, x, y);
    }

    private int colour(int shape) {
        return ((GradientDrawable) app.getDrawable(shape)).getColor().getDefaultColor();
    }

    @Test
    public void playingAVariantToItsEnd() {
        GameGoAct game = play(1).get();
        assertEquals("Чем питается ёж?", game.getIntent().getStringExtra("vopros"));
        assertEquals(10, texts(field(game), "Чем питается ёж?").size());
        assertEquals(1000, score(game));
        assertFalse(hedgehog(game).isRecycled());
        open(game);
        // Opening leaves one copy of the question text out of the ten.
        assertEquals(1, texts(field(game), "Чем питается ёж?").size());

        steer(game, "Травой");
        int halved = score(game);
        // A wrong answer halves the score, from at most 1000 to at most 500; the lower bound of
        // 400 allows for the time spent steering.
        assertTrue(halved <= 500 && halved > 400);
        TextView red = texts(field(game), "Травой").get(1);
        assertEquals(colour(R.drawable.mytextotvetred), ((GradientDrawable) red.getBackground()).getColor().getDefaultColor());

        steer(game, "Насекомыми");
        GameGoAct second = follow(GameGoAct.class).get();
        assertEquals("Сколько лап у паука?", second.getIntent().getStringExtra("vopros"));
        int first = Integer.parseInt(second.getIntent().getStringExtra("score"));
        // The next question starts from the score carried in its score extra, which is no more
        // than the score after the halving.
        assertTrue(first <= halved && first > 400);
        waitFor(() -> field(second).getChildCount() > 10);
        open(second);
        steer(second, "Восемь");

        TopVariantAct top = follow(TopVariantAct.class).get();
        assertEquals("2", top.getIntent().getStringExtra("variantid"));
        ListView players = rows(top, R.id.topvariantlistLV);
        assertEquals("Ёжик", text(row(players, 0), R.id.niknameTV));
        // A total above first + 900 means the second question's score, answered straight after
        // opening, was added to the first.
        assertTrue(Integer.parseInt(text(row(players, 0), R.id.timeTV)) > first + 900);

        assertEquals("2/2", text(row(variants(), 1), R.id.variantvpnumTV));
    }

    @Test
    public void leavingAndComingBack() {
        ActivityController<GameGoAct> game = play(0);
        game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        follow(VariantsAct.class);

        game = play(0);
        open(game.get());
        game.pause();
        // scoremax holds the score at the pause, and two reads a tick apart match, so the score is
        // frozen while paused.
        int left = Integer.parseInt(cache.read("scoremax"));
        assertEquals(score(game.get()), score(game.get()));
        // Moving the cached time back 20 s makes the game count 20 s away, which the test expects
        // to cost 200 to 300 points.
        cache.write("time", String.valueOf(Long.parseLong(cache.read("time")) - 20000));
        ReturnGameAct back = follow(ReturnGameAct.class).get();
        back.findViewById(R.id.nextgameBT).performClick();
        GameGoAct again = follow(GameGoAct.class).get();
        assertEquals("Столица Украины?", again.getIntent().getStringExtra("vopros"));
        waitFor(() -> field(again).getChildCount() > 0 && texts(field(again), "Столица Украины?").size() == 1);
        int now = score(again);
        assertTrue(now <= left - 200 && now > left - 300);
    }

    @Test
    public void scoreHalvesPerWrongAnswerAndNeverFallsBelowOne() {
        GameGoAct game = play(0).get();
        open(game);
        steer(game, "Львов");
        int one = score(game);
        assertTrue(one <= 500 && one > 400);
        steer(game, "Одесса");
        int two = score(game);
        assertTrue(two <= one / 2 && two > 150);
        steer(game, "Харьков");
        // The third wrong answer in this variant leaves the score at 1, and 300 ms more does not
        // lower it.
        assertEquals(1, score(game));
        sleep(300);
        assertEquals(1, score(game));
    }
}
