package ua.in.starcity.hedgehog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: mvn -B test -Dtest=AppStart. The phone (Phone: the stand-in server and contacts) gets
// one Google account and the permissions that LoginOneAct asks for; LoginOneAct, the launcher,
// starts and the texts of its screen are printed once the server has answered.
@RunWith(RobolectricTestRunner.class)
public class AppStart extends Phone {

    @Test
    public void start() {
        grantAndAccount();
        LoginOneAct act = Robolectric.buildActivity(LoginOneAct.class).setup().get();
        ListView list = rows(act, R.id.loginakkLW);
        waitFor(() -> list.getChildCount() > 0);
        print(act.getWindow().getDecorView());
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
