/*
 * Robolectric tests of TopAct and TopVariantAct, with four players scored on variant 1 and one of
 * them also on variant 2. They check each variant's places among contacts and among all, and the
 * per-variant top in both views. They also check the moves between screens, and that a player who
 * is also in her own contacts shows once.
 */
package ua.in.starcity.hedgehog;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TopTest extends Phone {

    // taras and olya are contacts of the phone, stranger is not
    @Before
    public void players() {
        cache.write("email", PLAYER);
        // The variant 1 scores, in order, are 900, 800, 700 for PLAYER, and 500.
        String[][] players = {{"taras@example.com", "Тарас", "900"}, {"stranger@example.com", "Чужой", "800"},
                {PLAYER, "Ёжик", "700"}, {"olya@example.com", "Оля", "500"}};
        for (String[] p : players) {
            ask("action", "loginadd", "email", p[0], "nikname", p[1], "realname", "");
            played(p[0], "1", 2, Integer.parseInt(p[2]));
        }
        // Only olya has a result on variant 2.
        played("olya@example.com", "2", 2, 300);
    }

    private ListView top() {
        return rows(Robolectric.buildActivity(TopAct.class).setup().get(), R.id.topLV);
    }

    @Test
    public void topTableOpensAVariantsTopAndReturnsToVariants() {
        ListView list = top();
        assertEquals("География", text(row(list, 0), R.id.nametopTV));
        tap(list, 0);
        Intent variant = follow(TopVariantAct.class).getIntent();
        assertEquals("1", variant.getStringExtra("variantid"));
        assertEquals("География", variant.getStringExtra("variantname"));

        TopAct act = Robolectric.buildActivity(TopAct.class).setup().get();
        ListView rows = rows(act, R.id.topLV);
        // Waiting for layout lets the list's top be compared with the icon's bottom, so the list
        // starts below the icon.
        waitFor(() -> !rows.isLayoutRequested());
        assertTrue(rows.getTop() >= act.findViewById(R.id.variantsIV).getBottom());
        act.findViewById(R.id.variantsIV).performClick();
        follow(VariantsAct.class);
    }

    @Test
    public void placesAmongContactsAndAmongAll() {
        ListView list = top();
        // Among contacts plus PLAYER, the 700 is second of 900, 700 and 500; among all four
        // players it is third.
        assertEquals("2/3", text(row(list, 0), R.id.numbertopfreindsTV));
        assertEquals("3/4", text(row(list, 0), R.id.numbertopallTV));
        // On variant 2 PLAYER has no result, shown as 0 of the one player; on the third variant
        // nobody has played.
        assertEquals("0/1", text(row(list, 1), R.id.numbertopfreindsTV));
        assertEquals("0/1", text(row(list, 1), R.id.numbertopallTV));
        assertEquals("0/0", text(row(list, 2), R.id.numbertopfreindsTV));
        assertEquals("0/0", text(row(list, 2), R.id.numbertopallTV));
    }

    private static String rowText(ListView list, int position) {
        return text(row(list, position), R.id.numberTV) + " " + text(row(list, position), R.id.niknameTV) + " " + text(row(list, position), R.id.timeTV);
    }

    @Test
    public void variantsTopByAllAndByContacts() {
        tap(top(), 0);
        ActivityController<TopVariantAct> controller = follow(TopVariantAct.class);
        TopVariantAct act = controller.get();
        ListView list = rows(act, R.id.topvariantlistLV);
        String[] all = {"1 Тарас 900", "2 Чужой 800", "3 Ёжик 700", "4 Оля 500"};
        for (int i = 0; i < all.length; i++) assertEquals(all[i], rowText(list, i));

        act.findViewById(R.id.freindsIV).performClick();
        // The contacts view keeps PLAYER's own row and shows each contact's display name in
        // brackets after the nickname.
        String[] contacts = {"1 Тарас (Тарас Коваль) 900", "2 Ёжик 700", "3 Оля (Оля Петренко) 500"};
        assertEquals(contacts.length, list.getAdapter().getCount());
        for (int i = 0; i < contacts.length; i++) assertEquals(contacts[i], rowText(list, i));

        act.findViewById(R.id.earthIV).performClick();
        assertEquals(4, list.getAdapter().getCount());

        // Back down and up, then a pause, are expected to return to TopAct.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        controller.pause();
        follow(TopAct.class);
    }

    // olya's own address is also one of her phone's contacts
    @Test
    public void ownAddressAmongContactsIsOneRow() {
        cache.write("email", "olya@example.com");
        tap(top(), 0);
        TopVariantAct act = follow(TopVariantAct.class).get();
        ListView list = rows(act, R.id.topvariantlistLV);
        act.findViewById(R.id.freindsIV).performClick();
        // Her address is both her own and a contact's, yet it gives one row, so the view holds
        // Тарас's row and hers only.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2 Оля (Оля Петренко) 500", rowText(list, 1));
    }
}
