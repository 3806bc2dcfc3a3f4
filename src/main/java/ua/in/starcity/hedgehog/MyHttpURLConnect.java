/*
 * Sends a form-encoded POST to the address in the urlserver string and returns the response body,
 * and shows or hides a wait dialog around such work. Fields go through add into one shared buffer,
 * which query sends as it stands and never clears. So all add calls come first, and each instance
 * serves one request. The dialog calls post to the main looper, so they work from any thread, and
 * a stop posted after a start runs after it.
 */
package ua.in.starcity.hedgehog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// клиент сервера игры: поля формы, POST-запрос, диалог ожидания
public class MyHttpURLConnect {

    Context context;
    private final StringBuilder params = new StringBuilder();
    private final Handler uihandler = new Handler(Looper.getMainLooper());
    private ProgressDialog dialog;

    public MyHttpURLConnect(Context ctx) {
        context = ctx;
    }

    // одно поле формы; значения, где надо, уже закодированы вызывающим
    public void add(String name, String value) {
        // The separator goes only between fields: add("a","1") then add("b","2") gives a=1&b=2.
        if (params.length() > 0) params.append('&');
        params.append(name).append('=').append(value);
    }

    // запрос к серверу (в фоновом потоке), возвращает тело ответа или null
    public String query() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(context.getString(R.string.urlserver)).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(params.toString().getBytes("UTF-8"));
            }
            // Any status other than 200 yields null. So does any IOException below, including a 10
            // s connect or read timeout.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream is = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = is.read(buf)) > 0; ) body.write(buf, 0, n);
            }
            // Decoding all the collected bytes at once keeps intact a multi-byte character that
            // spans two reads.
            return body.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    // диалог ожидания; запрос может стартовать и не из UI-потока, и у окна, которое уже закрывается
    public void MyDialogStart() {
        uihandler.post(new Runnable() {
            public void run() {
                if (context instanceof Activity && ((Activity) context).isFinishing()) return;
                dialog = ProgressDialog.show(context, null, "Загрузка...", true);
            }
        });
    }

    public void MyDialogStop() {
        uihandler.post(new Runnable() {
            public void run() {
                // These checks make a stop harmless when the start was skipped for a finishing
                // activity or the dialog is already gone.
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });
    }
}
