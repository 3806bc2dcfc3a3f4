/*
 * Thin wrapper over the default SharedPreferences of the given context that stores every value as
 * a string. read returns an empty string for absent keys, and callers treat that as "not set".
 */
package ua.in.starcity.hedgehog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// класс для работы с локальной памятью
public class MyCacheMemory extends Activity {

    Context context;

    public MyCacheMemory(Context myctx) {context = myctx;}

    // запись в память
    public void write(String param,String value){
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString(param, value);
        ed.apply();
    }

    // чтение из памяти
    public String read(String param){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(param,"");
    }
}
