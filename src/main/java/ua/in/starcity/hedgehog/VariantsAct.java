/*
 * Shows the list of question variants for the logged-in email and opens the game screen for the
 * chosen one. onStart sends a variantslist request, or a variantread request straight away when
 * the cached returngame flag is 1. MyReqTask runs the query off the main thread and hands the JSON
 * reply to MyReturn, which dispatches on the function name. A variantslist reply fills
 * variantsarrstr and variantreadarrstr, and myonStart turns them into four parallel lists that the
 * rows, the click handler and MySimpleAdapter all index by list position. A variantread reply
 * passes the question to GameGoAct and closes this activity.
 */
package ua.in.starcity.hedgehog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VariantsAct extends Activity {
	private ListView myLV;
	/**
	 * Parallel lists indexed by list position: server id, total question count, and progress,
	 * where progress is the read vpnum minus one, or -1 for a variant with no read entry.
	 */
	private ArrayList<Integer> variantlistid, variantlistvpall, variantlistvpnum;
	private ArrayList<String> variantlistname;

	Context context = this;
	MyCacheMemory mycache = new MyCacheMemory(this);
	/**
	 * Rebuilt before every request, and MyReqTask reads this field when it runs, so parameters
	 * must be added before execute is called.
	 */
	MyHttpURLConnect myhp;
	EditText variantssearchnameET;
	/**
	 * Raw JSON array text from the variantslist reply, or "0" when the server sent none; myonStart
	 * checks for that value before parsing.
	 */
	String variantsarrstr, variantreadarrstr;

	// 0-4
	int testsbros = 4;

//============================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.variants);
		myLV = findViewById(R.id.variantsLV);
		ImageView menuIV = findViewById(R.id.menuIV);
		ImageView topIV = findViewById(R.id.topIV);
		variantssearchnameET = findViewById(R.id.variantssearchnameET);

		// Dialog 1 is shown on every create unless the cache holds alertno equal to 1.
		if (!mycache.read("alertno").equals("1")) {
			AlertDialog dialog = MyDialogScreenAct.getDialog(this, 1);
			dialog.show();
		}

//--------------------------
		menuIV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new MyKeyboardHidden(context, v);
				mycache.write("email", "");
				startActivity(new Intent(getApplicationContext(), LoginOneAct.class));
				finish();
			}
		});
		topIV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new MyKeyboardHidden(context, v);
				startActivity(new Intent(getApplicationContext(), TopAct.class));
				finish();
			}
		});
		//=============================
	}

