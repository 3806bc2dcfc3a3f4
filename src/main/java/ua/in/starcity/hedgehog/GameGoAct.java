/*
 * Runs one question screen of a quiz game: a question and four shuffled answers from the launching
 * Intent are laid out on a field 1000 abstract units wide, and a hedgehog image follows the
 * player's finger until it reaches an answer box. The question and answers stay covered by blurred
 * copies until the first touch, which marks the question open in MyCacheMemory and starts a timer
 * that takes one point off the score every 100 ms. A background thread moves the hedgehog and
 * tests it against the four answer centers. A wrong answer halves the score and marks its box,
 * while the correct one sends an "otvetend" request through MyHttpURLConnect in an AsyncTask. The
 * reply either opens TopVariantAct or starts a new copy of this activity with the next question,
 * and leaving while the question is open saves the score and time so a later screen can resume it.
 */
package ua.in.starcity.hedgehog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own touch listener for the field and its own Runnable for the game thread;
 * the UI thread writes the touch coordinates that the game thread reads.
 */
public class GameGoAct extends Activity implements OnTouchListener, Runnable {
    private ImageView sonicimg; // Еж
    private ConstraintLayout gamegoCL2;
    private TextView scoreTV;

    private TextView vptextview1;
    private TextView vptextview2;
    private TextView vptextview3;
    private TextView vptextview4;
    private TextView vptextview5;
    private TextView vptextview6;
    private TextView vptextview7;
    private TextView vptextview8;
    private TextView vptextview9;

    private TextView ottextview1_1;
    private TextView ottextview1_2;
    private TextView ottextview1_3;
    private TextView ottextview1_4;
    private TextView ottextview1_5;
    private TextView ottextview1_6;
    private TextView ottextview1_7;
    private TextView ottextview1_8;
    private TextView ottextview1_9;

    private TextView ottextview2_1;
    private TextView ottextview2_2;
    private TextView ottextview2_3;
    private TextView ottextview2_4;
    private TextView ottextview2_5;
    private TextView ottextview2_6;
    private TextView ottextview2_7;
    private TextView ottextview2_8;
    private TextView ottextview2_9;

    private TextView ottextview3_1;
    private TextView ottextview3_2;
    private TextView ottextview3_3;
    private TextView ottextview3_4;
    private TextView ottextview3_5;
    private TextView ottextview3_6;
    private TextView ottextview3_7;
    private TextView ottextview3_8;
    private TextView ottextview3_9;

    private TextView ottextview4_1;
    private TextView ottextview4_2;
    private TextView ottextview4_3;
    private TextView ottextview4_4;
    private TextView ottextview4_5;
    private TextView ottextview4_6;
    private TextView ottextview4_7;
    private TextView ottextview4_8;
    private TextView ottextview4_9;

    /**
     * Every layout value is in abstract units on a field 1000 wide, and abspx turns them into
     * pixels, so the layout scales with the screen width.
     */
    private final float PoleWidthABS = 1000; // ABS размеры поля
    /**
     * Set once the field is measured, keeping the screen's aspect ratio: a 1080 × 1920 field gives
     * 1920 × 1000 / 1080 ≈ 1777.8 units.
     */
    private float PoleHeightABS;
    /**
     * 20% of 1000 gives a hedgehog 200 units wide, so its center is at sonicX + 100.
     */
    private final float sizesonicWproc = 20f; // ширина ежа в % от ширины поля
    /**
     * Hedgehog size in abstract units; the height keeps the start bitmap's aspect ratio.
     */
    private float sizesonicStartW, sizesonicStartH;
    /**
     * Question box is 80% of the width (800 units) by 30% of the field height; the answer boxes
     * below are 40% (400 units) by 15%.
     */
    private final float vpTvWproc = 80;
    private final float vpTvHproc = 30;
    private final float otTvWproc = 40;
    private final float otTvHproc = 15;

    private String vopros;
    /**
     * vpnum is the question number kept in the cache. backpressed and nextvp become 1 when a
     * back-key exit or the move to the next question is under way, and either one keeps onPause
     * from acting.
     */
    private int vpnum, backpressed, nextvp;
    private String answer;
    /**
     * A wrong answer divides the score by 2 and each timer tick takes 1 off; with a 100 ms period
     * that is 10 points a second.
     */
    private final float scoredelenie = 2f, scoreminusvperiod = 1f;
    private final long scoreperiod = 100;
    /**
     * Created when the question opens; cancelled by a correct answer or by onPause leaving an open
     * question.
     */
    private Timer myTimerscore;
    /**
     * scoremax starts at 1000 unless a saved score is restored. scorecolorint is set to 3 on a
     * wrong answer and counted down by the timer to flash the score background.
     */
    private int scoremax, scorecolorint;
    /**
     * True while a finger is down; the game thread loops only while it holds.
     */
    private boolean movgo;
    /**
     * Indices into otvet of wrong answers already hit; proverka skips them so each wrong answer is
     * penalised once.
     */
    private final ArrayList<Integer> otvetnumberpositionno = new ArrayList<>();
    /**
     * The four answer strings after shuffling. The first character of each is a marker, with '+'
     * for the correct answer, and the rest is the text shown; index 0 to 3 maps to top-left,
     * top-right, bottom-left and bottom-right.
     */
    private final ArrayList<String> otvet = new ArrayList<>();

    /**
     * The tmp bitmaps are decoded in onCreate at resource size; the others are their copies,
     * scaled to the hedgehog's pixel width once the field is measured.
     */
    private Bitmap sonictmpStartBitmap, sonictmpLeftBitmap, sonictmpRightBitmap, sonicStartbitmap, sonicLeftbitmap, sonicRightbitmap;
    /**
     * Decoded bitmap sizes, used only for their aspect ratios.
     */
    private int sonicStartgetWpx, sonicStartgetHpx, sonicLeftgetWpx, sonicLeftgetHpx, sonicRightgetWpx, sonicRightgetHpx;
    /**
     * sonicX and sonicY are the hedgehog's top-left corner in abstract units; touchXpx and
     * touchYpx are the latest touch point in pixels inside gamegoCL2.
     */
    private float sonicX, sonicY, touchXpx, touchYpx;
    /**
     * Measured pixel size of gamegoCL2; zero until the global layout callback runs.
     */
    private float HeightPx, WidthPx;
    /**
     * Half-size of the dead zone around the hedgehog's center, in abstract units. When the touch
     * is inside it on both axes, the hedgehog stops.
     */
    private float radiusstopX, radiusstopY;
    /**
     * Answer centers as percentages of field width and height, filled on the first proverka call.
     */
    private final ArrayList<Float> otCenterXproc = new ArrayList<>(), otCenterYproc = new ArrayList<>();
    MyCacheMemory mycache;
    Context context;
    /**
     * The request being built and sent. MyReqTask reads this field, so it must be set up before
     * each execute.
     */
    MyHttpURLConnect myhp;

