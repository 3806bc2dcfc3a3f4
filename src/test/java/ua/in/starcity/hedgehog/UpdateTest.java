/*
 * Robolectric tests with the server reporting version 2 against the app's 1. LoginOneAct and
 * MainActivity open MyUpdateVersionAct, which views the urlapk address, and the cached
 * timeupdatelast limits the offer to once in three hours.
 */
package ua.in.starcity.hedgehog;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

// The server has a newer version of the app than the phone.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends Phone {

    @Override
    int appversion() {
        return 2;
    }

    @Test
    public void startOffersTheNewApk() {
        Robolectric.buildActivity(LoginOneAct.class).setup();
        follow(MyUpdateVersionAct.class);
        // The intent after MyUpdateVersionAct is its ACTION_VIEW of the apk address.
        Intent view = nextIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.urlapk), view.getDataString());

        // Clearing the last offer time lets MainActivity offer again right after LoginOneAct did.
        cache.write("timeupdatelast", "");
        Robolectric.buildActivity(MainActivity.class).setup();
        follow(MyUpdateVersionAct.class);
        assertEquals(app.getString(R.string.urlapk), nextIntent().getDataString());
    }

    @Test
    public void updateIsAskedAtMostOnceInThreeHours() {
        grantAndAccount();
        long now = System.currentTimeMillis();
        // Two hours after the last offer, no update starts and the account list shows instead.
        cache.write("timeupdatelast", String.valueOf(now - 2 * 3600 * 1000));
        LoginOneAct act = Robolectric.buildActivity(LoginOneAct.class).setup().get();
        ListView list = rows(act, R.id.loginakkLW);
        assertEquals(1, list.getCount());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Three hours and a minute after the last offer, it comes again.
        cache.write("timeupdatelast", String.valueOf(now - 3 * 3600 * 1000 - 60000));
        Robolectric.buildActivity(LoginOneAct.class).setup();
        follow(MyUpdateVersionAct.class);
    }
}
