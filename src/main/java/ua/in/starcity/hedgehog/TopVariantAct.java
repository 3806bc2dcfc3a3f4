package ua.in.starcity.hedgehog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopVariantAct extends Activity{

    ImageView freindsIV,earthIV,variantsIV;

    Context context = this;
    MyHttpURLConnect myhp;
    MyCacheMemory mycache=new MyCacheMemory(this);
    private ArrayList<String> emailarr,namearr;
    private String topusersarrstr;

    private ArrayList<String> topuserslistemail,topuserslistnikname,topusersfreindslistnikname;
    private ArrayList<Integer> topuserslisttime,topusersfreindslisttime;
    public ListView topvariantlistLV;

    //Перевод мс в строку чч:мм:сс.ммм
    private static String timeToString(double secsm) {double secsd=secsm/1000;
        int ms=(int)secsd;double millisec=secsd-ms;long secs = (long) secsd;long hour = secs / 3600;long min = (secs / 60) % 60;long sec = secs % 60;return String.format("%02d:%02d:%02d", hour, min, sec) + "." + ((int)(millisec * 1000) + "00").substring(0, 3);}
    private int backpressed=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topvariant);
        freindsIV=findViewById(R.id.freindsIV);
        earthIV=findViewById(R.id.earthIV);
        TextView topzaglavieTV=findViewById(R.id.topzaglavieTV);
        topvariantlistLV = findViewById(R.id.topvariantlistLV);
        variantsIV = findViewById(R.id.variantsIV);

        //Получаем название варианта из интента и записываем в заголовок
        topzaglavieTV.setText(getIntent().getStringExtra("variantname"));

        getNameEmailDetails(); //запускаем функцию побора имен и емайлов из телефонной книги

        //Запуск запроса к серверу
        myhp = new MyHttpURLConnect(context);
        myhp.add("action", "userslist");
        // The id comes from TopAct as a String extra.
        myhp.add("variantid",getIntent().getStringExtra("variantid"));
        new MyReqTask().execute("userslist");

        //Если нажали на IV ираблем вернуться на экран выбора варианта ответа
        variantsIV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Запуск запроса к серверу для списка вариантов
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "variantslist");
                myhp.add("email", URLEncoder.encode(mycache.read("email"))); //user.email
                new MyReqTask().execute("variantslist");
            }
        });

        // The full list is drawn first, so the earth button starts highlighted.
        earthIV.setImageResource(R.drawable.fonbtn);

        freindsIV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //переключение IV
                freindsIV.setImageResource(R.drawable.fonbtn);
                earthIV.setImageDrawable(null);

                topusersfreindslistnikname=new ArrayList<>();
                topusersfreindslisttime=new ArrayList<>();
                // The server order is kept, so the numbers in the friends view are places among
                // contacts only.
                for (int i=0;i<topuserslistemail.size();i++) {
                    if (emailarr.contains(topuserslistemail.get(i))) {
                        // namearr and emailarr are appended together in pairs, so the index of an
                        // email in emailarr gives its contact name. If an address repeats, the
                        // first match wins.
                        topusersfreindslistnikname.add(topuserslistnikname.get(i) + " (" + namearr.get(emailarr.indexOf(topuserslistemail.get(i)))+")");
                        topusersfreindslisttime.add(topuserslisttime.get(i));
                    }
                    // The user's own row is kept in the friends view without a contact name, so
                    // the user's place among contacts stays visible; it is there once, even when
                    // the user's own address is also a contact.
                    else if (mycache.read("email").equals(topuserslistemail.get(i))) {
                        topusersfreindslistnikname.add(topuserslistnikname.get(i));
                        topusersfreindslisttime.add(topuserslisttime.get(i));
                    }
                }
                myListCreate(topusersfreindslistnikname,topusersfreindslisttime);
            }
        });

        //Если нажали на IV Земля показать статистику для всех
        earthIV.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //переключение IV
                freindsIV.setImageDrawable(null);
                earthIV.setImageResource(R.drawable.fonbtn);

                myListCreate(topuserslistnikname,topuserslisttime);
            }
        });

    }

    private void mystart() {
        topuserslistemail=new ArrayList<>();
        topuserslistnikname=new ArrayList<>();
        topuserslisttime=new ArrayList<>();
        // "0" means no users. All three lists stay empty, and the table is drawn with no rows.
        if (!topusersarrstr.equals("0")) {
            //Если принес не пустые данные
            try {
                //Извлекаем массив всех юзеров
                JSONArray topusersarrjson=new JSONArray(topusersarrstr);
                //Сохраняем в виде памяти все массивы по юзерам
                for (int i=0;i<topusersarrjson.length();i++) {
                    String topusersarrjsonstr = topusersarrjson.getString(i);
                    JSONObject topusersjson = new JSONObject(topusersarrjsonstr);
                    //Заполняем массив по одному юзеру
                    topuserslistemail.add(topusersjson.getString("email"));
                    topuserslistnikname.add(topusersjson.getString("nikname"));
                    // email, nikname and score are added together, so index i in each list refers
                    // to the same user.
                    topuserslisttime.add(topusersjson.getInt("score"));
                }
            } catch(JSONException e){
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
            }
        }

        myListCreate(topuserslistnikname,topuserslisttime);

    }

    public void getNameEmailDetails() {
        // Both lists are recreated on each call, so calling this again does not pile up
        // duplicates.
        namearr=new ArrayList<>();
        emailarr=new ArrayList<>();
        ContentResolver cr = this.getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if(cur != null) {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String name = "";
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    Cursor cur1 = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID+" = ?", new String[] {id}, null);
                    if(cur1 != null) {
                        while (cur1.moveToNext()) {
                            // This is the display name of the contact that owns the address, and
                            // it is stored next to that email.
                            name = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                            String email = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                            if (email != null) {
                                namearr.add(name);
                                emailarr.add(email);
                            }
                        }
                    } else {
                        // A null email cursor ends the screen with an error instead of skipping
                        // the contact.
                        throw new AssertionError();
                    }
                    cur1.close();
                }
            }
            cur.close();
        } else {
            throw new AssertionError();
        }
    }

    //Заполняем вновь данные и перерисовываем таблицу рейтингов
    private void myListCreate(ArrayList<String> nikname,ArrayList<Integer> time) {
        // создаем коллекцию для хранения наших строк, 1 строка это 1 запись
        ArrayList<HashMap<String,Object>> myrows = new ArrayList<HashMap<String,Object>>();

        // если список не пустой,
        // то заполняем нашу коллекцию данными, каждый HashMap это набор значений для 1 строки
        if (nikname.size()>0) {
            for (int i=0;i<nikname.size();i++) {
                HashMap<String, Object> hm = new HashMap<String, Object>();
                // The number is the 1-based position in the list passed in, not a global rank.
                // nikname and time must be the same length.
                hm.put("number",i+1);
                hm.put("nikname", nikname.get(i));
                hm.put("score", time.get(i));
                myrows.add(hm);
            }
        }

        // массив всех ключей под которыми можно не хранить данные, а хранить установленные в стиле ар.
        String [] from = {"number","nikname","score"};

        // массив ID View-компонентов, для которых устанавливаются данные
        int [] to = { R.id.numberTV,R.id.niknameTV,R.id.timeTV}; //R, в котором ид всех TV из ключей массива from

        // создаем адаптер
        TopAct.MySimpleAdapter sAdapter = new TopAct.MySimpleAdapter(this, myrows, R.layout.listtopvariant,
                from, to);

        // определяем список и присваиваем ему адаптер
        topvariantlistLV.setAdapter(sAdapter);
        topvariantlistLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    }

    //Устанавливаем событие на нажатие кнопки назад
    @Override
    public void onBackPressed() {
        // Задаем переменной признак, что мы куда то убежали
        super.onBackPressed();
        // onPause is delivered after this returns, so the flag is set before it is checked.
        backpressed=1;
    }

    //Активити уходит с первого плана
    @Override
    protected void onPause() {
        super.onPause();
        if (backpressed==1) {
            //После нажатия назад возвращаемся на экран TopAct.class
            Intent intent = new Intent(getApplicationContext(), TopAct.class);
            startActivity(intent);
            finish();
        }

    }

    //В зависимости от результатов обработки с сервер выполняем разные функции
    private void MyReturn(HashMap<String,String> hmret) {
        String function=hmret.get("function");
        String jsonans=hmret.get("query");
        // Both sides are evaluated, so the null checks do not depend on short-circuiting.
        if (function!=null & jsonans!=null) {
            try {
                JSONObject resjson = new JSONObject(jsonans);
                // A non-1 result only warns. The switch still processes the response.
                if (resjson.getInt("result")!=1) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
                }
                switch (function) {
                    case "userslist":
                        // заносим полученный результат в данные приложения
                        if (!resjson.getString("rettopusersdata").equals("0")) {
                            topusersarrstr=String.valueOf(resjson.getJSONArray("rettopusersdata")); //список юзеров с результатами
                        }
                        else{
                            topusersarrstr="0";
                        }

                        //вызываем функцию продолжения с новыи данными
                        mystart();
                        break;

                    case "variantslist":
                        // Запускаем программу с новыми значениями данных для вариантов ответов
                        Intent intent = new Intent(getApplicationContext(), VariantsAct.class);
                        if (!resjson.getString("retvariantsdata").equals("0")) {
                            String variantsarrstr=String.valueOf(resjson.getJSONArray("retvariantsdata")); //список вариантов ответа
                            intent.putExtra("variantsarrstr", variantsarrstr);
                        }
                        else {
                            intent.putExtra("variantsarrstr", "0");
                        }
                        if (!resjson.getString("retvariantreaddata").equals("0")) {
                            String variantreadarrstr=String.valueOf(resjson.getJSONArray("retvariantreaddata")); //список вариантов ответа с формулировками
                            intent.putExtra("variantreadarrstr",variantreadarrstr);
                        }
                        else {
                            intent.putExtra("variantreadarrstr", "0");
                        }
                        startActivity(intent);
                        finish();
                        break;

                    case "name_function":
                        Toast.makeText(getApplicationContext(), "name_function="+jsonans, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorfunction1) + function + getResources().getText(R.string.errorfunction2) + jsonans, Toast.LENGTH_LONG).show();
                }
            } catch(JSONException e){
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
            }
        }
    }

    //Класс для выполнения задачи
    class MyReqTask extends AsyncTask<String, String, HashMap<String,String>> {

        //Передаем в doInBackground через params[0] функцию которая идет в запрос, она же затем обратно возвратиться вместе с посчитанным ответом с сервера
        @Override
        protected HashMap<String,String> doInBackground(String... params) {
            HashMap<String,String> hmans=new HashMap<String,String>();
            hmans.put("function",params[0]);
            // This uses whichever myhp is assigned when the background thread runs.
            hmans.put("query",myhp.query());
            return hmans;
        }

        //Result это то что вернулось из функции doInBackground
        // и теперь обрабатываем  завершения задачи
        @Override
        protected void onPostExecute(HashMap<String,String> result) {
            super.onPostExecute(result);
            //Отключаем диалог
            myhp.MyDialogStop();
            //Возвращаемся по входящим кодам в точку откуда вызвали
            MyReturn(result);
        }

        //Выполнение перед задачей. Запускаем диалог и передаем параметры
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myhp.MyDialogStart();
        }
    }


}
