/*
 * Base class of the Robolectric tests. Before each test it starts GameServerStub for the version
 * from appversion and registers ContactsStub as the contacts provider, and after each test it
 * stops the server. Its helpers wait by polling, check and open the next started screen, read
 * toasts, and send protocol requests through the app's own MyHttpURLConnect. Others find rows and
 * texts in the views.
 */
package ua.in.starcity.hedgehog;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ContactsStub;
import stubs.GameServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The phone of the job tests: Robolectric, the stand-in server on port 80 and the contacts stand-in.
public abstract class Phone {

    /**
     * The same address becomes the phone's Google account in grantAndAccount.
     */
    static final String PLAYER = "player@gmail.com";
    GameServerStub server;
    Application app;
    MyCacheMemory cache;

    /**
     * Subclasses override this to have the server report another version; UpdateTest returns 2.
     */
    int appversion() {
        return 1;
    }

    @Before
    public void phoneOn() throws Exception {
        server = GameServerStub.start(appversion());
        app = RuntimeEnvironment.getApplication();
        cache = new MyCacheMemory(app);
        Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
    }

    @After
    public void phoneOff() {
        // Stopping after every test lets the next test start its server afresh.
        server.stop();
    }

    void grantAndAccount() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCOUNT_MANAGER);
        shadowOf(AccountManager.get(app)).addAccount(new Account(PLAYER, "com.google"));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier done) {
        // Each round sleeps 4 ms of real time, for background requests, and idles the main looper
        // 4 ms, for posted work. 1500 rounds give about 6 s before the final check fails with
        // "timed out".
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            sleep(4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    // the next screen that the app starts, opened as the phone would open it
    <T extends Activity> ActivityController<T> follow(Class<T> screen) {
        Intent next = nextIntent();
        // getNextStartedActivity removes the intent it returns, so each started screen is followed
        // once, in order.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Building from the app's own intent passes its extras on to the screen.
        return Robolectric.buildActivity(screen, next).setup();
    }

    Intent nextIntent() {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    String toast() {
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        // Resetting keeps the next toast call from returning the same text again.
        ShadowToast.reset();
        return text;
    }

    // a request of the server's own protocol, through the app's client
    String ask(String... fields) {
        MyHttpURLConnect hp = new MyHttpURLConnect(app);
        // Fields come in name, value pairs. Only the values are URL-encoded here, since add
        // appends them as given.
        for (int i = 0; i < fields.length; i += 2) hp.add(fields[i], URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        return hp.query();
    }

    void played(String email, String variantid, int vpnum, int score) {
        ask("action", "otvetend", "email", email, "variantid", variantid, "vpnum", String.valueOf(vpnum), "score", String.valueOf(score));
    }

    // VariantsAct's list, once the server has answered
    static ListView variants() {
        return rows(Robolectric.buildActivity(VariantsAct.class).setup().get(), R.id.variantsLV);
    }

    static ListView rows(Activity act, int id) {
        ListView lv = act.findViewById(id);
        // The adapter must have at least one row, so an empty list ends in "timed out".
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        return lv;
    }

    static View row(ListView lv, int position) {
        // A null convert view makes the adapter build a fresh row, not the one on screen.
        return lv.getAdapter().getView(position, null, lv);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void tap(ListView lv, int position) {
        lv.performItemClick(row(lv, position), position, lv.getAdapter().getItemId(position));
    }

    /**
     * A depth-first walk collects every TextView whose whole text equals the given one, in tree
     * order.
     */
    static List<TextView> texts(View v, String text) {
        List<TextView> found = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) found.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(texts(((ViewGroup) v).getChildAt(i), text));
        }
        return found;
    }
}
