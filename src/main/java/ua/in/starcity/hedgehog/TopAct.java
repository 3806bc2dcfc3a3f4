package ua.in.starcity.hedgehog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopAct extends Activity {
    private int backpressed;
    Context context = this;
    public ListView toplistLV;
    MyHttpURLConnect myhp;
    MyCacheMemory mycache = new MyCacheMemory(this);
    private ArrayList<String> emailarr;
    private String topvariantarrstr,topotherstr;
    private ArrayList<Integer> topvariantlistid;
    private ArrayList <String>topvariantlistname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.top);

        toplistLV = findViewById(R.id.topLV);

        final ImageView variantsIV = findViewById(R.id.variantsIV);

        //Защита от повторного запуска диалога прочтения сообщения с предупреждением
        String alertno=mycache.read("alertno");
        // This skips the warning dialog once the cache holds "1" under alertno.
        if (!alertno.equals("1")) {
            AlertDialog dialog = MyDialogScreenAct.getDialog(this, 3);
            dialog.show();
        }

        emailarr=new ArrayList<>();
        // This runs synchronously before the request starts, so emailarr is already filled when
        // the response reaches mystart.
        getNameEmailDetails(); //запускаем функцию побора емайлов из телефонной книги

        //Запуск запроса к серверу для таблицы рейтингов
        myhp = new MyHttpURLConnect(context);
        myhp.add("action", "top");
        // The one-argument encode uses the platform default charset.
        myhp.add("email", URLEncoder.encode(mycache.read("email"))); //user.email

        new MyReqTask().execute("top");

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

    }

    private void mystart() {
        // Заполняем список данными для таблицы ТОП
        topvariantlistid=new ArrayList<>();
        topvariantlistname=new ArrayList<>();
        // "0" is the server's marker for no variants. In that case both lists stay empty and the
        // table shows no rows.
        if (!topvariantarrstr.equals("0")) {
            //Если принес не пустые данные
            try {
                //Извлекаем массив всех вариантов
                JSONArray variantsarrjson=new JSONArray(topvariantarrstr);
                for (int i=0;i<variantsarrjson.length();i++) {
                    String variantsarrjsonstr = variantsarrjson.getString(i);
                    JSONObject variantjson = new JSONObject(variantsarrjsonstr);
                    //Заполняем массив по одному варианту
                    topvariantlistid.add(variantjson.getInt("id"));
                    topvariantlistname.add(variantjson.getString("name"));
                }
            } catch(JSONException e){
            }
        }

        // Если пришел хотя бы один вариант, то можно построить таблицы ТОП
        ArrayList<Integer> globalpositionlist=new ArrayList<>(); //массив для хранения топ мест по всем людям для одного варианта
        ArrayList<Integer> globalalluserlist=new ArrayList<>(); //массив для хранения всех пользователей по всем людям для одного варианта
        ArrayList<Integer> globalfreindspositionlist=new ArrayList<>(); //массив для хранения топ мест по контактам для одного варианта
        ArrayList<Integer> globalfreindsalluserlist=new ArrayList<>(); //массив для хранения всех пользователей по контактам для одного варианта
        if (topvariantlistid.size()>0) {
            try {
                //Извлекаем массив всех вариантов
                JSONObject topotherarrjson = new JSONObject(topotherstr);
                // Перебираем по одному варианту из списка всех вариантов
                for (int i = 0; i < topvariantlistid.size(); i++) {
                    //Временный список всех контактов, включая и себя
                    ArrayList<String> globalfreindsalllist=new ArrayList<>();
                    // Each key of rettopotherdata is a variant id, read in the order of
                    // topvariantlistid, so pass i fills the i-th entry of all four stat lists. The
                    // display loop below depends on that alignment. A variant with no key has an
                    // empty rating.
                    JSONArray topotherjson = new JSONArray(topotherarrjson.optString(String.valueOf(topvariantlistid.get(i)), "[]"));
                    int globalposition=-1; // статистика по всем людям
                    for (int ii = 0; ii < topotherjson.length(); ii++) {
                        // Перебираем по одному варианту ответа (его топ мест) из списка всех
                        String topotherjsonemail=(new JSONObject(topotherjson.getString(ii))).optString("email");
                        // This is a substring match on the cached email. If several entries match,
                        // the last one wins.
                        if (topotherjsonemail.contains(mycache.read("email"))) {
                            globalposition=ii;
                        }
                        if (emailarr.contains(topotherjsonemail)) {
                            // Если нашли контакт в списке контактов
                            globalfreindsalllist.add(emailarr.get(emailarr.indexOf(topotherjsonemail)));
                        }
                        else if (topotherjsonemail.contains(mycache.read("email"))) {
                            // Если нашли себя в списке контактов (именно для статистики)
                            globalfreindsalllist.add(mycache.read("email"));
                        }
                    }
                    //все границы сдвинули перед началом работы и возвращаем обратно
                    globalposition++;
                    // Both places show 0 when the user's own email never matched: globalposition
                    // starts at -1, and indexOf gives -1.
                    // Example: entries a, self, b that are all contacts give the list [a, self, b]
                    // and the result "2/3".
                    int globalfreindsposition=globalfreindsalllist.indexOf(mycache.read("email"))+1;
                    //заносим по одному варианту (столько вариантов сколько всего есть) статистику вообще по всем людям
                    globalpositionlist.add(globalposition);
                    globalalluserlist.add(topotherjson.length());
                    //заносим по одному варианту (столько вариантов сколько всего есть) статистику именно для контактов
                    globalfreindspositionlist.add(globalfreindsposition);
                    globalfreindsalluserlist.add(globalfreindsalllist.size());
                }
            } catch (JSONException e) {
            }
        }

        ArrayList<HashMap<String,Object>> myrows = new ArrayList<HashMap<String,Object>>();
        // обновляем данные для таблицы. Добавляем один вариант
        if (topvariantlistid.size()>0) {
            // The row order matches topvariantlistid, so a clicked position maps straight back to
            // its id and name.
            for (int i=0;i<topvariantlistid.size();i++) {
                HashMap<String, Object> hm = new HashMap<String, Object>();
                hm.put("id", topvariantlistid.get(i));
                hm.put("name", topvariantlistname.get(i));
                hm.put("numbertopfreinds", String.valueOf(globalfreindspositionlist.get(i)) + "/" + String.valueOf(globalfreindsalluserlist.get(i)));
                hm.put("numbertopall", String.valueOf(globalpositionlist.get(i)) + "/" + String.valueOf(globalalluserlist.get(i)));
                myrows.add(hm);
            }
        }

        // массив всех ключей под которыми можно не хранить данные, а хранить установленные в стиле ар.
        String [] from = {"id","name","numbertopfreinds","numbertopall"};

        // массив ID View-компонентов, для которых устанавливаются данные
        int [] to = { R.id.idtopTV,R.id.nametopTV,R.id.numbertopfreindsTV,R.id.numbertopallTV}; //R, в котором ид всех TV из ключей массива from

        // создаем адаптер
        MySimpleAdapter sAdapter = new MySimpleAdapter(this, myrows, R.layout.listtop,
                from, to);

        // определяем список и присваиваем ему адаптер
        toplistLV.setAdapter(sAdapter);
        toplistLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        //Устанавливаем высоту таблицы
        int totalHeight=100;
        for (int i = 0; i < toplistLV.getAdapter().getCount(); i++) {
            totalHeight+=60;
        }
        toplistLV.getLayoutParams().height = totalHeight;
        ConstraintLayout.LayoutParams lp=(ConstraintLayout.LayoutParams) toplistLV.getLayoutParams();
        lp.height=ConstraintLayout.LayoutParams.MATCH_PARENT;
        toplistLV.setLayoutParams(lp);

        // ListView Item Click Listener для переходу на вопросы варианта ответа
        toplistLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                //Объявление интента, на который переходим
                Intent intent = new Intent(getApplicationContext(), TopVariantAct.class);
                //Передаем по интенту id нашего варианта ответа
                intent.putExtra("variantid", String.valueOf(topvariantlistid.get(position)));
                //Передаем по интенту наименование нашего варианта ответа
                intent.putExtra("variantname", topvariantlistname.get(position));
                //переходим на другую вктивити
                startActivity(intent);
                // Finishing here keeps TopAct off the back stack. TopVariantAct starts a fresh
                // TopAct when the user goes back.
                finish();
            }

        });

    }

    // Создаем простой адаптер чтоб иметь возможность настраивать строки на свои
    static class MySimpleAdapter extends SimpleAdapter {

        MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
        @Override
        public void setViewText(TextView v, String text)
        {
            super.setViewText(v, text);
        }
    }


    //Устанавливаем событие на нажатие кнопки назад
    @Override
    public void onBackPressed() {
        // Задаем переменной признак, что мы куда то убежали
        super.onBackPressed();
        // onPause is delivered after this method returns, so the flag is already set when onPause
        // checks it.
        backpressed=1;
    }

    //Активити уходит с первого плана
    @Override
    protected void onPause() {
        super.onPause();
        // This only runs after a back press. Other pauses, such as starting another screen, leave
        // the flow alone.
        if (backpressed==1) {
            //После нажатия назад возвращаемся на экран вариантов
            Intent intent = new Intent(getApplicationContext(), VariantsAct.class);
            startActivity(intent);
            finish();
        }

    }

    public void getNameEmailDetails() {
        ContentResolver cr = this.getContentResolver();
        // Reading contacts needs the contacts read permission, and this query throws without it.
        // There is one extra query per contact, all on the UI thread.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if(cur != null) {
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    Cursor cur1 = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID+" = ?", new String[] {id}, null);
                    if(cur1 != null) {
                        while (cur1.moveToNext()) {
                            String email = cur1.getString(cur1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                            if (email != null) {
                                // Addresses are added as found, so one address stored under two
                                // contacts appears twice.
                                emailarr.add(email);
                            }
                        }
                    } else {
                        // A null cursor for a contact ends the screen with an error instead of
                        // skipping that contact.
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

    //В зависимости от результатов обработки с сервер выполняем разные функции
    private void MyReturn(HashMap<String,String> hmret) {
        String function=hmret.get("function");
        String jsonans=hmret.get("query");
        if (function!=null & jsonans!=null) {
            try {
                JSONObject resjson = new JSONObject(jsonans);
                // A result other than 1 only shows a warning. The switch below still runs on the
                // same response.
                if (resjson.getInt("result")!=1) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
                }
                switch (function) {
                    case "top":
                        // заносим полученный результат в данные приложения
                        if (!resjson.getString("rettopdata").equals("0")) {
                            topvariantarrstr=String.valueOf(resjson.getJSONArray("rettopdata")); //список вариантов ответа
                            topotherstr=resjson.getString("rettopotherdata"); //рейтинг
                        }
                        else{
                            topvariantarrstr="0";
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
                        Toast.makeText(getApplicationContext(), "name_function3="+jsonans, Toast.LENGTH_LONG).show();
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
            // The function name is returned with the response, so one task class can serve every
            // request type and MyReturn picks the branch.
            hmans.put("function",params[0]);
            // This reads the field myhp when the background thread runs, so the request sent is
            // the connection assigned most recently.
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
