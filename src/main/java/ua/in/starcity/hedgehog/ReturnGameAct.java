/*
 * Screen for returning to an unfinished quiz question. The button sends "variantread" with the
 * cached email and "variantid", and MyReqTask runs the request in the background. MyReturn caches
 * "vpnum", sets "returngame", and copies the returned question, answers, score and count into an
 * Intent for GameGoAct. Until that reply is handled, onPause reopens this same screen with a
 * warning toast.
 */
package ua.in.starcity.hedgehog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReturnGameAct extends Activity {
    
    Context context = this;
    Button nextgameBT;
    MyCacheMemory mycache = new MyCacheMemory(this);
    MyHttpURLConnect myhp;
    /**
     * Stays 0 until a "variantread" reply is handled; onPause uses it to tell leaving for
     * GameGoAct apart from any other pause.
     */
    private int nextvp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.returngame);

        nextgameBT = findViewById(R.id.nextgameBT);

        nextgameBT.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myhp = new MyHttpURLConnect(context);
                myhp.add("action","variantread");
                // The email is URL-encoded, while variantid is sent exactly as cached.
                myhp.add("email",URLEncoder.encode(mycache.read("email")));
                myhp.add("variantid", mycache.read("variantid"));
                new MyReqTask().execute("variantread");
            }
        });
    }

    class MyReqTask extends AsyncTask<String, String, HashMap<String, String>> {
        @Override
        protected HashMap<String, String> doInBackground(String... params) {
            HashMap<String, String> hmans = new HashMap<>();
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

    private void MyReturn(HashMap<String, String> hmret) {

        String jsonans = hmret.get("query");
        String function = hmret.get("function");

        if (function == null || jsonans == null) return;

        JSONObject resjson;
        try {
            resjson = new JSONObject(jsonans);
            // A non-1 result only shows a toast; the switch still runs and reads the ret* keys,
            // and any missing key goes to the catch.
            if (resjson.getInt("result") != 1) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
            }
            switch (function){
                case "variantread":  //Тут лезем в игру второй раз

                    // This is set before any field is read, so even if a getString below throws,
                    // the next pause no longer reopens this screen.
                    nextvp = 1;

                    mycache.write("vpnum", resjson.getString("retvpnum"));

                    mycache.write("returngame", "1");
                    Intent backgame = new Intent(getApplicationContext(), GameGoAct.class);
                    // Each extra is copied as a string under a shorter name: "retscore" becomes
                    // "score", and "retotvet1" to "retotvet4" become "otvet1" to "otvet4".
                    backgame.putExtra("score", resjson.getString("retscore"));
                    backgame.putExtra("vopros", resjson.getString("retvopros"));
                    backgame.putExtra("otvet1", resjson.getString("retotvet1"));
                    backgame.putExtra("otvet2", resjson.getString("retotvet2"));
                    backgame.putExtra("otvet3", resjson.getString("retotvet3"));
                    backgame.putExtra("otvet4", resjson.getString("retotvet4"));
                    backgame.putExtra("vpnumall", resjson.getString("retvpnumall"));

                    startActivity(backgame);
                    finish();

                    break;
                case "name_function2":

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
    protected void onPause() {
        super.onPause();
        //Если не вернулся к вопросу - экран возврата открывается заново
        if(nextvp == 0) {
            Toast.makeText(getApplicationContext(), "Ответьте на вопрос!\nТаймер работает!!!", Toast.LENGTH_LONG).show();
            startActivity(new Intent(getApplicationContext(), ReturnGameAct.class));
            finish();
        }
    }

}
