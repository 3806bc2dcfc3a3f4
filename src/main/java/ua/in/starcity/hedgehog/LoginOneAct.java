/*
 * Runs a login screen that picks the user's e-mail, checks it with the server and opens the next
 * screen. onCreate starts an update check and a permission check, then EmailProfile either skips
 * ahead when a session e-mail is cached or collects phone accounts for a server lookup. If no
 * accounts are found, the user types an e-mail and confirms it with a code. Each request is built
 * on the shared myhp field, sent by a MyReqTask, and its JSON reply is routed through MyReturn by
 * the action name. MyReturn then fills the account list, stores the user's names, shows the code
 * field or moves to another activity.
 */
package ua.in.starcity.hedgehog;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginOneAct extends Activity {
    Context context = this;
    public ListView listview;
    /**
     * Sent as the "version" parameter of the updateapp request; the reply's updateapk value
     * decides whether the update screen opens.
     */
    int version = 1; // версия
    /**
     * Set to 1 to shorten the update-check interval in MyUpdateApp to 1000 ms.
     */
    int test = 0;
    /**
     * Keys run from 0 with no gaps, so a key equals the row position in listview, which
     * onItemClick relies on.
     */
    HashMap<Integer, String> emailuserprofilearr;
    EditText manualemailED;
    Button sendemailBTN, backspisokemailBTN, vvodemailBTN;
    MyCacheMemory mycache = new MyCacheMemory(this);
    /**
     * The request being built; every flow replaces it with a new instance, adds parameters, then
     * creates a MyReqTask that captures it.
     */
    MyHttpURLConnect myhp;
    EditText keycodeED;
    Button keycodeBTN;
    TextView vvediteemailTV;

    /**
     * Wires the views, starts the update check and either reads profiles or asks for permissions
     * first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginone);

        listview = findViewById(R.id.loginakkLW);
        vvediteemailTV=findViewById(R.id.vvediteemailTV);
        manualemailED = findViewById(R.id.manualemailED);
        sendemailBTN = findViewById(R.id.sendemailBTN);
        vvodemailBTN=findViewById(R.id.vvodemailBTN);
        backspisokemailBTN=findViewById(R.id.backspisokemailBTN);
        keycodeED = findViewById(R.id.keycodeED);
        keycodeBTN = findViewById(R.id.keycodeBTN);

        // The check runs entirely in the constructor, so the instance is not kept.
        new MyUpdateApp();

        // If any one of the five permissions is missing, all five are requested with code 1, and
        // reading profiles waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCOUNT_MANAGER) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.ACCOUNT_MANAGER}, 1);
        } else {
            EmailProfile();//читаем профили
        }

        // Switches from the account list to manual entry; the back button below undoes this.
        vvodemailBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listview.setVisibility(View.GONE);
                vvodemailBTN.setVisibility(View.GONE);
                backspisokemailBTN.setVisibility(View.VISIBLE);
                manualemail();
            }
        });
        // Hides the manual e-mail views but not keycodeED or keycodeBTN, so a shown code field
        // stays visible over the list.
        backspisokemailBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vvediteemailTV.setVisibility(View.GONE);
                manualemailED.setVisibility(View.GONE);
                sendemailBTN.setVisibility(View.GONE);
                backspisokemailBTN.setVisibility(View.GONE);
                listview.setVisibility(View.VISIBLE);
                vvodemailBTN.setVisibility(View.VISIBLE);
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            //prof выбранное значение в списке профилей
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                // Hides the keyboard, remembers the picked address as "emailpre" and asks the
                // server to log in with it; the reply is handled as case 1 of MyReturn.
                new MyKeyboardHidden(context, v);
                mycache.write("emailpre", emailuserprofilearr.get(position));////новый emailпрофиль
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "loginvhod");
                myhp.add("email", URLEncoder.encode(emailuserprofilearr.get(position)));
                new MyReqTask().execute("loginvhod");
            }
        });
    }

    // заносим сконтакти и профили в массив
    private void myListCreate() {
        // Builds one row per map entry, with its key shown as idlogin and its address as
        // namelogin. When the map is empty, no adapter is set and the list stays blank.
        ArrayList<HashMap<String, Object>> myrows = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < emailuserprofilearr.size(); i++) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            hm.put("idlogin", i);
            hm.put("namelogin", emailuserprofilearr.get(i));
            myrows.add(hm);
            // A new adapter over the growing row list is set on each pass, so after the last pass
            // the list shows every row.
            SimpleAdapter adapter = new SimpleAdapter(this, myrows, R.layout.listlogin,
                    new String[]{"idlogin", "namelogin"}, new int[]{R.id.idloginTV, R.id.nameloginTV});

            listview.setAdapter(adapter);
            listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
    }

    //полученые email контакта или профиля из телефона
    private void EmailProfile() {
        // A non-empty cached "email" means a session is already open, so the user goes straight to
        // VariantsAct.
        if (mycache.read("email").equals("")) { //если не открыта сессия с помощью SharedPreferences
            AccountManager acm = (AccountManager) getSystemService(ACCOUNT_SERVICE);
            Account[] accounts = acm.getAccountsByType("com.google");
            int aclength = accounts.length;
            if (aclength == 0) {//проверяем другой тип аккаунта для gmail
                // Falls back to this account type when no "com.google" accounts exist.
                accounts = acm.getAccountsByType("com.google.android.gm.legacyimap");
                aclength = accounts.length;
                if (aclength == 0) { //если нет профилей
                    // With no accounts the list switch button is hidden, so manual entry is the
                    // only path.
                    vvodemailBTN.setVisibility(View.GONE);
                    //убрали возможность выбрать список, теперь только ручной ввод
                    manualemail();//ручной ввод
                } else {//если нет google я берем другие аккаунты телефона
                    emailuserprofilearr(aclength, accounts);
                }
            } else {//берем аккаунт из google
                emailuserprofilearr(aclength, accounts);
            }
        } else {//если сессия уже открыта - значит автоматический переход
            //звпуск следуюшего окна
            Intent myintent = new Intent(getApplicationContext(), VariantsAct.class);
            startActivity(myintent);
            finish();
        }
    }

    //собираются все имена профилей, отсылается на сервер, выбирается нужное для входа
    private void emailuserprofilearr(int aclength, Account[] accounts) {
        // Replaces the map, so keys 0..aclength-1 follow the order of the accounts array.
        emailuserprofilearr = new HashMap<Integer, String>();
        for (int i = 0; i < aclength; i++) {
            emailuserprofilearr.put(i, accounts[i].name);
        }
        //заносим в глобальные переменные для отсылки на сервер всех найденных почтовых адресов
        myhp = new MyHttpURLConnect(context);
        myhp.add("action", "emailproverkabd");
        // EmailProfile only reaches this method when the cached "email" is empty, so this
        // parameter is sent empty on that path.
        myhp.add("email", URLEncoder.encode(mycache.read("email")));
        myhp.add("gamegohome", mycache.read("gamegohome"));
        // Each address gets its own numbered parameter, e.g. two accounts give email0 and email1;
        // the reply is handled as case 0 of MyReturn.
        for (int i = 0; i < emailuserprofilearr.size(); i++) {
            myhp.add("email" + i, URLEncoder.encode(emailuserprofilearr.get(i)));
        }
        new MyReqTask().execute("emailproverkabd");
    }

    /*если вручную ввели email или email не найден при разрешенном контакте*/
    private void manualemail() {
        // Shows the manual entry views and attaches the send and code listeners; calling it again
        // replaces both listeners.
        vvediteemailTV.setVisibility(View.VISIBLE);
        manualemailED.setVisibility(View.VISIBLE);
        sendemailBTN.setVisibility(View.VISIBLE);
        // Prefills the last address that passed validation.
        if(!mycache.read("manualemail").equals("")) manualemailED.setText(mycache.read("manualemail"));
        sendemailBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address must match the platform e-mail pattern; on a mismatch only a toast
                // is shown and no request is sent.
                boolean MyEmailbool = Patterns.EMAIL_ADDRESS.matcher(manualemailED.getText().toString()).matches();
                if (!MyEmailbool) {
                    Toast.makeText(LoginOneAct.this, "Введите корректный адрес электронной почты", Toast.LENGTH_LONG).show();
                } else {
                    // Only a valid address is cached, and the reply is handled as case 2 of
                    // MyReturn, which reveals the code field.
                    mycache.write("manualemail",manualemailED.getText().toString());
                    myhp = new MyHttpURLConnect(context);
                    myhp.add("action", "manualemail");
                    myhp.add("emailed", URLEncoder.encode(manualemailED.getText().toString()));
                    new MyReqTask().execute("manualemail");
                }
            }
        });
        // The code is sent as typed with no local check; case 3 of MyReturn reports a wrong code
        // or continues with the e-mail returned.
        keycodeBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "keycode");
                myhp.add("keycode", URLEncoder.encode(keycodeED.getText().toString()));
                new MyReqTask().execute("keycode");
            }
        });
    }

    //проверка разрешений
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the request made in onCreate.
        switch (requestCode) {
            case 1: {
                // The decision rests on grantResults[0], the READ_CONTACTS entry, since it is
                // first in the requested array; an empty result array also leads to finish.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    EmailProfile();//читаем профили
                } else {
                    Toast.makeText(this, "К сожалению для работы приложения необходимо предоставить доступ к Вашему профилю!", Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }
    }

    // функции возврата
    private void MyReturn(HashMap<String, String> hmret) {
        // Stays -1 for an unknown function name, which falls through to the default branch.
        int i = -1;
        final String jsonans = hmret.get("query");
        final String function = hmret.get("function");
        if (function != null && jsonans != null) {
            JSONObject resjson = null;
            try {
                resjson = new JSONObject(jsonans);
                // A result other than 1 only shows a toast; the reply is still handled below. A
                // missing "result" key throws and ends in the catch.
                if (resjson.getInt("result") != 1) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
                }
                switch (function) {//ждем переключателя
                    case "emailproverkabd":
                        i = 0;
                        break;
                    case "loginvhod":
                        i = 1;
                        break;
                    case "manualemail":
                        i = 2;
                        break;
                    case "keycode":
                        i = 3;
                        break;
                    case "updateapp":
                        i = 4;
                        break;
                    case "name_function":
                        i = 5;
                        break;
                }

                switch (i) {
                    case 0:
                        // The user's names are read only when num is positive. The list is built
                        // either way, since it comes from the local map, not from the reply.
                        if (resjson.getInt("num") > 0) {
                            JSONArray userarrjson1 = resjson.getJSONArray("retdata");
                            // The first element of retdata is itself a JSON string, so it is
                            // parsed a second time.
                            String userarrjsonstr = userarrjson1.getString(0);
                            JSONObject userjson = new JSONObject(userarrjsonstr);
                            mycache.write("nikname", userjson.getString("nikname"));
                            mycache.write("realname", userjson.getString("realname"));
                        }
                        myListCreate();
                        break;
                    case 1:
                        // There is no num check here; an empty or missing retdata throws
                        // JSONException, which is caught below and leaves this screen open.
                        JSONArray userarrjson1 = resjson.getJSONArray("retdata");
                        String userarrjsonstr = userarrjson1.getString(0);
                        JSONObject userjson = new JSONObject(userarrjsonstr);
                        mycache.write("nikname", userjson.getString("nikname"));
                        mycache.write("realname", userjson.getString("realname"));
                        Intent myintent = new Intent(getApplicationContext(), LoginTwoAct.class);
                        startActivity(myintent);
                        finish();
                        break;
                    case 2:
                        keycodeED.setVisibility(View.VISIBLE);
                        keycodeBTN.setVisibility(View.VISIBLE);
                        // Posting to the field's queue runs the keyboard toggle and focus request
                        // after this handler returns and the field has become visible.
                        keycodeED.post(new Runnable(){
                            public void run() {
                                InputMethodManager imm =
                                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                                imm.toggleSoftInputFromWindow(
                                        keycodeED.getApplicationWindowToken(),
                                        InputMethodManager.SHOW_IMPLICIT, 0);

                                keycodeED.requestFocus();
                            }
                        });
                        break;
                    case 3:
                        // The server returns "no" in email for a wrong code; otherwise email holds
                        // the confirmed address.
                        if (resjson.getString("email").equals("no")) {
                            Toast.makeText(getApplicationContext(), "Неверный проверочный код!", Toast.LENGTH_LONG).show();
                        } else {
                            vvediteemailTV.setVisibility(View.GONE);
                            manualemailED.setVisibility(View.GONE);
                            sendemailBTN.setVisibility(View.GONE);
                            keycodeED.setVisibility(View.GONE);
                            keycodeBTN.setVisibility(View.GONE);

                            // The confirmed address becomes the only profile at key 0, and the
                            // same emailproverkabd request is sent as for phone accounts, so the
                            // list is filled via case 0.
                            emailuserprofilearr = new HashMap<Integer, String>();
                            emailuserprofilearr.put(0, resjson.getString("email"));

                            myhp = new MyHttpURLConnect(context);
                            myhp.add("action", "emailproverkabd");
                            myhp.add("email", URLEncoder.encode(mycache.read("email")));
                            myhp.add("gamegohome", mycache.read("gamegohome"));
                            for (int j = 0; j < emailuserprofilearr.size(); j++) {
                                myhp.add("email" + j, URLEncoder.encode(emailuserprofilearr.get(j)));
                            }
                            new MyReqTask().execute("emailproverkabd");
                        }
                        break;
                    case 4:
                        // Only an updateapk of exactly 1 opens the update screen with the APK
                        // address and closes this one; any other value leaves login running.
                        if (resjson.getInt("updateapk") == 1) {
                            Intent myintent2 = new Intent(context, MyUpdateVersionAct.class);
                            myintent2.putExtra("urlapk", getResources().getText(R.string.urlapk));
                            startActivity(myintent2);
                            finish();
                        }
                        break;
                    case 5:
                        Toast.makeText(getApplicationContext(), "name_function=" + jsonans, Toast.LENGTH_LONG).show();
                        break;
                    // Shows the unknown function name and the raw reply.
                    default:Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorfunction1) +function+getResources().getText(R.string.errorfunction2)+jsonans, Toast.LENGTH_LONG).show();
                }//switch
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
            }
        }
    }//MyReturn

    //чтобы клавиатура скрывалась при нажатии за пределами EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A press anywhere on the screen clears focus from a text field and hides the keyboard.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                v.clearFocus();
                new MyKeyboardHidden(context, v);
            }
        }
        // The event is still dispatched, so the press also reaches the view under it.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Sends the captured request off the UI thread and returns the action name with the raw reply
     * text to MyReturn.
     */
    class MyReqTask extends AsyncTask<String, String, HashMap<String, String>> {
        // своя копия запроса: onCreate запускает updateapp и emailproverkabd один за другим
        MyHttpURLConnect myhp = LoginOneAct.this.myhp;

        @Override
        protected HashMap<String, String> doInBackground(String... params) {
            // "function" carries the action name passed to execute, which MyReturn uses to choose
            // the branch.
            HashMap<String, String> hmans = new HashMap<String, String>();
            hmans.put("function", params[0]);
            hmans.put("query", myhp.query());
            return hmans;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> result) {
            super.onPostExecute(result);

            // The progress dialog is stopped before the reply is handled, even if handling then
            // fails.
            myhp.MyDialogStop();
            MyReturn(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myhp.MyDialogStart();
        }
    }

    //обновление приложения
    class MyUpdateApp {
        /**
         * Both are milliseconds since the epoch.
         */
        Long timenow, timeupdatelast;
        /**
         * 1000*60*60*3 = 10,800,000 ms.
         */
        Integer timeupdateinterval = 1000 * 60 * 60 * 3;//интервал попыток обновления каждые 3 часа

        private MyUpdateApp() {
            // An empty cache value counts as 0, so the first launch always runs the check.
            if (mycache.read("timeupdatelast").equals("")) {
                timeupdatelast = 0l;
            } else {
                timeupdatelast = Long.valueOf(mycache.read("timeupdatelast"));
            }

            timenow = new Date().getTime();//текущее время

            if (test == 1) timeupdateinterval = 1000;//тестовый вариант для проверки обновления через 1 сек

            // For example, with a last attempt 4 hours ago the difference is 14,400,000 ms, which
            // exceeds 10,800,000, so a check runs; after 2 hours it does not.
            if ((timenow - timeupdatelast) > timeupdateinterval) {//нужно проверить обнов версию
                // The time is stored before the ping result is known, so a failed ping still waits
                // a full interval before the next try.
                mycache.write("timeupdatelast", String.valueOf(timenow));//время последней попытки
                //ping
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
                StrictMode.setThreadPolicy(policy);

                //ping в фоновом потоке, чтобы поиск адреса и соединение не держали экран
                new Thread(new Runnable() {
                    public void run() {
                        boolean methodPing = true;
                        // Below KitKat no ping is made and the network is assumed to be reachable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            methodPing = isHostAvailable();
                        }

                        // The request is built and executed on the UI thread because myhp is
                        // shared with the UI flows and AsyncTask must be started from the UI
                        // thread.
                        if (methodPing) runOnUiThread(new Runnable() {//есть сеть
                            public void run() {
                                myhp = new MyHttpURLConnect(context);
                                myhp.add("action", "updateapp");
                                myhp.add("version", String.valueOf(version));
                                new MyReqTask().execute("updateapp");
                            }
                        });
                    }
                }).start();
            }//попытка обновления
        }//конструктор

        /**
         * Resolves the host name and opens a TCP connection to port 80 with a 3000 ms timeout. Any
         * IOException, including a failed name lookup, gives false, and the socket is closed by
         * try-with-resources.
         */
        boolean isHostAvailable() {
            try (Socket socket = new Socket()) {
                InetAddress inetAddress = InetAddress.getByName("app-server.example");
                int port = 80;
                InetSocketAddress inetSocketAddress = new InetSocketAddress(inetAddress, port);

                socket.connect(inetSocketAddress, 3000);

                return true;
            } catch (IOException e) {
                return false;
            }

        }
    }//class

}//class