//==================================
	protected void onStart() {
		super.onStart();

		// Runs on every start, so the list is fetched again each time; when returngame is 1 the
		// list is skipped and the question for the cached variantid is requested at once.
		if (mycache.read("returngame").equals("1")) {
			myhp = new MyHttpURLConnect(context);
			myhp.add("action", "variantread");
			myhp.add("email", URLEncoder.encode(mycache.read("email")));
			myhp.add("variantid", mycache.read("variantid"));
			new MyReqTask().execute("variantread");
		}
		else {
			myhp = new MyHttpURLConnect(context);
			myhp.add("action", "variantslist");
			myhp.add("email", URLEncoder.encode(mycache.read("email")));
			new MyReqTask().execute("variantslist");
		}

	}

	/**
	 * Rebuilds the lists from the two stored JSON strings, binds them to the ListView and installs
	 * the click handler. Read progress is matched to variants by id, so the read array may be in
	 * any order or cover only some variants.
	 */
	private void myonStart() {
		ArrayList<Integer> variantreadlistvariantid = new ArrayList<Integer>();
		ArrayList<Integer> variantreadlistvpnum = new ArrayList<Integer>();

		variantlistid = new ArrayList<Integer>();
		variantlistname = new ArrayList<String>();
		variantlistvpall = new ArrayList<Integer>();
		variantlistvpnum = new ArrayList<Integer>();

		if (!variantreadarrstr.equals("0")) {
			JSONArray variantreadarrjson = null;

			try {
				variantreadarrjson = new JSONArray(variantreadarrstr);

				for (int i = 0; i < variantreadarrjson.length(); i++) {
					String variantreadarrjsonstr = variantreadarrjson.getString(i);
					JSONObject variantreadjson = new JSONObject(variantreadarrjsonstr);
					variantreadlistvariantid.add(variantreadjson.getInt("variantid"));
					variantreadlistvpnum.add(variantreadjson.getInt("vpnum"));
				}
			} catch (JSONException e) {
			}
		}

		if (!variantsarrstr.equals("0")) {
			JSONArray variantsarrjson = null;

			try {
				variantsarrjson = new JSONArray(variantsarrstr);

				for (int i = 0; i < variantsarrjson.length(); i++) {
					String variantsarrjsonstr = variantsarrjson.getString(i);
					JSONObject variantjson = new JSONObject(variantsarrjsonstr);
					variantlistid.add(variantjson.getInt("id"));
					variantlistname.add(variantjson.getString("name"));
					variantlistvpall.add(variantjson.getInt("vpall"));

					if (variantreadlistvariantid.contains(variantjson.getInt("id"))) {
						// Example: read vpnum 5 for id 7 stores 4 for that variant; the adapter
						// later colours -1 as unread and 0 or more as in progress.
						variantlistvpnum.add(variantreadlistvpnum.get(variantreadlistvariantid.indexOf(variantjson.getInt("id"))) - 1);
					} else {
						variantlistvpnum.add(-1);
					}
				}
			} catch (JSONException e) {
			}
		}

//--------------------------
		ArrayList<HashMap<String, Object>> myrows = new ArrayList<HashMap<String, Object>>();
		if (variantlistid.size() > 0) {
			for (int i = 0; i < variantlistid.size(); i++) {
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("variantid", variantlistid.get(i));
				hm.put("variantname", variantlistname.get(i));

				String variantvpnum = "0";
				// Both 0 and -1 display as "0", so text alone cannot tell an unstarted variant
				// from one with read vpnum 1; only the colour differs.
				if (variantlistvpnum.get(i) > 0) variantvpnum =  String.valueOf(variantlistvpnum.get(i));

				hm.put("variantvpnum", variantvpnum);
				myrows.add(hm);
			}

			// Keys pair with view ids in order; the null key matches no row entry, so variantfonTV
			// gets no value and only shows the row colour. MySimpleAdapter depends on this view
			// order.
			MySimpleAdapter adapter = new MySimpleAdapter(this, myrows, R.layout.listvariants,
					new String[]{"variantid", null, "variantname", "variantvpnum"},
					new int[]{R.id.variantidTV, R.id.variantfonTV, R.id.variantnameTV, R.id.variantvpnumTV}
			);

			myLV.setAdapter(adapter);
			myLV.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

//--------------------------
		myLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
									int position, long id) {
				new MyKeyboardHidden(context, view);
				mycache.write("variantid",  String.valueOf(variantlistid.get(position)));
				mycache.write("variantname", variantlistname.get(position));

				// Integer equals compares values; a variant counts as finished only when progress
				// equals vpall, e.g. vpall 10 with read vpnum 11.
				if (!variantlistvpnum.get(position).equals(variantlistvpall.get(position))) {
					myhp = new MyHttpURLConnect(context);
					myhp.add("action", "variantread");
					myhp.add("email", URLEncoder.encode(mycache.read("email")));
					myhp.add("variantid", String.valueOf(variantlistid.get(position)));
					new MyReqTask().execute("variantread");
				}
				else {
					// Only the first row can be reset. With testsbros starting at 4, the first
					// four taps on a finished first variant show the remaining count and decrement
					// it, and the fifth sends the testsbros request. The counter lives in this
					// instance, so the restart after a reset sets it back to 4.
					if (position == 0) {
						if (testsbros == 0) {
							myhp = new MyHttpURLConnect(context);
							myhp.add("action", "testsbros");
							myhp.add("email", URLEncoder.encode(mycache.read("email")));
							new MyReqTask().execute("testsbros");

						}
						else {
							Toast.makeText(getApplicationContext(), "Для сброса нажмите ещё "+testsbros+" раза", Toast.LENGTH_LONG).show();
							testsbros--;
						}
					}
					else {
						Toast.makeText(getApplicationContext(), getResources().getText(R.string.variantend),
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}
//============================

	// обработка ответа
	private void MyReturn(HashMap<String, String> hmret) {
		// Handles each reply on the main thread; a null query or function ends it quietly. A
		// result other than 1 shows an error toast but the switch still runs, so a reply lacking
		// the expected fields then reaches the JSONException branch and shows the toast again.
		String jsonans = hmret.get("query");
		String function = hmret.get("function");
        if (function == null || jsonans == null)
        {
            return;
        }

		try {

			JSONObject resjson = new JSONObject(jsonans);
			if(resjson.getInt("result") != 1) {
				Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet),
						Toast.LENGTH_LONG).show();
			}
			switch (function) {
				case "name_function":
					break;
				case "variantslist":
					// getString returns an array's text, so only a literal 0 marks no data;
					// otherwise the array is serialized back to a string for myonStart.
					if (!resjson.getString("retvariantsdata").equals("0")) variantsarrstr = String.valueOf(resjson.getJSONArray("retvariantsdata"));
					else variantsarrstr = "0";

					if (!resjson.getString("retvariantreaddata").equals("0")) variantreadarrstr = String.valueOf(resjson.getJSONArray("retvariantreaddata"));
					else variantreadarrstr = "0";

					myonStart();
					break;
				case "variantread":
					mycache.write("vpnum", resjson.getString("retvpnum"));

					Intent intent = new Intent(getApplicationContext(), GameGoAct.class);
					intent.putExtra("score", resjson.getString("retscore"));
					intent.putExtra("vopros", resjson.getString("retvopros"));
					intent.putExtra("otvet1", resjson.getString("retotvet1"));
					intent.putExtra("otvet2", resjson.getString("retotvet2"));
					intent.putExtra("otvet3", resjson.getString("retotvet3"));
					intent.putExtra("otvet4", resjson.getString("retotvet4"));
					intent.putExtra("vpnumall", resjson.getString("retvpnumall"));
					// Clearing returngame makes the next onStart load the list instead of
					// requesting the question again.
					mycache.write("returngame", "0");
					startActivity(intent);
					finish();
					break;
				case "testsbros":
					// A fresh VariantsAct reloads the list from the server.
					startActivity(new Intent(getApplicationContext(), VariantsAct.class));
					finish();
					break;
				default:
					Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorfunction1) + function + getResources().getText(R.string.errorfunction2) + jsonans, Toast.LENGTH_LONG).show();
					break;
			}
		} catch (JSONException e) {
			Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On a touch down while an EditText has focus, focus is cleared and the keyboard hidden;
		// the event is still passed on normally.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v instanceof EditText) {
				v.clearFocus();
				new MyKeyboardHidden(context, v);
			}
		}
		return super.dispatchTouchEvent(event);
	}
	//==============================================
	// 2-ой поток
	class MyReqTask extends AsyncTask<String, String, HashMap<String, String>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			myhp.MyDialogStart();
		}

		@Override
		protected HashMap<String, String> doInBackground(String... params) {
			HashMap<String, String> hmans = new HashMap<String, String>();
			hmans.put("function", params[0]);
			hmans.put("query", myhp.query());
			return hmans;
		}

		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			super.onPostExecute(result);
			// The dialog started in onPreExecute is closed before the reply is handled, whatever
			// the outcome.
			myhp.MyDialogStop();
			MyReturn(result);
		}
	}
