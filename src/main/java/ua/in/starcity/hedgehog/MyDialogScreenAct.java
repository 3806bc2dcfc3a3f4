/*
 * Builds hint dialogs: getDialog picks one of four texts by ID and adds one button that just
 * closes the dialog and another that hides hints from then on. Hiding writes "podskazka2no" for
 * hint 2 and "alertno" for every other ID. It does this through a static application context saved
 * by the latest getDialog call.
 */
package ua.in.starcity.hedgehog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class MyDialogScreenAct extends AlertDialog{

    private static Context mycontext;

    protected MyDialogScreenAct(Context context) {
        super(context);
    }

    static AlertDialog getDialog(Activity activity, int ID) {
        // The hide button's handler reads this static field later, so it uses the context of
        // whichever getDialog call ran last.
        mycontext = activity.getApplicationContext(); // не само окно: поле статическое

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.myalertdialog, null);
        builder.setView(view);
        builder.setTitle(R.string.dialog_first_title);

        final TextView mytextinfoTV = view.findViewById(R.id.mytextinfo);
        // An ID outside 1 to 4 leaves the text from the layout unchanged.
        switch (ID) {
            case 1:
                mytextinfoTV.setText(R.string.mytextinfo1);
                break;
            case 2:
                mytextinfoTV.setText(R.string.mytextinfo2);
                break;
            case 3:
                mytextinfoTV.setText(R.string.mytextinfo3);
                break;
            case 4:
                mytextinfoTV.setText(R.string.mytextinfo4);
                break;
        }
        builder.setPositiveButton(R.string.dialog_next,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        int textid;
        // Hint 2 gets its own hide label because it is controlled by its own flag.
        switch (ID) {
            case 2:
                textid = R.string.dialog_hidden_one;
                break;
            default:
                textid = R.string.dialog_hidden;
        }
        builder.setNegativeButton(textid,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        initsetting(ID);
                        dialog.dismiss();
                    }
                });

        builder.setCancelable(true);

        return builder.create();
    }

    /**
     * For example, ID 2 writes "podskazka2no"="1" and ID 3 writes "alertno"="1", the same values
     * LoginTwoAct's checkbox reads and toggles.
     */
    private static void initsetting(int ID) {
        MyCacheMemory mycache = new MyCacheMemory(mycontext);
        //для подсказки 2 - отдельная настройка скрытия
        if (ID == 2) {
            mycache.write("podskazka2no", "1");
        } else {
            mycache.write("alertno", "1");
        }
    }
}
