/*
 * Start screen that checks at most once per interval whether a newer app version exists.
 * MyUpdateApp compares the current time with the cached "timeupdatelast", stores the new time and
 * probes the server socket on a worker thread. If the server answers, it posts an "updateapp"
 * request carrying the version code back on the UI thread. MyReqTask runs that request in the
 * background, and MyReturn opens MyUpdateVersionAct with the APK address when "result" is 1.
 */
package ua.in.starcity.hedgehog;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    Context context = this;
    MyCacheMemory mycache = new MyCacheMemory(context);
    MyHttpURLConnect myhp;

    //код версии приложения
    int version = 1, test = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //проверка версии и обновление
        new MyUpdateApp();

    }


    class MyUpdateApp {

        Long timeupdatelast, timenow;
        /**
         * 86400000 ms is one day, so 86400000/8 = 10800000 ms, which is three hours.
         */
        Integer timeupdateinterval = 86400000/8;//3 часа

        private MyUpdateApp() {

            // An empty value means no check time was ever stored, and 0 makes the first comparison
            // always exceed the interval.
            if(mycache.read("timeupdatelast").equals("")) {
                timeupdatelast = 0L;
            }else{
                timeupdatelast = Long.valueOf(mycache.read("timeupdatelast"));
            }
            timenow = new Date().getTime();

            if(test == 1) timeupdateinterval = 1000;
            //проверка раз в 3 часа (можно увеличить - по желанию)
            if(timenow - timeupdatelast > timeupdateinterval) {
                // The time is saved before the probe and request, so a failed attempt still waits
                // a full interval before the next try.
                mycache.write("timeupdatelast", String.valueOf(timenow));

                // Sets the main thread's policy to one that detects nothing, so network calls made
                // on it are not flagged.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
                StrictMode.setThreadPolicy(policy);

                //ping в фоновом потоке, чтобы поиск адреса и соединение не держали экран
                new Thread(new Runnable() {
                    public void run() {
                        boolean conn = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            conn = isHostAvailable();
                        }
                        // The request and AsyncTask are created on the UI thread because execute
                        // and the dialog calls must run there.
                        if(conn) runOnUiThread(new Runnable() {
                            public void run() {
                                myhp = new MyHttpURLConnect(context);
                                myhp.add("action","updateapp");
                                myhp.add("version", String.valueOf(version));
                                new MyReqTask().execute("updateapp");
                            }
                        });
                    }
                }).start();
            }
        }

        /**
         * Returns true only if a TCP connection to port 80 of the fixed host succeeds within 3000
         * ms. A failed name lookup or a timeout throws IOException and gives false, and
         * try-with-resources closes the socket either way.
         */
        boolean isHostAvailable() {
            try (Socket socket = new Socket()) {
                InetAddress inetAddress = InetAddress.getByName("quizserver.example");
                InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, 80);
                socket.connect(inetSocketAddress, 3000);
            } catch (IOException e) {
                return false;
            }
            return true;
        }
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

    /**
     * Parse errors are ignored silently here. "result" is read before the switch, so a reply
     * without it does nothing at all.
     */
    private void MyReturn(HashMap<String, String> hmret) {
        String jsonans = hmret.get("query");
        String function = hmret.get("function");
        if (function == null || jsonans == null) return;

        JSONObject resjson;
        try {
            resjson = new JSONObject(jsonans);
            int result = resjson.getInt("result");
            switch (function){
                case "updateapp":
                    // Only result 1 starts the update screen, passing the urlapk string resource
                    // as the "urlapk" extra; any other value does nothing.
                    if(result == 1) {
                        Intent updateapk = new Intent(context, MyUpdateVersionAct.class);
                        updateapk.putExtra("urlapk", getResources().getText(R.string.urlapk));
                        startActivity(updateapk);//вызов загрузки приложения
                    }
                    break;
                case "name_function1":
                    Toast.makeText(getApplicationContext(), "name_function1=" + jsonans, Toast.LENGTH_LONG).show();
                    break;
                case "name_function2":
                    Toast.makeText(getApplicationContext(), "name_function2=" + jsonans, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(context, getResources().getText(R.string.errorfunction1) + function + getResources().getText(R.string.errorfunction2)+ jsonans, Toast.LENGTH_LONG).show();
                    break;
            }
        } catch (JSONException ignored) {
        }
    }
}