    /**
     * Fisher–Yates shuffle in place: from the last slot down, each slot swaps with a random slot
     * at or before it. For four answers that is three swaps, with i = 3, 2 and 1.
     */
    static void shuffleArray(String[] arr) {
        Random rnd = new Random();
        for (int i = arr.length - 1; i > 0; i--) {
            int index = rnd.nextInt(i + 1);
            String tmp = arr[index];
            arr[index] = arr[i];
            arr[i] = tmp;
        }
    }

    /**
     * Only sets defaults; the cache is built on the activity itself before onCreate, and all views
     * are created in onCreate.
     */
    public GameGoAct() {
        context = this;
        mycache = new MyCacheMemory(this);
        scoremax = 1000;
        scorecolorint = 0;
        movgo = false;
        nextvp = 0;
        backpressed = 0;
    }

    /**
     * Builds the screen in two stages: views, cache values and Intent extras here, and everything
     * that needs pixel sizes in the global layout callback once gamegoCL2 is measured.
     */
    @Override
    protected void onCreate(Bundle myBundle) {
        super.onCreate(myBundle);
        setContentView(R.layout.gamego);
        sonicimg = new ImageView(this);
        gamegoCL2 = findViewById(R.id.gamegoCL2);
        scoreTV = findViewById(R.id.scoreTV);
        TextView scoretotalTV = findViewById(R.id.scoretotalTV);
        TextView variantnameTV = findViewById(R.id.variantnameTV);
        ImageView variantsIV = findViewById(R.id.variantsIV);

        // These 45 views are the blurred cover copies, nine for the question and nine for each
        // answer. They are created once here, added by the bluradd methods and taken off by the
        // blurremove methods.
        vptextview1 = new TextView(this);
        vptextview2 = new TextView(this);
        vptextview3 = new TextView(this);
        vptextview4 = new TextView(this);
        vptextview5 = new TextView(this);
        vptextview6 = new TextView(this);
        vptextview7 = new TextView(this);
        vptextview8 = new TextView(this);
        vptextview9 = new TextView(this);
        ottextview1_1 = new TextView(this);
        ottextview1_2 = new TextView(this);
        ottextview1_3 = new TextView(this);
        ottextview1_4 = new TextView(this);
        ottextview1_5 = new TextView(this);
        ottextview1_6 = new TextView(this);
        ottextview1_7 = new TextView(this);
        ottextview1_8 = new TextView(this);
        ottextview1_9 = new TextView(this);
        ottextview2_1 = new TextView(this);
        ottextview2_2 = new TextView(this);
        ottextview2_3 = new TextView(this);
        ottextview2_4 = new TextView(this);
        ottextview2_5 = new TextView(this);
        ottextview2_6 = new TextView(this);
        ottextview2_7 = new TextView(this);
        ottextview2_8 = new TextView(this);
        ottextview2_9 = new TextView(this);
        ottextview3_1 = new TextView(this);
        ottextview3_2 = new TextView(this);
        ottextview3_3 = new TextView(this);
        ottextview3_4 = new TextView(this);
        ottextview3_5 = new TextView(this);
        ottextview3_6 = new TextView(this);
        ottextview3_7 = new TextView(this);
        ottextview3_8 = new TextView(this);
        ottextview3_9 = new TextView(this);
        ottextview4_1 = new TextView(this);
        ottextview4_2 = new TextView(this);
        ottextview4_3 = new TextView(this);
        ottextview4_4 = new TextView(this);
        ottextview4_5 = new TextView(this);
        ottextview4_6 = new TextView(this);
        ottextview4_7 = new TextView(this);
        ottextview4_8 = new TextView(this);
        ottextview4_9 = new TextView(this);

        // An empty "scoremax" means a fresh question. Otherwise the saved score loses one point
        // per whole 100 ms since "time": a saved 800 with 25 000 ms away gives 800 − 250 = 550. No
        // floor is applied here; the first timer tick lifts a value below 1 to 1.
        if (!mycache.read("scoremax").equals("")) {
            scoremax = (int) (Long.parseLong(mycache.read("scoremax")) - ((System.currentTimeMillis() - Long.parseLong(mycache.read("time"))) / scoreperiod * scoreminusvperiod));
        }
        scoreTV.setText(String.valueOf(scoremax));

        // The cache must hold an integer under "vpnum"; parseInt throws otherwise.
        vpnum = Integer.parseInt(mycache.read("vpnum"));

        // The hint dialog appears on each visit until "podskazka2no" is "1".
        if (!mycache.read("podskazka2no").equals("1")) {
            AlertDialog ad = MyDialogScreenAct.getDialog(this, 2);
            ad.show();
        }

        String varianttimestr = mycache.read("varianttime");
        // Если время от прошлого варианта теста не задано - то присвоить первичный default
        if (varianttimestr.equals("")) {
            mycache.write("varianttime", "0");
        }

        // Wrap-content size; the scaled bitmap set later gives the image its size.
        ConstraintLayout.LayoutParams G = new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        sonicimg.setLayoutParams(G);

// Название варианта
        variantnameTV.setText(mycache.read("variantname") + " (" + mycache.read("vpnum") + "/" + getIntent().getStringExtra("vpnumall") + ")");
        // The question and four answers come as Intent extras from whoever started this screen.
        // After shuffling, which answer lands in which corner changes on each visit.
        vopros = getIntent().getStringExtra("vopros");
        String otvet1 = getIntent().getStringExtra("otvet1");
        String otvet2 = getIntent().getStringExtra("otvet2");
        String otvet3 = getIntent().getStringExtra("otvet3");
        String otvet4 = getIntent().getStringExtra("otvet4");
        String[] otarray = {otvet1, otvet2, otvet3, otvet4};
        shuffleArray(otarray);
        otvet.addAll(Arrays.asList(otarray));
        scoretotalTV.setText(getIntent().getStringExtra("score"));

        // The three poses are decoded now only to learn their sizes; they are scaled and replaced
        // in the layout callback.
        sonictmpStartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sonicstart);
        sonicStartgetWpx = sonictmpStartBitmap.getWidth();
        sonicStartgetHpx = sonictmpStartBitmap.getHeight();
        sonictmpLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sonicleft);
        sonicLeftgetWpx = sonictmpLeftBitmap.getWidth();
        sonicLeftgetHpx = sonictmpLeftBitmap.getHeight();
        sonictmpRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sonicright);
        sonicRightgetWpx = sonictmpRightBitmap.getWidth();
        sonicRightgetHpx = sonictmpRightBitmap.getHeight();
        sizesonicStartW = sizesonicWproc * PoleWidthABS / 100; // every bitmap is scaled to this width, 200
        // Height in abstract units from the start bitmap's aspect ratio: a 300 × 240 bitmap gives
        // 240 × 200 / 300 = 160.
        sizesonicStartH = sonicStartgetHpx * (sizesonicWproc * PoleWidthABS / 100) / sonicStartgetWpx;

        // The dead zone is 20% of the hedgehog's half-size on each axis.
        float radiusstop = 20; // % от радиуса
        // Across, 200 / 2 × 20 / 100 = 20 units; vertically, 20% of half the start height, which
        // is 16 units for a hedgehog 160 units tall.
        radiusstopX = radiusstop * (sizesonicWproc * PoleWidthABS / 100 / 2) / 100;
        radiusstopY = sizesonicStartH / 2 * radiusstop / 100;

        // Touches anywhere on the field steer the hedgehog.
        gamegoCL2.setOnTouchListener(this);

        ViewTreeObserver vto = gamegoCL2.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first, so this callback runs once although layout passes repeat.
                gamegoCL2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // функция getWidth из-за onCreate может вернуть 0
                WidthPx = gamegoCL2.getMeasuredWidth();
                HeightPx = gamegoCL2.getMeasuredHeight();
                // Field height in abstract units, at the same scale as the width.
                PoleHeightABS = (HeightPx * PoleWidthABS / WidthPx);
                // Each pose is scaled to 20% of the field's pixel width and keeps its own aspect
                // ratio; with WidthPx 1080 that is 216 px wide.
                float tmpSonicW = abspx(sizesonicWproc * PoleWidthABS / 100, "w");
                float tmpSonicH = sonicStartgetHpx * tmpSonicW / sonicStartgetWpx;
                sonicStartbitmap = Bitmap.createScaledBitmap(sonictmpStartBitmap, (int) tmpSonicW, (int) tmpSonicH, false);
                // createScaledBitmap hands back the source itself when the size does not change,
                // so a source is recycled only when its scaled copy is another bitmap.
                if (sonicStartbitmap != sonictmpStartBitmap) sonictmpStartBitmap.recycle();
                tmpSonicH = sonicLeftgetHpx * tmpSonicW / sonicLeftgetWpx;
                sonicLeftbitmap = Bitmap.createScaledBitmap(sonictmpLeftBitmap, (int) tmpSonicW, (int) tmpSonicH, false);
                if (sonicLeftbitmap != sonictmpLeftBitmap) sonictmpLeftBitmap.recycle();
                tmpSonicH = sonicRightgetHpx * tmpSonicW / sonicRightgetWpx;
                sonicRightbitmap = Bitmap.createScaledBitmap(sonictmpRightBitmap, (int) tmpSonicW, (int) tmpSonicH, false);
                if (sonicRightbitmap != sonictmpRightBitmap) sonictmpRightBitmap.recycle();
                // Start at the center: x 400 puts the 200-unit hedgehog over 400 to 600, and y
                // centers it vertically. The pixel position set below is the same place, 0.4 ×
                // WidthPx across.
                sonicX = 400;
                sonicY = PoleHeightABS / 2 - sizesonicStartH / 2;
                sonicimg.setX(WidthPx / 2 - (WidthPx * PoleWidthABS * sizesonicWproc / 100) / 2 / PoleWidthABS);
                sonicimg.setY(HeightPx / 2 - (HeightPx * sizesonicStartH) / 2 / PoleHeightABS);
                sonicimg.setImageBitmap(sonicStartbitmap);
                // The order of addView sets the drawing order: answers and their blurred covers
                // first, then the hedgehog over them, then the question and its covers on top.
                otvetTextV();
                gamegoCL2.addView(sonicimg);
                voprosTextV();
                // A missing "vpopen" counts as a closed question.
                if (mycache.read("vpopen").equals("")) {
                    mycache.write("vpopen", "0");
                }
                // When the player comes back to a question already opened, the covers come off and
                // the timer restarts at once instead of waiting for the first touch. "returngame"
                // is reset so this happens only on that return.
                if (mycache.read("returngame").equals("1") || mycache.read("vpopen").equals("1")) {
                    mycache.write("returngame", "0");
                    vpTextVblurremove();
                    ot1TextVblurremove();
                    ot2TextVblurremove();
                    ot3TextVblurremove();
                    ot4TextVblurremove();
                    myTimerscore = new Timer();
                    myTimerscore.schedule(new MyTimerUpdateScore(), 0, scoreperiod);
                }
            }
        });

        // Leaving for the variant list is allowed only while the question is still closed; once it
        // is open, only a toast warns that the timer runs.
        variantsIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mycache.read("vpopen").equals("0")) {
                    startActivity(new Intent(getApplicationContext(), VariantsAct.class));
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "Ответьте на вопрос!\nТаймер работает!!!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Adds the sharp question box, 800 units wide and centered: x 100 leaves 100 units on each
     * side, and y at 35% of the height with a 30% box leaves 35% below. The nine blurred copies
     * are added after it, so they draw over it.
     */
    private void voprosTextV() {

        TextView voprostextview = new TextView(this);
        ConstraintLayout.LayoutParams G = new ConstraintLayout.LayoutParams(abspx(vpTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * vpTvHproc / 100, "h"));
        voprostextview.setX(abspx(100f, "w"));
        voprostextview.setY(abspx(PoleHeightABS * 0.35f, "h"));
        voprostextview.setLayoutParams(G);
        voprostextview.setText(vopros);
        voprostextview.setTextColor(Color.WHITE);
        voprostextview.setTextSize(20);
        voprostextview.setGravity(Gravity.CENTER);
        voprostextview.setBackgroundResource(R.drawable.mytextvopros);
        voprostextview.setShadowLayer(10, 0, 0, getResources().getColor(R.color.Black));
        gamegoCL2.addView(voprostextview);

        vpTextVbluradd();
    }

    // Размытые копии текста вопроса, сдвинутые по X
    private void vpTextVbluradd() {
        // Copies step 10 px apart. xmain starts at −40 and is raised before each of the first
        // eight uses, giving offsets −30, −20, −10, 0, 10, 20, 30 and 40; the ninth adds xshag
        // without storing it, giving 50.
        int xshag = 10;
        int xsmeshenie = -xshag * 5 + xshag;
        int xmain = xsmeshenie;
        String label = vopros;
        int vptextsize = 20;
        Textblur(vptextview1, abspx(vpTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * vpTvHproc / 100, "h"), abspx(100f, "w") + (xmain += xshag), abspx(PoleHeightABS * 0.35f, "h"), label, vptextsize);
        gamegoCL2.addView(vptextview1);
        Textblur(vptextview2, abspx(vpTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * vpTvHproc / 100, "h"), abspx(100f, "w") + (xmain += xshag), abspx(PoleHeightABS * 0.35f, "h"), label, vptextsize);
        gamegoCL2.addView(vptextview2);
        Textblur(vptextview3, abspx(vpTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * vpTvHproc / 100, "h"), abspx(100f, "w") + (xmain += xshag), abspx(PoleHeightABS * 0.35f, "h"), label, vptextsize);
        gamegoCL2.addView(vptextview3);
        Textblur(vptextview4, abspx(vpTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * vpTvHproc / 100, "h"), abspx(100f, "w") + (xmain += xshag), abspx(PoleHeightABS * 0.35f, "h"), label, vptextsize);
        gamegoCL2.addView(vptextview4);
        Textblur(vptextview5, abspx(vpTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * vpTvHproc / 100, "h"), abspx(100f, "w") + (xmain += xshag), abspx(PoleHeightABS * 0.35f, "h"), label, vptextsize);
        gamegoCL2.addView(vptextview5);
        Textblur(vptextview6, abspx(vpTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * vpTvHproc / 100, "h"), abspx(100f, "w") + (xmain += xshag), abspx(PoleHeightABS * 0.35f, "h"), label, vptextsize);
        gamegoCL2.addView(vptextview6);
        Textblur(vptextview7, abspx(vpTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * vpTvHproc / 100, "h"), abspx(100f, "w") + (xmain += xshag), abspx(PoleHeightABS * 0.35f, "h"), label, vptextsize);
        gamegoCL2.addView(vptextview7);
        Textblur(vptextview8, abspx(vpTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * vpTvHproc / 100, "h"), abspx(100f, "w") + (xmain += xshag), abspx(PoleHeightABS * 0.35f, "h"), label, vptextsize);
        gamegoCL2.addView(vptextview8);
        Textblur(vptextview9, abspx(vpTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * vpTvHproc / 100, "h"), abspx(100f, "w") + xmain + xshag, abspx(PoleHeightABS * 0.35f, "h"), label, vptextsize);
        gamegoCL2.addView(vptextview9);
    }

    /**
     * Places each shuffled answer in its corner box and adds its nine blurred copies. The box
     * positions are repeated in myredfonotvet and the centers in proverka, so all three must
     * change together.
     */
    private void otvetTextV() {
        String otTextViewStr;
        int otvetTextSize = 18;
        for (int i = 0; i < otvet.size(); i++) {
            TextView mytxt = new TextView(this);
            ConstraintLayout.LayoutParams G = new ConstraintLayout.LayoutParams(abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"));
            int xabspx;
            // x is 50 or 550: two 400-unit boxes with 50 units at each outer edge and 100 between
            // them.
            if (i == 0 || i == 2) {
                xabspx = abspx(50f, "w");
            } else {
                xabspx = abspx(550f, "w");
            }
            int yabspx;
            // The space left after two 15% answer rows and the 30% question is 40% of the height,
            // and a sixth of it, about 6.67%, is the gap above the top row. The bottom row mirrors
            // it, with its top at 100 − 6.67 − 15 ≈ 78.33%.
            if (i == 0 || i == 1) {
                yabspx = abspx((PoleHeightABS - (PoleHeightABS * otTvHproc / 100 * 2 + PoleHeightABS * vpTvHproc / 100)) / 6, "h");
            } else {
                yabspx = abspx(PoleHeightABS - ((PoleHeightABS - (PoleHeightABS * otTvHproc / 100 * 2 + PoleHeightABS * vpTvHproc / 100)) / 6 + PoleHeightABS * otTvHproc / 100), "h");
            }
            mytxt.setX(xabspx);
            mytxt.setY(yabspx);
            mytxt.setLayoutParams(G);
            otTextViewStr = otvet.get(i);
            // The marker character is dropped and the text shown starts at the second character,
            // so each answer string must be non-empty.
            otTextViewStr = otTextViewStr.substring(1);
            mytxt.setText(otTextViewStr);
            mytxt.setBackgroundResource(R.drawable.mytextotvet);
            mytxt.setTextColor(Color.WHITE);
            mytxt.setTextSize(otvetTextSize);
            mytxt.setGravity(Gravity.CENTER);
            mytxt.setShadowLayer(10, 0, 0, getResources().getColor(R.color.Black));
            gamegoCL2.addView(mytxt);
            // Each index feeds its own set of nine cover views, with the same text and corner.
            switch (i) {
                case 0:
                    otTextViewStr = otvet.get(i);
                    otTextViewStr = otTextViewStr.substring(1);
                    ot1TextVbluradd(otTextViewStr, xabspx, yabspx);
                    break;
                case 1:
                    otTextViewStr = otvet.get(i);
                    otTextViewStr = otTextViewStr.substring(1);
                    ot2TextVbluradd(otTextViewStr, xabspx, yabspx);
                    break;
                case 2:
                    otTextViewStr = otvet.get(i);
                    otTextViewStr = otTextViewStr.substring(1);
                    ot3TextVbluradd(otTextViewStr, xabspx, yabspx);
                    break;
                case 3:
                    otTextViewStr = otvet.get(i);
                    otTextViewStr = otTextViewStr.substring(1);
                    ot4TextVbluradd(otTextViewStr, xabspx, yabspx);
                    break;
            }
        }
    }

    /**
     * Same stepping as the question covers, with 5 px steps: offsets −15 through 20, then 25 for
     * the ninth copy.
     */
    private void ot1TextVbluradd(String label, int axabspx, int ayabspx) {
        int xshag = 5;
        int xsmeshenie = -xshag * 5 + xshag;
        int xmain = xsmeshenie;
        int otvetTextSize = 18;
        Textblur(ottextview1_1, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview1_1);
        Textblur(ottextview1_2, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview1_2);
        Textblur(ottextview1_3, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview1_3);
        Textblur(ottextview1_4, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview1_4);
        Textblur(ottextview1_5, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview1_5);
        Textblur(ottextview1_6, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview1_6);
        Textblur(ottextview1_7, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview1_7);
        Textblur(ottextview1_8, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview1_8);
        Textblur(ottextview1_9, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + xmain + xshag, ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview1_9);
    }

    /**
     * Covers for answer index 1, stepped as in ot1TextVbluradd.
     */
    private void ot2TextVbluradd(String label, int axabspx, int ayabspx) {
        int xshag = 5;
        int xsmeshenie = -xshag * 5 + xshag;
        int xmain = xsmeshenie;
        int otvetTextSize = 18;
        Textblur(ottextview2_1, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview2_1);
        Textblur(ottextview2_2, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview2_2);
        Textblur(ottextview2_3, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview2_3);
        Textblur(ottextview2_4, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview2_4);
        Textblur(ottextview2_5, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview2_5);
        Textblur(ottextview2_6, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview2_6);
        Textblur(ottextview2_7, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview2_7);
        Textblur(ottextview2_8, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview2_8);
        Textblur(ottextview2_9, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + xmain + xshag, ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview2_9);
    }

    /**
     * Covers for answer index 2, stepped as in ot1TextVbluradd.
     */
    private void ot3TextVbluradd(String label, int axabspx, int ayabspx) {
        int xshag = 5;
        int xsmeshenie = -xshag * 5 + xshag;
        int xmain = xsmeshenie;
        int otvetTextSize = 18;
        Textblur(ottextview3_1, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview3_1);
        Textblur(ottextview3_2, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview3_2);
        Textblur(ottextview3_3, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview3_3);
        Textblur(ottextview3_4, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview3_4);
        Textblur(ottextview3_5, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview3_5);
        Textblur(ottextview3_6, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview3_6);
        Textblur(ottextview3_7, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview3_7);
        Textblur(ottextview3_8, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview3_8);
        Textblur(ottextview3_9, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + xmain + xshag, ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview3_9);
    }

    /**
     * Covers for answer index 3, stepped as in ot1TextVbluradd.
     */
    private void ot4TextVbluradd(String label, int axabspx, int ayabspx) {
        int xshag = 5;
        int xsmeshenie = -xshag * 5 + xshag;
        int xmain = xsmeshenie;
        int otvetTextSize = 18;
        Textblur(ottextview4_1, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview4_1);
        Textblur(ottextview4_2, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview4_2);
        Textblur(ottextview4_3, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview4_3);
        Textblur(ottextview4_4, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview4_4);
        Textblur(ottextview4_5, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview4_5);
        Textblur(ottextview4_6, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview4_6);
        Textblur(ottextview4_7, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview4_7);
        Textblur(ottextview4_8, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + (xmain += xshag), ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview4_8);
        Textblur(ottextview4_9, abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"), axabspx + xmain + xshag, ayabspx, label, otvetTextSize);
        gamegoCL2.addView(ottextview4_9);
    }

    /**
     * Styles one cover copy at a pixel position and size: black text with a blur mask whose radius
     * is the text size in pixels, so the letters smear. setTextSize takes sp, and getTextSize
     * reads the result back in pixels.
     */
    private void Textblur(TextView TV, int width, int height, int axabspx, int ayabspx, String label, int textsize) {
        ConstraintLayout.LayoutParams G = new ConstraintLayout.LayoutParams(width, height);
        TV.setX(axabspx);
        TV.setY(ayabspx);
        TV.setLayoutParams(G);
        TV.setText(label);
        TV.setTextColor(Color.BLACK);
        TV.setTextSize(textsize);
        TV.setGravity(Gravity.CENTER);
        TV.setBackgroundResource(R.drawable.mytextvoprosblur);
        TV.setShadowLayer(10, 0, 0, getResources().getColor(R.color.Black));
        TV.getPaint().setMaskFilter(new BlurMaskFilter(TV.getTextSize(), BlurMaskFilter.Blur.NORMAL));
    }

    /**
     * Removing the question covers shows the sharp question added beneath them.
     */
    private void vpTextVblurremove() {
        gamegoCL2.removeView(vptextview1);
        gamegoCL2.removeView(vptextview2);
        gamegoCL2.removeView(vptextview3);
        gamegoCL2.removeView(vptextview4);
        gamegoCL2.removeView(vptextview5);
        gamegoCL2.removeView(vptextview6);
        gamegoCL2.removeView(vptextview7);
        gamegoCL2.removeView(vptextview8);
        gamegoCL2.removeView(vptextview9);
    }

    /**
     * Removes the covers for answer index 0; ot2 through ot4 below do the same for their own
     * views.
     */
    private void ot1TextVblurremove() {
        gamegoCL2.removeView(ottextview1_1);
        gamegoCL2.removeView(ottextview1_2);
        gamegoCL2.removeView(ottextview1_3);
        gamegoCL2.removeView(ottextview1_4);
        gamegoCL2.removeView(ottextview1_5);
        gamegoCL2.removeView(ottextview1_6);
        gamegoCL2.removeView(ottextview1_7);
        gamegoCL2.removeView(ottextview1_8);
        gamegoCL2.removeView(ottextview1_9);
    }

    private void ot2TextVblurremove() {
        gamegoCL2.removeView(ottextview2_1);
        gamegoCL2.removeView(ottextview2_2);
        gamegoCL2.removeView(ottextview2_3);
        gamegoCL2.removeView(ottextview2_4);
        gamegoCL2.removeView(ottextview2_5);
        gamegoCL2.removeView(ottextview2_6);
        gamegoCL2.removeView(ottextview2_7);
        gamegoCL2.removeView(ottextview2_8);
        gamegoCL2.removeView(ottextview2_9);
    }

    private void ot3TextVblurremove() {
        gamegoCL2.removeView(ottextview3_1);
        gamegoCL2.removeView(ottextview3_2);
        gamegoCL2.removeView(ottextview3_3);
        gamegoCL2.removeView(ottextview3_4);
        gamegoCL2.removeView(ottextview3_5);
        gamegoCL2.removeView(ottextview3_6);
        gamegoCL2.removeView(ottextview3_7);
        gamegoCL2.removeView(ottextview3_8);
        gamegoCL2.removeView(ottextview3_9);
    }

    private void ot4TextVblurremove() {
        gamegoCL2.removeView(ottextview4_1);
        gamegoCL2.removeView(ottextview4_2);
        gamegoCL2.removeView(ottextview4_3);
        gamegoCL2.removeView(ottextview4_4);
        gamegoCL2.removeView(ottextview4_5);
        gamegoCL2.removeView(ottextview4_6);
        gamegoCL2.removeView(ottextview4_7);
        gamegoCL2.removeView(ottextview4_8);
        gamegoCL2.removeView(ottextview4_9);
    }

    /**
     * Converts abstract units to pixels on the axis named by wh: "w" scales by WidthPx / 1000, and
     * any other value scales by HeightPx / PoleHeightABS. With WidthPx 1080, 550 becomes 594 px,
     * and results are truncated. It is only called after the layout callback has set the sizes.
     */
    private Integer abspx(Float abs, String wh) {
        int px;
        if (wh.equals("w")) {
            px = (int) (WidthPx * abs / PoleWidthABS);
        } else {
            px = (int) (HeightPx * abs / PoleHeightABS);
        }
        return px;
    }

    /**
     * Handles touches on the field and returns true, so the rest of the gesture, moves included,
     * keeps coming here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Stored before the switch, so ACTION_MOVE events, which the switch ignores, still steer
        // the running game thread.
        touchXpx = event.getX();
        touchYpx = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The first press on a closed question opens it: the flag is stored, all covers
                // come off and the score timer starts.
                if (mycache.read("vpopen").equals("0")) {
                    mycache.write("vpopen", "1");
                    vpTextVblurremove();
                    ot1TextVblurremove();
                    ot2TextVblurremove();
                    ot3TextVblurremove();
                    ot4TextVblurremove();
                    myTimerscore = new Timer();
                    myTimerscore.schedule(new MyTimerUpdateScore(), 0, scoreperiod);
                }
                // Each press starts a new game thread, which runs until movgo turns false.
                movgo = true;
                mymovestart();
                break;
            // Lifting the finger ends the thread's loop and shows the standing pose with no
            // rotation, leaving the hedgehog where it is.
            case MotionEvent.ACTION_UP:
                movgo = false;
                sonicdisplay(sonicStartbitmap, null, null, 0f);
                break;
        }
        return true;
    }

    private void mymovestart() {
        Thread gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Game loop on its own thread: step the hedgehog, test for an answer hit, then sleep. View
     * changes go through sonicdisplay and runOnUiThread.
     */
    @Override
    public void run() {
        while (movgo) {
            mymoving();
            proverka();
            pause();
        }
    }

    /**
     * Tests the hedgehog's center against each answer not yet marked wrong. A hit stores the
     * marker in answer and the index in the cache under "numotvet", then nextvopros acts on it.
     */
    private void proverka() {
        // Координаты центра ежа в процентах
        float sonicCenterXproc = (sonicX + sizesonicStartW / 2) * 100 / PoleWidthABS;
        // Center percentages: sonicX 400 gives (400 + 100) × 100 / 1000 = 50%.
        float sonicCenterYproc = (sonicY + sizesonicStartH / 2) * 100 / PoleHeightABS;

        // Определяем координаты 4-х ответов
        if (otCenterXproc.isEmpty()) {
            // The centers match the boxes laid out in otvetTextV: x is (50 + 200) / 1000 = 25% or
            // 75%, and y is 6.67 + 7.5 ≈ 14.17% or 78.33 + 7.5 ≈ 85.83%.
            otCenterXproc.add(25f);
            otCenterYproc.add(14.166666f);

            otCenterXproc.add(75f);
            otCenterYproc.add(14.166666f);

            otCenterXproc.add(25f);
            otCenterYproc.add(85.83333f);

            otCenterXproc.add(75f);
            otCenterYproc.add(85.83333f);
        }

        // Радиус попадания в ответ
        float HorWotvet = 20f / (100f / otTvWproc);

        // Проверяем попадание
        for (int i = 0; i < 4; i++) {
            // HorWotvet is 20 / (100 / 40) = 8, so a hit needs the center within 8 percentage
            // points of an answer center on both axes, each axis in its own percent. The centers
            // are 50 and about 71.7 points apart, so one pass can hit at most one answer.
            if (!otvetnumberpositionno.contains(i)) {
                if ((Math.abs(sonicCenterXproc - otCenterXproc.get(i)) < HorWotvet) && (Math.abs(sonicCenterYproc - otCenterYproc.get(i)) < HorWotvet)) {
                    String otvetstr = otvet.get(i);
                    // The marker is the first character of the stored answer string.
                    answer = otvetstr.substring(0, 1);
                    mycache.write("numotvet", String.valueOf(i));
                    nextvopros();
                }
            }
        }
    }

    /**
     * A '+' marker ends the question: the cache is reset for the next one, the loop and timer
     * stop, and the score goes to the server. Any other marker goes to myredfonotvet.
     */
    private void nextvopros() {
        if (answer.equals("+")) {
            mycache.write("vpopen", "0");
            mycache.write("gamegohome", "0");
            // An empty "scoremax" makes the next screen start from 1000 rather than resume.
            mycache.write("scoremax", "");
            movgo = false;
            vpnum++;
            mycache.write("vpnum", String.valueOf(vpnum));
            myTimerscore.cancel();
            myhp = new MyHttpURLConnect(context);
            myhp.add("action", "otvetend");
            myhp.add("email", URLEncoder.encode(mycache.read("email")));
            myhp.add("variantid", mycache.read("variantid"));
            myhp.add("vpnum", String.valueOf(vpnum));
            myhp.add("score", String.valueOf(scoremax));
            // nextvopros runs on the game thread, and a task starts on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    new MyReqTask().execute("otvetend");
                }
            });
        } else {
            myredfonotvet();
        }
    }

    /**
     * Runs on the UI thread. The game thread may hit the same wrong answer on several passes
     * before this runnable runs, so the contains check here keeps the penalty and the marked box
     * to once per answer.
     */
    private void myredfonotvet() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The index comes back through the cache key written in proverka.
                int numotvet = Integer.parseInt(mycache.read("numotvet"));
                if (!otvetnumberpositionno.contains(numotvet)) {
                    otvetnumberpositionno.add(numotvet);
                    // Each distinct wrong answer halves the score, truncated: 1000 → 500 → 250.
                    // The third wrong answer leaves only the correct one, and the score drops to
                    // 1.
                    // The timer thread changes the score too, so both hold the activity's lock.
                    synchronized (GameGoAct.this) {
                        scoremax = (int) (scoremax / scoredelenie);
                        if (otvetnumberpositionno.size() > 2) {
                            scoremax = 1;
                        }
                    }
                    // The score background switches to the scoretvbackgroundno drawable now, and
                    // scorecolorint 3 lets the timer flash it over the next ticks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        scoreTV.setBackground(getResources().getDrawable(R.drawable.scoretvbackgroundno));
                        scorecolorint = 3;
                    }

                    // A copy of the answer box with the mytextotvetred background is added on top,
                    // at the same place as in otvetTextV, to mark the answer as wrong.
                    TextView mytxt = new TextView(context);
                    ConstraintLayout.LayoutParams G = new ConstraintLayout.LayoutParams(abspx(otTvWproc * PoleWidthABS / 100, "w"), abspx(PoleHeightABS * otTvHproc / 100, "h"));
                    int xabspx;
                    if (numotvet == 0 || numotvet == 2) {
                        xabspx = abspx(50f, "w");
                    } else {
                        xabspx = abspx(550f, "w");
                    }
                    int yabspx;
                    if (numotvet == 0 || numotvet == 1) {
                        yabspx = abspx((PoleHeightABS - (PoleHeightABS * otTvHproc / 100 * 2 + PoleHeightABS * vpTvHproc / 100)) / 6, "h");
                    } else {
                        yabspx = abspx(PoleHeightABS - ((PoleHeightABS - (PoleHeightABS * otTvHproc / 100 * 2 + PoleHeightABS * vpTvHproc / 100)) / 6 + PoleHeightABS * otTvHproc / 100), "h");
                    }
                    mytxt.setX(xabspx);
                    mytxt.setY(yabspx);
                    mytxt.setLayoutParams(G);
                    String otTextViewStr;
                    otTextViewStr = otvet.get(numotvet);
                    otTextViewStr = otTextViewStr.substring(1);
                    mytxt.setText(otTextViewStr);
                    mytxt.setBackgroundResource(R.drawable.mytextotvetred);
                    mytxt.setTextColor(Color.WHITE);
                    mytxt.setTextSize(18);
                    mytxt.setGravity(Gravity.CENTER);
                    mytxt.setShadowLayer(10, 0, 0, getResources().getColor(R.color.Black));
                    gamegoCL2.addView(mytxt);
                }
            }
        });
    }

    /**
     * Moves the hedgehog one step toward the touch point, in abstract units, and picks its pose.
     */
    private void mymoving() {
        // Offsets from the hedgehog's center to the touch, after the touch is converted to
        // abstract units: with WidthPx 1080, a touch at x 540 is 500 units.
        float rasstX = (touchXpx * PoleWidthABS / WidthPx) - (sonicX + sizesonicWproc * PoleWidthABS / 100 / 2);
        float rasstY = (touchYpx * PoleHeightABS / HeightPx) - (sonicY + sizesonicStartH / 2);
        // Если касание рядом с ежом - еж стоит на месте
        float modulX = Math.abs(rasstX);
        float modulY = Math.abs(rasstY);
        // This is atan of the slope in degrees, between −90 and 90. The sign branches below add
        // back the 90 taken off here, so rot ends as that angle either way, and the left or right
        // facing comes from the bitmap. With rasstX 0 the slope is infinite and the angle is ±90.
        float rot = (float) Math.toDegrees(Math.atan(rasstY / rasstX));
        rot = rot - 90;
        if (rasstX > 0) {
            rot = rot + 180 - 90;
        } else {
            rot = rot + 90;
        }
        // Move only when the touch is outside the dead zone on at least one axis; otherwise show
        // the standing pose.
        if ((modulX > radiusstopX) || (modulY > radiusstopY)) {
            // The axis with the larger offset moves 1 unit per pass and the other moves in
            // proportion, so the path heads straight at the touch. For rasstX −30 and rasstY 60, x
            // falls by 1 / (60 / 30) = 0.5 and y rises by 1.
            float speedproc = 1f;
            if (rasstX < 0) {
                sonicdisplay(sonicLeftbitmap, null, null, null);
                if (modulX < modulY) {
                    sonicX = sonicX - speedproc / (modulY / modulX);
                } else {
                    sonicX = sonicX - speedproc;
                }
            }
            if (rasstX > 0) {
                sonicdisplay(sonicRightbitmap, null, null, null);
                if (modulX < modulY) {
                    sonicX = sonicX + speedproc / (modulY / modulX);
                } else {
                    sonicX = sonicX + speedproc;
                }
            }
            if (rasstY < 0) {
                if (modulY < modulX) {
                    sonicY = sonicY - speedproc / (modulX / modulY);
                } else {
                    sonicY = sonicY - speedproc;
                }
            }
            if (rasstY > 0) {
                if (modulY < modulX) {
                    sonicY = sonicY + speedproc / (modulX / modulY);
                } else {
                    sonicY = sonicY + speedproc;
                }
            }
            // Only position and rotation change here. The pose was set just above, and with rasstX
            // 0 the previous pose stays.
            sonicdisplay(null, (int) (WidthPx * sonicX / PoleWidthABS), (int) (HeightPx * sonicY / PoleHeightABS), rot);
        } else {
            sonicdisplay(sonicStartbitmap, null, null, 0f);
        }
    }

    /**
     * Queues the changes on sonicimg's UI thread, since the game thread calls this; each null
     * argument leaves that property as it is.
     */
    private void sonicdisplay(final Bitmap bitmap, final Integer x, final Integer y, final Float rotation) {
        sonicimg.post(new Runnable() {
            @Override
            public void run() {
                if (x != null) sonicimg.setX(x);
                if (y != null) sonicimg.setY(y);
                if (rotation != null) sonicimg.setRotation(rotation);
                if (bitmap != null) sonicimg.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * A 1 ms sleep per pass, so the speed in units per second depends on how often the thread gets
     * to run.
     */
    private void pause() {
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The back key is always consumed. With the question closed it sends "vpreadno", and the reply
     * handler opens the variant list; with it open, only the timer warning shows.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mycache.read("vpopen").equals("0")) {
                    backpressed = 1;
                    myhp = new MyHttpURLConnect(context);
                    myhp.add("action", "vpreadno");
                    myhp.add("email", URLEncoder.encode(mycache.read("email")));
                    myhp.add("variantid", mycache.read("variantid"));
                    new MyReqTask().execute("vpreadno");
                } else {
                    Toast.makeText(getApplicationContext(), "Ответьте на вопрос!\nТаймер работает!!!", Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Written on every pause, whatever path follows.
        mycache.write("gamegohome", "1");
        // Skipped when a back-key exit already sent its request or the move to the next question
        // has begun, so those exits are not handled twice.
        if ((backpressed == 0) && (nextvp == 0)) {
            // A closed question is reported as left unread with "vpreadno", and the reply finishes
            // this screen.
            if (mycache.read("vpopen").equals("0")) {
                myhp = new MyHttpURLConnect(context);
                myhp.add("action", "vpreadno");
                myhp.add("email", URLEncoder.encode(mycache.read("email")));
                myhp.add("variantid", mycache.read("variantid"));
                new MyReqTask().execute("vpreadno");
            } else {
                Toast.makeText(getApplicationContext(), "Ответьте на вопрос!\nТаймер работает!!!", Toast.LENGTH_LONG).show();
                // Saves the score together with the moment it was saved, so onCreate can subtract
                // the time spent away. Setting "returngame" to "1" makes the next GameGoAct skip
                // the blur and restart the timer at once. This screen finishes, so its timer stops.
                if (myTimerscore != null) myTimerscore.cancel();
                mycache.write("scoremax", String.valueOf(scoremax));
                mycache.write("time", String.valueOf(System.currentTimeMillis()));
                mycache.write("returngame", "1");
                startActivity(new Intent(getApplicationContext(), ReturnGameAct.class));
                finish();
            }
        }
    }
    /**
     * Handles a MyReqTask reply on the UI thread: "function" names the request it answers, and
     * "query" holds the body, parsed as a JSON object.
     */
    private void MyReturn(HashMap<String,String> result)   {
        String jsonans=result.get("query");
        String function=result.get("function");
        // With no function name or no reply body, nothing happens and the activity stays as it is.
        // A missing JSON field ends handling with the server error message.
        if ((function!=null)&&(jsonans!=null)) {
            try{
                JSONObject resjson=new JSONObject(jsonans);
                // A result other than 1 shows the error toast, but handling still goes on to the
                // switch.
                if (resjson.getInt("result")!=1) {
                    Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet),Toast.LENGTH_LONG).show();
                };

                switch (function) {
                    case "otvetend":
                        // retfinish 1 ends the variant: retscore is kept under "varianttime" and
                        // TopVariantAct opens for this variant.
                        if (resjson.getInt("retfinish") == 1) {
                            mycache.write("varianttime",resjson.getString("retscore"));
                            Intent intent = new Intent(getApplicationContext(), TopVariantAct.class);
                            intent.putExtra("variantid", mycache.read("variantid"));
                            intent.putExtra("variantname", mycache.read("variantname"));
                            startActivity(intent);
                        } else {
                            // nextvp keeps this screen's onPause from sending "vpreadno" or
                            // jumping to the return screen while the next question starts.
                            nextvp = 1;
                            mycache.write("vpnum", resjson.getString("retvpnum"));
                            Intent intent = new Intent(getApplicationContext(), GameGoAct.class);
                            intent.putExtra("score", resjson.getString("retscore"));
                            intent.putExtra("vopros", resjson.getString("retvopros"));
                            intent.putExtra("otvet1", resjson.getString("retotvet1"));
                            intent.putExtra("otvet2", resjson.getString("retotvet2"));
                            intent.putExtra("otvet3", resjson.getString("retotvet3"));
                            intent.putExtra("otvet4", resjson.getString("retotvet4"));
                            intent.putExtra("vpnumall", resjson.getString("retvpnumall"));
                            // The new screen starts closed and waits for the first touch before
                            // its timer runs, since nextvopros already set "vpopen" to "0".
                            mycache.write("returngame", "0");
                            startActivity(intent);
                        }
                        // Both branches close this screen.
                        finish();
                        break;

                    case "vpreadno":
                        // Only a back-key exit leads to the variant list; a pause exit just
                        // closes.
                        if (backpressed == 1) {
                            Intent intent = new Intent(getApplicationContext(), VariantsAct.class);
                            startActivity(intent);
                        }
                        finish();
                        break;

                    case "name_function":
                        break;

                    default:
                        Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorfunction1)+function+getResources().getText(R.string.errorfunction2)+jsonans, Toast.LENGTH_LONG).show();
                        break;
                }

            }

            catch (JSONException e) {
                // Also reached when the body is not a JSON object at all.
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.errorotvet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs one MyHttpURLConnect request: myhp.query() off the UI thread, with myhp's MyDialogStart
     * before and MyDialogStop after, then MyReturn with the reply. The single string argument is
     * the function name handed back to MyReturn.
     */
    class MyReqTask extends AsyncTask<String, String, HashMap<String,String>> {
        @Override
        protected HashMap<String,String> doInBackground(String... params) {
            HashMap<String,String> hmans=new HashMap<String, String>();
            hmans.put("function",params[0]);
            hmans.put("query",myhp.query());
            return hmans;
        }

        @Override
        protected void onPostExecute(HashMap<String,String> result) {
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
     * Timer task, every 100 ms on the Timer's thread: takes a point off under the activity's lock,
     * never below 1, then updates the score text on the UI thread.
     */
    private class MyTimerUpdateScore extends TimerTask {
        @Override
        public void run() {
            synchronized (GameGoAct.this) {
                scoremax = (int) (scoremax - scoreminusvperiod);
                // The floor of 1 also lifts a negative value restored in onCreate.
                if (scoremax < 1) {
                    scoremax = 1;
                }
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Flash after a wrong answer: from 3 the ticks show normal, then "no",
                        // then normal, and normal from then on once the counter falls below 1.
                        // Without a wrong answer the counter stays below 1 and the normal
                        // background is set on each tick.
                        if ((scorecolorint == 3) || (scorecolorint == 1) || (scorecolorint < 1)) {
                            scoreTV.setBackground(getResources().getDrawable(R.drawable.scoretvbackground));
                        } else {
                            scoreTV.setBackground(getResources().getDrawable(R.drawable.scoretvbackgroundno));
                        }
                        scorecolorint--;
                    }
                    scoreTV.setText(String.valueOf(scoremax));
                }
            });
        }
    }
}