//===============================================
// цвет списка
class MySimpleAdapter extends SimpleAdapter {
		/**
		 * Row position found by the id view and read by the vpnum view of the same row.
		 */
		private int  teki;

		/**
		 * Colour carried from one setViewText call to the next; it starts as, and is reset to, the
		 * unread colour.
		 */
		int tekcolorlist = getResources().getColor(
				R.color.variantnoread);

	MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,
						   int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	/**
	 * Relies on SimpleAdapter binding views in the order of the to array: id, background, name,
	 * vpnum. The id view takes the colour before the update, which is the unread colour, then
	 * parses its own text to find the row: progress 0 or more picks in progress, and progress
	 * equal to vpall picks finished. Background and name take that colour; the vpnum view takes
	 * it, appends /vpall, e.g. 4/10, and resets the colour for the next row.
	 */
	public void setViewText(TextView v, String text) {
		super.setViewText(v, text);
		v.setBackgroundColor(tekcolorlist);
		if (v.getId() == R.id.variantidTV) {
			teki = variantlistid.indexOf(Integer.parseInt(v.getText().toString()));
			if (variantlistvpnum.get(teki) >= 0) tekcolorlist = getResources().getColor(
					R.color.variantgoread);
			if (variantlistvpnum.get(teki).equals(variantlistvpall.get(teki))) tekcolorlist = getResources().getColor(
					R.color.variantendread);
		}
		else if (v.getId() == R.id.variantfonTV || v.getId() == R.id.variantnameTV) {
				v.setBackgroundColor(tekcolorlist);
		}
		else {
			if (v.getId() == R.id.variantvpnumTV) {
				v.setText(v.getText() + "/" + String.valueOf(variantlistvpall.get(teki)));
				tekcolorlist = getResources().getColor(
						R.color.variantnoread);
			}
		}
	}
}
//============================================
}
