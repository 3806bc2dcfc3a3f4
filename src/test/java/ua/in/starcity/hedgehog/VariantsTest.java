/*
 * Robolectric tests of VariantsAct. They cover row progress and colours from results stored
 * through played, and the icons to TopAct and to logout. They also check that a finished variant
 * is closed, that a started one resets after five taps, and that hint dialogs stay hidden once
 * hidden.
 */
package ua.in.starcity.hedgehog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VariantsTest extends Phone {

    @Before
    public void player() {
        cache.write("email", PLAYER);
    }

    private int colour(View row, int id) {
        return ((ColorDrawable) row.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void rowsShowProgressInItsColour() {
        // A stored vpnum n shows n − 1 done: vpnum 2 on the three-question variant 1 gives 1/3,
        // vpnum 3 on variant 2 gives 2/2, and the untouched third gives 0/2.
        played(PLAYER, "1", 2, 700);
        played(PLAYER, "2", 3, 900);
        ListView list = variants();
        int[] colours = {R.color.variantgoread, R.color.variantendread, R.color.variantnoread};
        String[] done = {"1/3", "2/2", "0/2"};
        for (int i = 0; i < 3; i++) {
            View row = row(list, i);
            assertEquals(done[i], text(row, R.id.variantvpnumTV));
            assertEquals(app.getColor(colours[i]), colour(row, R.id.variantfonTV));
            assertEquals(app.getColor(colours[i]), colour(row, R.id.variantvpnumTV));
        }
        assertEquals("География", text(row(list, 0), R.id.variantnameTV));

        VariantsAct act = Robolectric.buildActivity(VariantsAct.class).setup().get();
        act.findViewById(R.id.topIV).performClick();
        follow(TopAct.class);
        act = Robolectric.buildActivity(VariantsAct.class).setup().get();
        act.findViewById(R.id.menuIV).performClick();
        // The menu icon clears the cached email and opens LoginOneAct.
        follow(LoginOneAct.class);
        assertEquals("", cache.read("email"));
    }

    @Test
    public void finishedVariantIsClosedAndTheFirstResetsOnTheFifthTap() {
        played(PLAYER, "1", 4, 700);
        played(PLAYER, "2", 3, 900);
        ListView list = variants();
        tap(list, 1);
        assertEquals(app.getString(R.string.variantend), toast());
        // Each of the first four taps on the started variant counts down from 4 to 1 in a toast;
        // the fifth resets it to 0/3.
        for (int left = 4; left > 0; left--) {
            tap(list, 0);
            assertEquals("Для сброса нажмите ещё " + left + " раза", toast());
        }
        tap(list, 0);
        follow(VariantsAct.class);
        View first = row(variants(), 0);
        assertEquals("0/3", text(first, R.id.variantvpnumTV));
        assertEquals(app.getColor(R.color.variantnoread), colour(first, R.id.variantfonTV));
    }

    private List<Dialog> hints() {
        // ShadowDialog keeps every dialog shown in the test, so these counts only grow; a hint is
        // a dialog holding mytextinfo.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.mytextinfo) != null).collect(Collectors.toList());
    }

    // the hint's hide button, on the last hint shown
    private void hide() {
        // The negative button hides the hint, and idling runs its click handling before the next
        // check.
        List<Dialog> shown = hints();
        ((AlertDialog) shown.get(shown.size() - 1)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hintShowsUntilHidden() {
        ListView list = variants();
        assertEquals(1, hints().size());
        hide();
        variants();
        // Still one after reopening the list means the hidden hint was not shown again.
        assertEquals(1, hints().size());

        tap(list, 0);
        follow(GameGoAct.class);
        assertEquals(2, hints().size());
        hide();
        tap(list, 0);
        follow(GameGoAct.class);
        // Still two after a second game means the game's hint, once hidden, stays hidden too.
        assertEquals(2, hints().size());
    }
}
