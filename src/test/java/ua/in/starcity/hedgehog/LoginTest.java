/*
 * Robolectric tests of the login screens. LoginOneAct lists the phone's Google account, takes a
 * typed address confirmed by a code, ends the app on a refused permission and sends a cached
 * player straight to VariantsAct. LoginTwoAct fills the profile from the server and checks the
 * nickname before saving. Server records are made through ask, and each screen change is checked
 * with follow.
 */
package ua.in.starcity.hedgehog;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Phone {

    @Test
    public void phoneAccountLogsIn() {
        grantAndAccount();
        // This profile on the server is what LoginTwoAct is expected to show once the account row
        // is tapped.
        ask("action", "loginadd", "email", PLAYER, "nikname", "Ёжик", "realname", "Петро");
        LoginOneAct one = Robolectric.buildActivity(LoginOneAct.class).setup().get();
        ListView list = rows(one, R.id.loginakkLW);
        assertEquals(PLAYER, text(row(list, 0), R.id.nameloginTV));
        // Tapping only once no dialog is showing makes sure the wait dialog has closed.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        tap(list, 0);
        LoginTwoAct two = follow(LoginTwoAct.class).get();
        assertEquals(PLAYER, ((TextView) two.findViewById(R.id.emailuserTV)).getText().toString());
        assertEquals("Ёжик", ((EditText) two.findViewById(R.id.niknameET)).getText().toString());
        assertEquals("Петро", ((EditText) two.findViewById(R.id.realnameET)).getText().toString());
    }

    @Test
    public void typedEmailLogsInWithTheMailedCode() {
        // some of the permissions are granted already: the app asks for the others, the phone grants them
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        LoginOneAct one = Robolectric.buildActivity(LoginOneAct.class).setup().get();
        // READ_CONTACTS is granted already, yet the request still has to include GET_ACCOUNTS.
        String[] asked = shadowOf(one).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.GET_ACCOUNTS));
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Removing the started permission dialog keeps a later follow from taking it for the app's
        // next screen.
        nextIntent(); // the phone's permission dialog
        one.onRequestPermissionsResult(1, asked, granted);
        EditText email = one.findViewById(R.id.manualemailED);
        // With no account on the phone the address field shows, and the button that would reveal
        // it is gone.
        assertEquals(View.VISIBLE, email.getVisibility());
        assertEquals(View.GONE, one.findViewById(R.id.vvodemailBTN).getVisibility());
        email.setText("new-at-example");
        one.findViewById(R.id.sendemailBTN).performClick();
        assertEquals("Введите корректный адрес электронной почты", toast());

        // The code is read from standard output, so output is captured while the address is sent.
        // It is put back in finally even if the wait times out.
        PrintStream out = System.out;
        ByteArrayOutputStream mail = new ByteArrayOutputStream();
        System.setOut(new PrintStream(mail, true));
        try {
            email.setText("new@example.com");
            one.findViewById(R.id.sendemailBTN).performClick();
            waitFor(() -> one.findViewById(R.id.keycodeED).getVisibility() == View.VISIBLE);
        } finally {
            System.setOut(out);
        }
        EditText code = one.findViewById(R.id.keycodeED);
        code.setText("1");
        one.findViewById(R.id.keycodeBTN).performClick();
        // A wrong code gets a toast and leaves the screen open for another try.
        assertEquals("Неверный проверочный код!", toast());

        // The number after the address in the captured text is the code.
        Matcher sent = Pattern.compile("keycode for new@example.com: (\\d+)").matcher(mail.toString());
        assertTrue(sent.find());
        code.setText(sent.group(1));
        one.findViewById(R.id.keycodeBTN).performClick();
        ListView list = rows(one, R.id.loginakkLW);
        assertEquals("new@example.com", text(row(list, 0), R.id.nameloginTV));
        tap(list, 0);
        follow(LoginTwoAct.class);
        // Tapping the new row caches the address as emailpre before LoginTwoAct opens.
        assertEquals("new@example.com", cache.read("emailpre"));
    }

    @Test
    public void refusedPermissionEndsTheApp() {
        LoginOneAct one = Robolectric.buildActivity(LoginOneAct.class).setup().get();
        // Request code 1 with the permission denied must show a toast and finish the activity.
        one.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("К сожалению для работы приложения необходимо предоставить доступ к Вашему профилю!", toast());
        assertTrue(one.isFinishing());
    }

    @Test
    public void returningPlayerGoesStraightToVariants() {
        grantAndAccount();
        cache.write("email", PLAYER);
        // A cached email skips login: LoginOneAct starts VariantsAct and finishes.
        LoginOneAct one = Robolectric.buildActivity(LoginOneAct.class).setup().get();
        follow(VariantsAct.class);
        assertTrue(one.isFinishing());
    }

    @Test
    public void profileTakesAFreeNicknameOfThreeToTwenty() {
        // Another address owns Тарас, so that nickname is refused once its length passes.
        ask("action", "loginadd", "email", "taras@example.com", "nikname", "Тарас", "realname", "");
        cache.write("emailpre", PLAYER);
        LoginTwoAct two = Robolectric.buildActivity(LoginTwoAct.class).setup().get();
        EditText nik = two.findViewById(R.id.niknameET);
        // Two letters are under the three-letter minimum.
        nik.setText("Ёж");
        two.findViewById(R.id.loginBT).performClick();
        assertEquals(app.getString(R.string.min3), toast());
        nik.setText("Тарас");
        two.findViewById(R.id.loginBT).performClick();
        assertEquals(app.getString(R.string.errornikname), toast());

        CheckBox hints = two.findViewById(R.id.myalertCB);
        // The hints box starts checked. Unchecking it stores 1 in alertno and podskazka2no, and
        // checking it again clears alertno to empty.
        assertTrue(hints.isChecked());
        hints.performClick();
        assertEquals("1", cache.read("alertno"));
        assertEquals("1", cache.read("podskazka2no"));
        hints.performClick();
        assertEquals("", cache.read("alertno"));

        nik.setText("Ёжик");
        two.findViewById(R.id.loginBT).performClick();
        follow(VariantsAct.class);
        assertEquals(PLAYER, cache.read("email"));
        // Saving stores the nickname on the server, which loginvhod then returns in its JSON.
        assertTrue(ask("action", "loginvhod", "email", PLAYER).contains("\"nikname\":\"Ёжик\""));
    }
}
