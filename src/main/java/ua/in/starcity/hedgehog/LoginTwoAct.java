/*
 * Second login step: shows the email cached under "emailpre" and prefills nickname and real name
 * from the cache. The button sends a "loginadd" request through MyHttpURLConnect, which MyReqTask
 * runs off the UI thread. MyReturn parses the JSON reply, and when "resultnikname" is 1 it copies
 * the email to the "email" key and opens VariantsAct. A checkbox sets the "alertno" and
 * "podskazka2no" hint flags together, and a Back press sets backpressed so that onPause reopens
 * LoginOneAct.
 */
package ua.in.starcity.hedgehog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTwoAct extends Activity {

    Context context = this;
    MyCacheMemory mycache = new MyCacheMemory(this);
    /**
     * MyReqTask reads this field instead of holding its own reference, so it must be set before
     * execute is called.
     */
    MyHttpURLConnect myhp;

    TextView emailuserTV;
    private EditText niknameET;
    private EditText realnameET;
    ConstraintLayout logintwoCL2;

    String email;
    private int backpressed;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logintwo);

        logintwoCL2 = findViewById(R.id.logintwoCL2);

        emailuserTV = findViewById(R.id.emailuserTV);
        Button loginBT = findViewById(R.id.loginBT);

        niknameET = findViewById(R.id.niknameET);
        realnameET = findViewById(R.id.realnameET);

        final CheckBox myalertCB = findViewById(R.id.myalertCB);

        // This runs before the listener is attached, so unchecking the box here does not fire
        // onCheckedChanged. Because read gives "" for a missing key, the box keeps its layout
        // state on first run.
        if(mycache.read("alertno").equals("1")){
            mycache.write("podskazka2no", "1");
            myalertCB.setChecked(false);
        }

        // The email stays under "emailpre" until the server accepts the nickname; only then does
        // MyReturn copy it to "email".
        email = mycache.read("emailpre");

        emailuserTV.setText(email);

        niknameET.setText(mycache.read("nikname"));
        realnameET.setText(mycache.read("realname"));

        myalertCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked means hints are shown, so both flags are cleared; unchecked stores "1",
                // the same value MyDialogScreenAct writes when a hint is hidden.
                if (isChecked){
                    mycache.write("alertno", "");
                    mycache.write("podskazka2no", "");
                }else{
                    mycache.write("alertno", "1");
                    mycache.write("podskazka2no", "1");
                }
            }
        });

        loginBT.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new MyKeyboardHidden(context, v);
                // length counts characters, so "abc" or a 20-character nickname is sent, while
                // "ab" or 21 characters shows the min3 toast and sends nothing. The real name has
                // no check.
                if(niknameET.length() >= 3 && niknameET.length() <= 20) {
                    myhp = new MyHttpURLConnect(context);
                    myhp.add("action","loginadd");
                    myhp.add("email", URLEncoder.encode(email));
                    myhp.add("nikname", URLEncoder.encode(niknameET.getText().toString()));
                    myhp.add("realname", URLEncoder.encode(realnameET.getText().toString()));
                    new MyReqTask().execute("loginadd");
                }else{
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.min3), Toast.LENGTH_LONG).show();
                }
            }
        });


    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backpressed = 1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a Back press returns to LoginOneAct; other pauses, such as leaving for VariantsAct,
        // leave the stack alone.
        if(backpressed == 1) {
            startActivity(new Intent(getApplicationContext(), LoginOneAct.class));
            finish();
        }
    }


    class MyReqTask extends AsyncTask<String, String, HashMap<String, String>> {
        @Override
        protected HashMap<String, String> doInBackground(String... params) {
            HashMap<String, String> hmans = new HashMap<String, String>();
            hmans.put("function",params[0]);
            hmans.put("query", myhp.query());
            return hmans;
        }
        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            super.onPostExecute(result);
            myhp.MyDialogStop();
            MyReturn(result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myhp.MyDialogStart();
        }
    }

    /**
     * A null function or reply returns silently. A "result" other than 1 only shows the error
     * toast and then falls through to the switch, so "resultnikname" is still read. A missing key
     * throws JSONException and shows the same toast.
     */
    private void MyReturn(HashMap<String, String> hmret) {

        String jsonans = hmret.get("query");
        String function = hmret.get("function");

        if (function == null || jsonans == null) return;

        JSONObject resjson;
        try {
            resjson = new JSONObject(jsonans);
            if (resjson.getInt("result") != 1) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
            }
            switch (function){
                case "loginadd":
                    // For example, {"result":1,"resultnikname":1} saves the email and opens
                    // VariantsAct, while "resultnikname":0 shows errornikname and keeps this
                    // screen open for another nickname.
                    int resultnikname = resjson.getInt("resultnikname");
                    if(resultnikname == 1){
                        mycache.write("email", mycache.read("emailpre"));
                        startActivity(new Intent(getApplicationContext(), VariantsAct.class));
                        finish();
                    }else{
                        Toast.makeText(getApplicationContext(), R.string.errornikname,Toast.LENGTH_LONG).show();
                    }

                    break;
                case "name_function3":

                    break;
                default:
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorfunction1) + function + getResources().getText(R.string.errorfunction2)+ jsonans, Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Tapping anywhere clears focus from a text field and hides the keyboard. The event still
        // goes to super, so the tapped view receives it.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                view.clearFocus();
                new MyKeyboardHidden(context, view);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
