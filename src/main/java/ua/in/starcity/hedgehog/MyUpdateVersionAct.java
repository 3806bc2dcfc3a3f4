/*
 * Hands the address in the urlapk extra to whatever handles ACTION_VIEW, then finishes at once
 * without a layout of its own.
 */
package ua.in.starcity.hedgehog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

// обновление: адрес нового apk отдается телефону для загрузки
public class MyUpdateVersionAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence urlapk = getIntent().getCharSequenceExtra("urlapk");
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(urlapk))));
        finish();
    }
}
