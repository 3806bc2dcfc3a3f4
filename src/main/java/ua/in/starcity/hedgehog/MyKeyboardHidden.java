/*
 * Hides the soft keyboard for the given view's window when the input method is accepting text.
 * Constructing the object does all the work, and a missing InputMethodManager throws
 * AssertionError.
 */
package ua.in.starcity.hedgehog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class MyKeyboardHidden extends Activity {

    Context context;
    View view;

    public MyKeyboardHidden(Context ctx, View v) {
        context = ctx;
        view = v;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (imm.isAcceptingText()) { // если клавиатура открыта
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //скрываем клавиатуру
            }
        } else {throw new AssertionError();}
    }
}
