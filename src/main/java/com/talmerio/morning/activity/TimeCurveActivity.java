/*
 * Shows the stored alarms and reminders as cards strung along an animated curve, lets the user
 * expand, edit, save or swipe away each card, and schedules or cancels the matching system alarms.
 * onCreate loads both tables, merges them by creation time into combineList, and inflates one
 * hidden card per entry into rlContainer, so child i always stands for entry i; the curve then
 * reports wobbling points, and the handler copies them onto the cards. Each card's tag string
 * carries its size state in its first character ("1" small, "2" or "4" middle, "3" alarm expanded,
 * "8" reminder expanded), followed by ",currIndex" and its index. The animation methods read and
 * rewrite that character, and the shared isAniming flag keeps taps, drags and saves out while one
 * runs. Child activities report back through onActivityResult, which either patches one card in
 * place or reloads the whole screen.
 */
package com.talmerio.morning.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.umeng.analytics.MobclickAgent;
import com.talmerio.morning.R;
import com.talmerio.morning.dbhelper.DBHelper;
import com.talmerio.morning.impl.IOnContrlPointChanged;
import com.talmerio.morning.impl.IWobblePoint;
import com.talmerio.morning.mode.AlarmClockTable;
import com.talmerio.morning.mode.RemindMode;
import com.talmerio.morning.receiver.AlarmReceiver;
import com.talmerio.morning.utils.AppConfig;
import com.talmerio.morning.utils.CommonUtil;
import com.talmerio.morning.utils.FastBlur;
import com.talmerio.morning.utils.MyPopupWindow;
import com.talmerio.morning.utils.RingUtil;
import com.talmerio.morning.widget.CurveView;
import com.talmerio.morning.widget.MyScrollView;
import com.talmerio.morning.widget.WiperSwitch;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * The lint suppression covers the many touch listeners here that consume events and decide taps
 * themselves, so they never call performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class TimeCurveActivity extends Activity {
    /**
     * Parent of every card. Child i is built from combineList.get(i), and positioning, tag
     * indices, saving and deletion all rely on that one-to-one order.
     */
    private RelativeLayout rlContainer = null;
    /**
     * Set true on the first pre-draw pass of rlContainer and never cleared.
     */
    private boolean hasMeasured = false;
    private CurveView curveView = null;
    /**
     * Read by the handler. While true, wobble messages no longer move or resize the cards.
     */
    private boolean isEditMode = false;
    /**
     * Alarm rows as queried. combineList moves every row out of this list, so it is empty once
     * onCreate has finished.
     */
    private List<AlarmClockTable> list = new ArrayList<AlarmClockTable>();

    /**
     * Reminder rows. They are emptied the same way as list while combineList merges them.
     */
    private List<RemindMode> listRemindModels = new ArrayList<RemindMode>();

    /**
     * Card currently in an alarm size animation. smallToMiddle, middleToSmall, middleToBig and
     * bigToMiddle each reassign it, and their update and end listeners act on whatever card it
     * holds when they fire.
     */
    private LinearLayout llContainer;
    private int etAlarmNameHeight = 0;

    /**
     * Latest curve points delivered by IWobblePoint, one per card, in card order. The handler
     * reads them.
     */
    private List<Point> currList = new ArrayList<Point>();

    /**
     * Layout params built per card by the handler. If neither cast succeeds for a card, the params
     * object from the previous card is used for it.
     */
    private RelativeLayout.LayoutParams lp = null;
    /**
     * Screen side per curve point: -1 for the left half and 1 for the right. It is filled on the
     * first wobble message only, so a card keeps the same side while its point wobbles across the
     * middle.
     */
    private List<Integer> listDirection = new ArrayList<Integer>();

    /**
     * x is the centred left position of a middle-sized card, set by smallToMiddle. y is that
     * card's top before middleToBig lifts it, and bigToMiddle returns to it.
     */
    private PointF oriMiddlePoint = new PointF();
    private Handler handler;

    /**
     * Content width of a small alarm card, 120dp in pixels. Small alarm cards are laid out at this
     * width plus 6dp.
     */
    private int smallWidth = 0;

    /**
     * Value in dp set at the end of smallToMiddle. bigToMiddle sizes the card it shrinks to
     * textWidth + 112 dp.
     */
    private int textWidth = 0;
    /**
     * Middle card width in pixels, computed by smallToMiddle as the widest text plus 126dp.
     * middleToSmall uses the measured width instead while this is still 0.
     */
    private int llContainerWidth = 0;

    /**
     * Alarms and reminders in creation-time order, holding both AlarmClockTable and RemindMode
     * objects. The code tells them apart by casting and catching the failure.
     */
    private List<Object> combineList = new ArrayList<Object>();
    /**
     * Current vertical scroll offset of myScrollView, clamped at 0. It is added to every vertical
     * target of an expanding card so that the card centres in the visible part of the list rather
     * than at the list's top.
     */
    private int scrollHeight = 0;

    /**
     * Reminder card X before smallToBig. bigToSmall animates back to it.
     */
    private float oriRemindX = 0;

    /**
     * X of the card before smallToMiddle, where middleToSmall sends it back. One field serves all
     * cards, so it holds the value from the last card that went to middle size.
     */
    private float oriSmallX;

    /**
     * Reminder card top before smallToBig. bigToSmall returns the card to it.
     */
    private int oriRemindTopMargin = 0;
    /**
     * Set when a card animation starts and cleared in that animation's end listener. Taps, drags,
     * saves and state changes check it and do nothing while it is true.
     */
    private boolean isAniming = false;
    // Wobble控制变量
    private boolean canStartWobble = true;// 一些操作是否允许curve开启wobble，默认是true
    /**
     * Shared database helper, obtained in initData. initRemindData uses it, so it must run after
     * initData.
     */
    private DBHelper dbhelper;

    /**
     * Alarm table access, used for saving toggles and edits and for deleting swiped alarms.
     */
    private Dao<AlarmClockTable, Integer> alarmDao;

    /**
     * Alarm the save button writes into. It is reassigned from combineList by the button's tag
     * before each save.
     */
    private AlarmClockTable mAlarmClockTable;
    private Dao<RemindMode, Integer> remindDao;

    /**
     * Reminder icon size captured before smallToBig shrinks the icon to 0, so bigToSmall can grow
     * it back.
     */
    private int oriRemindIvIconWidth;
    private int oriRemindIvIconHeight;

    /**
     * Fade animations for the plus button, loaded on its first click and reused afterwards.
     */
    private Animation alphaHide;
    private Animation alphaShow;

    /**
     * Small clock icon side, 26dp in pixels. middleToSmall returns the icon to this size in both
     * dimensions.
     */
    private int oriSmallIvClockWidth;

    /**
     * Small time text size in sp. It is cached from the first card that goes to middle size and
     * reused for every later shrink.
     */
    private int oriSmallTvAlarmTextSize;

    /**
     * Popup with the add-alarm and add-reminder choices. Each plus click creates it again.
     */
    private MyPopupWindow myPopupWindow;
    /**
     * List that scrolls the cards. Card drags lock and unlock its scrolling.
     */
    private MyScrollView myScrollView;

    /**
     * Every call resets the shared Resources configuration to defaults before returning it.
     * Anything this activity reads through it, including colours and styled values, is therefore
     * resolved under the default configuration rather than the system font scale.
     */
    @Override
    public Resources getResources() {// 禁止应用内设置字体的功能
        Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * Stores the small icon width under the key "oriSmallIvClockWidth". onCreate recomputes that
     * width from 26dp on every creation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("oriSmallIvClockWidth", oriSmallIvClockWidth);
    }

    /**
     * The order of steps matters. requestWindowFeature has to come before setContentView. The
     * theme is applied before inflation so that styled attributes resolve from it. The data steps
     * run load, merge, build. addData has to create the children before init and initButtons
     * attach listeners to them.
     */
    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pixel width of a small alarm card's content, used by the handler and the middle-size
        // animations.
        smallWidth = CommonUtil.getInstance().dp2px(this, 120);
        oriSmallIvClockWidth = dp2px(26);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The saved theme style id, falling back to R.style.Bule. setTheme must precede
        // setContentView for the layout to pick it up.
        int theme = AppConfig.getAppConfig(this).getIntValue(
                "theme", R.style.Bule);
        this.setTheme(theme);
        setContentView(R.layout.activity_time_curve);
        curveView = (CurveView) findViewById(R.id.curveView);
        // Finds the scroll view, tracks its offset and installs the pull-down gesture. Later steps
        // read myScrollView, so this comes before them.
        getScrollViewHeight();
        // Requests hardware acceleration for the whole window, under which the many per-frame
        // alpha, size and margin animations run.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        initData();
        initRemindData();
        combineList();
        addData();
        init();
        initBottomPlusClick();
        setBlankClick();
    }

    /**
     * 设置空白处的点击事件
     */
    private void setBlankClick() {
        // A tap on empty curve area collapses every open card at once.
        curveView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                smallAllViews();
            }
        });
    }

    /**
     * 一次性收小所有view
     */
    private void smallAllViews() {
        // Walks the children in order and stops at the first child without a tag. Reminder cards
        // tagged "8" shrink through bigToSmall, and alarm cards tagged "2" or "4" shrink through
        // middleToSmall, each after its first tag character is rewritten to "1". For example
        // "2,currIndex4" becomes "1,currIndex4" before middleToSmall runs. Cards tagged "3" are
        // left expanded.
        for (int i = 0; i < rlContainer.getChildCount(); i++) {
            if (rlContainer.getChildAt(i).getTag() == null) {
                break;
            }
            if (!rlContainer.getChildAt(i).getTag().toString()
                    .startsWith("1")) {// 如果不小时才进入if条件语句块
                if (rlContainer.getChildAt(i).getTag().toString()
                        .startsWith("8")) {// 如果是8
                    String strTemp = rlContainer.getChildAt(i).getTag()
                            .toString();
                    rlContainer.getChildAt(i).setTag("1"
                            + strTemp.substring(1));
                    bigToSmall(rlContainer.getChildAt(i));
                } else if (rlContainer.getChildAt(i).getTag().toString()
                        .startsWith("2")
                        || rlContainer.getChildAt(i).getTag().toString()
                        .startsWith("4")) {// 如果不是1也不是8 (2或者4)
                    String strTemp = rlContainer.getChildAt(i).getTag()
                            .toString();
                    rlContainer.getChildAt(i).setTag("1"
                            + strTemp.substring(1));
                    middleToSmall(rlContainer.getChildAt(i));
                }
            }
        }
    }

    /**
     * Records the scroll offset for the expansion animations, and turns a downward pull that
     * begins while the list is at its top into a jump to MainActivity.
     */
    private void getScrollViewHeight() {
        myScrollView = (MyScrollView) findViewById(R.id.my_scrollview);
        myScrollView.setOnScrollListener(new MyScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // Overscroll can report a negative offset. Clamping keeps the centred targets from
                // moving above the visible area.
                scrollHeight = t < 0 ? 0 : t;
            }
        });
        myScrollView.setOnTouchListener(new View.OnTouchListener() {
            private float startYY;
            private float endYY;

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                // The listener only observes. It returns false at the end, so the scroll view
                // still receives every event and scrolls normally.
                Log.d("tag", "onTouch!");
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        // While a card drag has locked scrolling, a release is not treated as a
                        // pull.
                        if (!myScrollView.isAllowScroll()) return false;
                        Log.e("tag", "startYY=" + startYY + ",endYY=" + endYY);
                        if (myScrollView.isAtTop()) {
                            // The release position is compared only when the list is at its top at
                            // release time.
                            endYY = event.getY();
                            // Opens MainActivity only if the finger moved more than 30 px down
                            // from the point captured on the first move at the top. Start 100 and
                            // end 150 gives 50 and opens it; end 120 gives 20 and does not.
                            if (startYY != -100 && endYY - startYY > 30) {
                                startActivity(new Intent(TimeCurveActivity.this, MainActivity.class));
                                overridePendingTransition(R.anim.activity_close_in, R.anim.activity_close_out);
                            }
                        }
                        // The next gesture captures its own start.
                        startYY = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // startYY is 0 only until the first move seen at the top of the list in
                        // this gesture, so the start point is captured once per gesture.
                        if (myScrollView.isAtTop() && startYY == 0) {
                            startYY = event.getY();
                        }
                        break;
                }
                return false;
            }
        });
    }

    /**
     * 初始化底部的"+"按钮点击事件
     */
    private void initBottomPlusClick() {
        // The plus button collapses the cards, hides itself, pauses the curve, fades all cards and
        // blurs the screen behind a popup with two choices. Add alarm opens the time screen with
        // request 999; add reminder opens AddRemindActivity with request 100. Dismissing the popup
        // undoes each of those steps.
        findViewById(R.id.rl_plus).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Closes any open card first so the popup and blur cover cards at their small
                // size.
                smallAllViews();// 收起所有大view
                // Loaded lazily on the first click and kept for later clicks.
                if (alphaHide == null || alphaShow == null) {
                    alphaHide = AnimationUtils.loadAnimation(
                            TimeCurveActivity.this, R.anim.alpha_hide);
                    alphaShow = AnimationUtils.loadAnimation(
                            TimeCurveActivity.this, R.anim.alpha_show);
                }
                findViewById(R.id.rl_plus).startAnimation(alphaHide);
                findViewById(R.id.rl_plus).setVisibility(View.GONE);
                // Made unclickable as well as hidden so a second tap cannot stack another popup.
                findViewById(R.id.rl_plus).setClickable(false);
                // The first listener handles the add-alarm choice and the second the add-reminder
                // choice.
                myPopupWindow = MyPopupWindow.getInstance().createAlarmChoice(
                        TimeCurveActivity.this, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(TimeCurveActivity.this, AlarmUpdataTimeActivitry.class);
                                intent.putExtra("isAdd", true);
                                startActivityForResult(intent, 999);
                                // Allows onResume to restart the curve when the time screen
                                // returns.
                                canStartWobble = true;
                                myPopupWindow.dismiss();
                            }
                        }, new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                startActivityForResult(new Intent(
                                        TimeCurveActivity.this,
                                        AddRemindActivity.class), 100);
                                myPopupWindow.dismiss();
                            }
                        });
                // Pausing stops the points, so the cards do not move under the popup. onDismiss
                // restarts the curve.
                curveView.pauseWobble();
                // A freshly created View is never a child of rlContainer, so the comparison inside
                // matches no card and every card fades out.
                alphaHideOtherViews(new View(TimeCurveActivity.this));
                myPopupWindow.showAtLocation(
                        (View) findViewById(R.id.rl_root),
                        Gravity.BOTTOM, 0, 0);
                // The dismiss listener is attached after showing, but before any dismissal can
                // happen, so it covers every way the popup closes.
                myPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onDismiss() {
                        curveView.reStartWobble();
                        alphaShowOtherViews(new View(TimeCurveActivity.this));
                        // A radius of 0 puts back the root background saved before the first blur.
                        applyBlur(0f);
                        findViewById(R.id.rl_plus).startAnimation(
                                alphaShow);
                        findViewById(R.id.rl_plus).setVisibility(
                                View.VISIBLE);
                        findViewById(R.id.rl_plus).setClickable(true);
                    }
                });
                // The choice view slides up from the bottom as the popup appears.
                myPopupWindow.getAlarmChoiceView().startAnimation(
                        AnimationUtils.loadAnimation(
                                TimeCurveActivity.this,
                                R.anim.anim_translate_from_bottom));
                // Runs after the popup is shown and the card fades have begun. It snapshots the
                // window through its drawing cache and blurs that image into the root background.
                applyBlur(20f);// 背景虚化
            }
        });
    }

    /**
     * On a query failure, list keeps its empty initial value, so the screen shows no alarms.
     */
    private void initData() {
        dbhelper = DBHelper.getInstance(this);
        try {
            alarmDao = dbhelper.getAlarmClockDao();
            list = alarmDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Placeholder until addData and the save button reassign it.
        mAlarmClockTable = new AlarmClockTable();
    }

    /**
     * Uses dbhelper from initData. On failure listRemindModels stays empty, so no reminder cards
     * appear.
     */
    private void initRemindData() {
        try {
            remindDao = dbhelper.getAddRemindDao();
            listRemindModels = remindDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the creation times of all alarms and then all reminders into one list. Index i
     * below list.size() therefore stands for alarm i, and any higher index stands for reminder i -
     * list.size(). Nothing is merged when both lists are empty.
     */
    private void combineList() {
        ArrayList<Long> time = new ArrayList<Long>();
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                // Alarm creation times are converted to Long so both kinds compare in the same
                // list.
                time.add(Long.valueOf(list.get(i).getCreattime()));
            }
        }
        if (listRemindModels.size() > 0) {
            for (int i = 0; i < listRemindModels.size(); i++) {
                time.add(listRemindModels.get(i).getCreattime());
            }
        }
        if (time.size() > 0)
            addcombineList(time);
    }

    /**
     * Moves the entry with the earliest remaining creation time into combineList, then recurses
     * until no times remain. Example: alarms created at 30 and 10, reminder at 20, gives time
     * [30,10,20]. Minimum index 1 is below 2, so alarm 10 is taken and the lists become [30] and
     * [30,20]. Now index 1 is above 0, so reminder 20 is taken. Alarm 30 comes last.
     */
    public void addcombineList(ArrayList<Long> time) {
        // The boundary is recomputed against the current, already shortened alarm list, which
        // keeps it in step with the shrinking time list.
        if (getMinNum(time) > list.size() - 1) {
            combineList.add(listRemindModels.get(getMinNum(time)
                    - list.size()));
            listRemindModels.remove(getMinNum(time) - list.size());
        } else {
            combineList.add(list.get(getMinNum(time)));
            list.remove(getMinNum(time));
        }
        // Removing the chosen time after the entry keeps time positions aligned with both lists.
        // Recursion goes one level deep per item.
        time.remove(getMinNum(time));
        if (time.size() > 0)
            addcombineList(time);
    }

    /**
     * Returns the index of the first smallest value. The strict comparison keeps the earliest
     * index on ties, so [5,3,3] gives 1. An empty list gives 0.
     */
    public static int getMinNum(ArrayList<Long> args) {
        int min = 0;
        for (int i = 0; i < args.size(); i++) {
            if (args.get(i) < args.get(min)) {
                min = i;
            }
        }
        return min;
    }

    /**
     * Checkboxes of the card being built. The array is replaced for every card, so after addData
     * it holds the last card's boxes; the save button finds its own card's boxes again by id.
     */
    private CheckBox[] checkBoxs;

    /**
     * Weekday checkbox ids. Position j is the day number stored in the repeat string, 0 to 6.
     */
    private int[] checkboxid = new int[]{R.id.addalarm_checkbox1,
            R.id.addalarm_checkbox2, R.id.addalarm_checkbox3,
            R.id.addalarm_checkbox4, R.id.addalarm_checkbox5,
            R.id.addalarm_checkbox6, R.id.addalarm_checkbox7};

    /**
     * One value shared by all cards. It is set from the last card built, changed by any card's
     * radio group, and recomputed from the saving card's radio group just before that card saves.
     */
    private int lock_index = 0;

    /**
     * For each combineList entry, inflates either an alarm card or, when the alarm cast fails, a
     * reminder card. It fills the card from the entry, wires its controls and adds it hidden. The
     * handler shows each card when it first positions it.
     */
    public void addData() {
        rlContainer = (RelativeLayout) findViewById(R.id.rl_container);
        for (int i = 0; i < combineList.size(); i++) {
            try {
                // Throws ClassCastException for a RemindMode entry, which jumps to the reminder
                // branch below.
                mAlarmClockTable = (AlarmClockTable) combineList
                        .get(i);
                final LinearLayout card = (LinearLayout) getLayoutInflater()
                        .inflate(R.layout.activity_test_expand,
                                rlContainer, false);
                // Ids start at 10000 so they stay apart from the layout's own resource ids: child
                // i gets id i + 10000.
                card.setId(i + 10000);
                // Starts in the small state. initButtons later writes the same tag onto every
                // child, reminder cards included.
                card.setTag("1,currIndex" + i);

                GradientDrawable shapeDrawable = (GradientDrawable) card.getBackground();
                // Alpha 160 of 255 keeps the card translucent over the curve. The middle and big
                // states animate it to 200 and 220.
                shapeDrawable.setAlpha(160);
                card.setBackgroundDrawable(shapeDrawable);

                // Fixed copy of the loop index, used later by the time row to tell the time screen
                // which entry to edit.
                final int index_int = i;
                LinearLayout addalarm_ring_lay = (LinearLayout) card
                        .findViewById(R.id.addalarm_ring_lay);
                TextView alarm_sure = (TextView) card
                        .findViewById(R.id.alarm_sure);
                // The save button and the switch carry the entry index as their tag, so their
                // callbacks can find the alarm in combineList.
                alarm_sure.setTag(i);
                final TextView alarmtime = (TextView) card
                        .findViewById(R.id.addalarm_time);

                final TextView alarmname_small = (TextView) card.findViewById(R.id.tv_alarm_small);

                final TextView ringname = (TextView) card
                        .findViewById(R.id.addalarm_ring_name);
                // Card-local list of checked day strings, kept by the checkbox listeners. Here it
                // is only logged; the save button rebuilds the days from the checkboxes
                // themselves.
                final List<String> week_choice = new ArrayList<String>();
                checkBoxs = new CheckBox[7];
                for (int j = 0; j < 7; j++) {
                    checkBoxs[j] = (CheckBox) card
                            .findViewById(checkboxid[j]);
                    final String index = j + "";

                    checkBoxs[j].setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {
                                public void onCheckedChanged(
                                        CompoundButton btn, boolean ischeck) {
                                    // Unchecking a day, or checking one already present, removes
                                    // the day string. Removing a string that is absent changes
                                    // nothing.
                                    if (ischeck && !week_choice.contains(index)) {
                                        week_choice.add(index);
                                    } else {
                                        week_choice.remove(index);
                                    }
                                    Log.v("", week_choice.toString());
                                }
                            });

                }

                WiperSwitch alarm_switch = (WiperSwitch) card
                        .findViewById(R.id.addalarm_wiperswitch);
                alarm_switch.setTag(i);
                alarm_switch
                        .setOnChangedListener(new WiperSwitch.OnChangedListener() {
                            // Recolours the icon and time for any card state. It writes to the
                            // database and the scheduler only while the card is middle-sized (tag
                            // "2"); in other states the change stays visual until the save button
                            // reads the switch.
                            public void OnChanged(WiperSwitch wiperSwitch,
                                                  boolean checkState) {
                                if (!checkState) {
                                    ((ImageView) card.findViewById(R.id.iv_icon_clock)).setImageResource(R.drawable.icon_bule_addalarm_grey);
                                    alarmtime.setTextColor(getResources().getColor(R.color.grey_heavy));
                                } else {
                                    // Uses the colour at index 0 and the drawable at index 4 of
                                    // my_styleable from the current theme. The array is recycled
                                    // once both are read.
                                    TypedArray ta = TimeCurveActivity.this.getTheme().obtainStyledAttributes(R.styleable.my_styleable);
                                    int color = ta.getColor(0, 0);
                                    ImageView ivClock = ((ImageView) card.findViewById(R.id.iv_icon_clock));
                                    Drawable drawable = ta.getDrawable(4);
                                    ivClock.setImageDrawable(drawable);
                                    Log.d("tag", "color is:" + color);
                                    alarmtime.setTextColor(color);
                                    ta.recycle();
                                }
                                if (card.getTag().toString().substring(0, 1).equals("2")) {
                                    AlarmClockTable alarmClockTable = (AlarmClockTable) combineList
                                            .get(Integer.parseInt(wiperSwitch
                                                    .getTag().toString()));
                                    alarmClockTable.setEnable(checkState);
                                    // A one-shot alarm whose time has passed rings at that time's
                                    // next occurrence.
                                    if (checkState && (alarmClockTable.getRepeat().equals("") || alarmClockTable.getRepeat().equals("[]"))) {
                                        // Example: set for 07:00 yesterday while it is 09:00
                                        // today. One day (86400000 ms) gives 07:00 today, which is
                                        // still not later than now, so a second step gives 07:00
                                        // tomorrow. This happens only when switching on and when
                                        // the repeat string is "" or "[]".
                                        while (alarmClockTable.getTime() <= System.currentTimeMillis()) {
                                            alarmClockTable.setTime(alarmClockTable.getTime() + 86400000L);
                                        }
                                    }
                                    try {
                                        // Stores first, then addAlarm schedules the broadcast, or
                                        // cancels it when the alarm is now disabled.
                                        alarmDao.update(alarmClockTable);
                                        addAlarm(alarmClockTable);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.e("tag",
                                            "->" + card.getTag().toString());
                                }
                            }
                        });
                CheckBox shakebt = (CheckBox) card
                        .findViewById(R.id.addalarm_shake);
                EditText alarmname = (EditText) card
                        .findViewById(R.id.addalarm_name);
                final RadioGroup unlockGroup = (RadioGroup) card
                        .findViewById(R.id.addalarm_radiogroup);
                final RadioButton no_lock = (RadioButton) card
                        .findViewById(R.id.addalarm_radio1);
                final RadioButton line_lock = (RadioButton) card
                        .findViewById(R.id.addalarm_radio2);
                final RadioButton count_lock = (RadioButton) card
                        .findViewById(R.id.addalarm_radio3);
                final RadioButton funny_lock = (RadioButton) card
                        .findViewById(R.id.addalarm_radio4);
                // 点击声音
                addalarm_ring_lay.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Only an expanded card ("3") opens the ring picker. In any other state a
                        // tap on the ring row advances the card's size like a tap on the card.
                        if (card.getTag().toString().startsWith("3")) {
                            Intent intent = new Intent(TimeCurveActivity.this, ChoiceRingActivity.class);
                            // The clicked row's third parent is the card. Its position among the
                            // children is sent as "index", and it equals the combineList index
                            // because addData adds one child per entry in order.
                            LinearLayout llCard = (LinearLayout) v.getParent()
                                    .getParent().getParent();
                            for (int i = 0; i < rlContainer.getChildCount(); i++) {
                                if (rlContainer.getChildAt(i) == llCard) {
                                    intent.putExtra("index", i);
                                    break;
                                }
                            }
                            TimeCurveActivity.this.startActivityForResult(intent,
                                    100);
                        } else {
                            reAnim(card);
                        }
                    }
                });
                // Shows only the clock time of the stored milliseconds.
                alarmtime.setText(CommonUtil.getInstance().timeMillisToStringJustTime(mAlarmClockTable.getTime()));
                // 点击时间
                alarmtime.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Same rule for the time row. An expanded card opens the time screen with
                        // the entry index and the update flag, and request 100 with result 1
                        // brings the new text back.
                        if (card.getTag().toString()
                                .startsWith("3")) {
                            Intent intent =
                                    new Intent(TimeCurveActivity.this, AlarmUpdataTimeActivitry.class);
                            intent.putExtra("index", index_int);
                            intent.putExtra("isupdata", true);
                            TimeCurveActivity.this.startActivityForResult(intent,
                                    100);
                        } else {
                            reAnim(card);
                        }
                    }
                });
                // 初始化
                alarmname_small.setText(mAlarmClockTable.getName());
                // Both name views start with the stored name. The small label is later refreshed
                // from the edit field when saving.
                ringname.setText(mAlarmClockTable.getRingname());
                alarmname.setText(mAlarmClockTable.getName());
                // Disabled alarms show the grey icon and a grey time. Enabled ones take the
                // theme's colour and icon.
                if (!mAlarmClockTable.isEnable()) {
                    ImageView ivClock = ((ImageView) card.findViewById(R.id.iv_icon_clock));
                    ivClock.setImageResource(R.drawable.icon_bule_addalarm_grey);
                    alarmtime.setTextColor(getResources().getColor(R.color.grey_heavy));
                } else {
                    TypedArray ta = TimeCurveActivity.this.getTheme().obtainStyledAttributes(R.styleable.my_styleable);
                    int color = ta.getColor(0, 0);
                    ImageView ivClock = ((ImageView) card.findViewById(R.id.iv_icon_clock));
                    Drawable drawable = ta.getDrawable(4);
                    ivClock.setImageDrawable(drawable);
                    Log.d("tag", "color is:" + color);
                    alarmtime.setTextColor(color);
                    ta.recycle();
                }

                // Parses a repeat string such as "[1,3,5]" into "1,3,5" and checks each listed box
                // after trimming. Both "" and "[]" leave one empty part, which is skipped. Day
                // numbers are positions in checkboxid, so they range from 0 to 6.
                String[] repeat = mAlarmClockTable.getRepeat()
                        .toString().replace("[", "").replace("]", "")
                        .split(",");
                for (int z = 0; z < repeat.length; z++) {
                    if (!repeat[z].equals("")) {
                        checkBoxs[Integer.parseInt(repeat[z].trim())]
                                .setChecked(true);
                    }
                }

                // Reflects the stored switch, vibrate and unlock settings on the card's controls.
                alarm_switch.setChecked(mAlarmClockTable.isEnable());
                shakebt.setChecked(mAlarmClockTable.isShake());
                lock_index = mAlarmClockTable.getUnlock();
                // Unlock values 0 to 3 select the four radio buttons. Any other value leaves none
                // checked.
                switch (lock_index) {
                    case 0:
                        no_lock.setChecked(true);
                        break;
                    case 1:
                        line_lock.setChecked(true);
                        break;
                    case 2:
                        count_lock.setChecked(true);
                        break;
                    case 3:
                        funny_lock.setChecked(true);
                        break;
                }
                unlockGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radiogroup,
                                                 int indexId) {
                        // Maps the checked button back to its unlock number in the shared
                        // lock_index.
                        if (indexId == no_lock.getId()) {
                            lock_index = 0;
                        } else if (indexId == line_lock.getId()) {
                            lock_index = 1;
                        } else if (indexId == count_lock.getId()) {
                            lock_index = 2;
                        } else if (indexId == funny_lock.getId()) {
                            lock_index = 3;
                        }
                    }
                });
                // Save flow: finds the alarm by the button's tag, copies every field from the card
                // into it, computes the next ring time, stores and schedules it, then collapses
                // the card.
                alarm_sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            int index = Integer.parseInt(v.getTag().toString());
                            mAlarmClockTable = (AlarmClockTable) combineList
                                    .get(index);
                        }
                        // The button's grandparent is the card. All fields are read from it, not
                        // from views captured when the card was built.
                        LinearLayout llCard = (LinearLayout) v.getParent()
                                .getParent();

                        EditText alarmname = (EditText) llCard
                                .findViewById(R.id.addalarm_name);
                        // Keeps the small label in sync with the edited name.
                        alarmname_small.setText(alarmname.getText().toString());
                        mAlarmClockTable.setName(alarmname
                                .getText().toString());

                        WiperSwitch alarm_switch = (WiperSwitch) llCard
                                .findViewById(R.id.addalarm_wiperswitch);
                        mAlarmClockTable.setEnable(alarm_switch
                                .isNowStatus());
                        List<String> week_choice = new ArrayList<String>();
                        for (int j = 0; j < 7; j++) {
                            if (((CheckBox) llCard
                                    .findViewById(checkboxid[j]))
                                    .isChecked()) {
                                week_choice.add(j + "");
                            }
                        }

                        // Stored in the form "[1,3]". List.toString gives "[1, 3]" and the spaces
                        // are stripped; no checked days gives "[]".
                        mAlarmClockTable.setRepeat(week_choice.toString()
                                .replace(" ", ""));

                        TextView ringname = (TextView) llCard
                                .findViewById(R.id.addalarm_ring_name);
                        mAlarmClockTable.setRingname(ringname.getText()
                                .toString());
                        // The ring path was put on this card's alarm when its ring was chosen.

                        CheckBox shakebt = (CheckBox) llCard
                                .findViewById(R.id.addalarm_shake);
                        // The ring path itself is not read here; it is already on the alarm from
                        // the picker result.
                        mAlarmClockTable.setShake(shakebt.isChecked());

                        TextView alarmtime = (TextView) llCard
                                .findViewById(R.id.addalarm_time);
                        // First takes the time from the displayed HH:mm text. The branches below
                        // then replace it with a full date and time.
                        mAlarmClockTable.setTime(
                                CommonUtil.getInstance().StringTotimeMillisJustTime(
                                        alarmtime.getText().toString())
                        );
                        if (!mAlarmClockTable.isEnable()){
                            alarmtime.setTextColor(getResources().getColor(R.color.grey_heavy));
                        }

                        long currTime = System.currentTimeMillis();
                        String currTimeStr = CommonUtil.getInstance().timeMillisToString(currTime);
                        // Builds today's date string plus the shown time and ":00", such as
                        // today's date followed by " 07:30:00", which is then parsed to
                        // milliseconds.
                        currTimeStr = currTimeStr + " " + alarmtime.getText().toString() + ":00";
                        // Without repeat days, the alarm rings today if that time is still ahead,
                        // otherwise at the same time tomorrow. At 09:00 a setting of 07:30 gives
                        // tomorrow at 07:30, and 10:00 gives today at 10:00.
                        if (week_choice.toString().equals("") || week_choice.toString().equals("[]")) {// 没有设置循环的时候设置时间就是闹钟时间
                            if(CommonUtil.getInstance().StringToTimeMillis(currTimeStr)>System.currentTimeMillis()) {
                                mAlarmClockTable
                                        .setTime(CommonUtil.getInstance().StringToTimeMillis(currTimeStr));
                            }else{
                                mAlarmClockTable
                                        .setTime(CommonUtil.getInstance().StringToTimeMillis(currTimeStr) + 86400000L);
                            }
                        } else {
                            // Drops the brackets of the stored repeat string, so "[1,3]" gives
                            // ["1","3"].
                            String[] repeatDays = mAlarmClockTable.getRepeat()
                                    .substring(1, mAlarmClockTable.getRepeat().length() - 1).split(",");

                            Calendar calendar = Calendar.getInstance();// 获得当前时间
                            // Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday.
                            // Subtracting 1 gives 0 to 6, matching the checkbox positions;
                            // Wednesday, 4, becomes 3.
                            int todayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                            long currTime1 = System.currentTimeMillis();
                            if (CommonUtil.getInstance().StringToTimeMillis(currTimeStr) > currTime1) {
                                Log.e("tag", "设置的时间：" + currTimeStr + "，转成毫秒：" + CommonUtil.getInstance().StringToTimeMillis(currTimeStr) + "当前时间：" + CommonUtil.getInstance().timeMillisToStringAll(currTime1) + "，转成毫秒：" + currTime1);
                                boolean isExist = false;
                                // When the time is still ahead today and today is a repeat day,
                                // the alarm rings today. Otherwise the search for the next repeat
                                // day starts at tomorrow.
                                for (int i = 0; i < repeatDays.length; i++) {// 如果没有包含当天，设置的天里面最少天数+24小时
                                    if (repeatDays[i].equals(todayOfWeek + "")) {// 包含有今天
                                        isExist = true;
                                        break;
                                    }
                                }
                                if (isExist) {// 包含如果包含有今天
                                    mAlarmClockTable
                                            .setTime(CommonUtil.getInstance().StringToTimeMillis(currTimeStr));
                                } else {
                                    int tommorwOfWeek;
                                    // Tomorrow wraps from 6 (Saturday) to 0 (Sunday).
                                    if (todayOfWeek + 1 <= 6) {
                                        tommorwOfWeek = todayOfWeek + 1;
                                    } else {
                                        tommorwOfWeek = 0;
                                    }
                                    // RingUtil's plus-day counter is reset before getLastDayOfWeek
                                    // runs, and its result is added to today's time in
                                    // milliseconds.
                                    RingUtil.getInstance().setPlusDay(0);
                                    mAlarmClockTable
                                            .setTime(CommonUtil.getInstance().StringToTimeMillis(currTimeStr) + RingUtil.getInstance().getLastDayOfWeek(repeatDays, tommorwOfWeek));
                                }
                            } else {
                                // 当前时间超过设置时间闹钟时间就是下一天 4.日期数：星期天=1,星期一为2，星期二=3，如此类推，我们的是0--6，所以需要-1
                                int i;
                                // When today's time has already passed, the search starts from
                                // tomorrow whatever the repeat days are, using the same wrap from
                                // 6 to 0.
                                if (todayOfWeek + 1 <= 6) {
                                    i = todayOfWeek + 1;
                                } else {
                                    i = 0;
                                }

                                // The same counter reset and offset lookup as in the branch above.
                                RingUtil.getInstance().setPlusDay(0);
                                mAlarmClockTable
                                        .setTime(CommonUtil.getInstance().StringToTimeMillis(currTimeStr)
                                                + RingUtil.getInstance().getLastDayOfWeek(repeatDays, i));
                            }
                        }
                        Log.e("tag", "设置的解锁模式：" + lock_index);
                        RadioGroup unlockGroup = (RadioGroup) llCard
                                .findViewById(
                                        R.id.addalarm_radiogroup);
                        // Reads the unlock mode again from this card's own radio group. An id
                        // outside the four buttons keeps the current lock_index.
                        int id = unlockGroup.getCheckedRadioButtonId();
                        switch (id) {
                            case R.id.addalarm_radio1:
                                lock_index = 0;
                                break;
                            case R.id.addalarm_radio2:
                                lock_index = 1;
                                break;
                            case R.id.addalarm_radio3:
                                lock_index = 2;
                                break;
                            case R.id.addalarm_radio4:
                                lock_index = 3;
                                break;
                            default:
                                break;
                        }
                        mAlarmClockTable.setUnlock(lock_index);
                        // Stored first, then addAlarm schedules or cancels the system alarm from
                        // the stored values. A database failure is only logged and skips
                        // scheduling.
                        try {
                            alarmDao
                                    .update(mAlarmClockTable);
                            addAlarm(mAlarmClockTable);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // The tag is set to small first. bigToMiddle with cmd 2 then chains into
                        // middleToSmall at its end, so the card returns to small in two steps.
                        // While another animation runs, the save still happens but the card stays
                        // open.
                        if (!isAniming) {
                            String strTemp = card.getTag().toString();
                            card.setTag("1" + strTemp.substring(1));
                            bigToMiddle(card, 2);
                        }
                    }
                });
                // Hidden until the first wobble message gives it a position.
                card.setVisibility(View.GONE);
                rlContainer.addView(card);
            } catch (ClassCastException e) {
                try {
                    final RemindMode remindMode = (RemindMode) combineList.get(i);
                    LinearLayout card = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_remind, rlContainer, false);
                    // Same id scheme as alarm cards. The tag comes later from initButtons.
                    card.setId(i + 10000);

                    GradientDrawable shapeDrawable = (GradientDrawable) card.getBackground();
                    shapeDrawable.setAlpha(160);
                    card.setBackgroundDrawable(shapeDrawable);

                    ImageView remindimg = (ImageView) card
                            .findViewById(R.id.item_remind_img);
                    // Loads the reminder image from its stored path into the round image view.
                    CommonUtil.getCircleImage(remindMode.getImgpath(),
                            remindimg);
                    TextView remindtitle = (TextView) card.findViewById(R.id.item_remind_title);
                    remindtitle.setText(remindMode.getTitle());
                    TextView remindsource = (TextView) card.findViewById(R.id.item_remind_source);
                    remindsource.setText(remindMode.getFromname());
                    final TextView remindweek = (TextView) card.findViewById(R.id.item_remind_week);
                    remindweek.setText(remindMode.getCallweek());
                    // A getIsweekcycle of "0" marks a one-off reminder, which shows its call time
                    // followed by the weekday name in parentheses. Otherwise every weekday in
                    // callweek is named, for example "1,3" gives two names joined by a comma, and
                    // substring drops the trailing comma.
                    if (!remindMode.getIsweekcycle().equals("0")) {
                        String week = "";
                        String[] weeks = remindMode.getCallweek().split(",");
                        for (int j = 0; j < weeks.length; j++) {
                            week = week + CommonUtil.getInstance().getWeek(weeks[j]) + ",";
                        }
                        remindweek.setText(week.substring(0, week.length() - 1));
                    } else {
                        String week = "(" + CommonUtil.getInstance().getWeek(remindMode.getCallweek()) + ")";
                        remindweek.setText(remindMode.getCalltime() + week);
                    }
                    TextView remindnumber = (TextView) card.findViewById(R.id.item_remind_number);
                    // The reminder count followed by a fixed Chinese suffix.
                    remindnumber.setText(remindMode.getCallcount() + "次提醒");
                    TextView tvNote = (TextView) card.findViewById(R.id.item_remind_content);
                    tvNote.setText(remindMode.getNote());

                    TextView tvTime = (TextView) card.findViewById(R.id.item_remind_time);
                    // The time row shows getCallsecond as it is stored.
                    tvTime.setText(remindMode.getCallsecond());
                    card.findViewById(R.id.remind_lay_remove).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Cancels its system alarm, deletes the row, then reloads
                                        // so combineList and the children are rebuilt with new
                                        // indices.
                                        cancelRemind(remindMode);
                                        remindDao.delete(remindMode);
                                        CommonUtil.getInstance().reload(TimeCurveActivity.this);
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    card.setVisibility(View.GONE);
                    rlContainer.addView(card);
                } catch (Exception ec) {
                    ec.printStackTrace();
                }
            }
        }
    }

    public void UpdataAlarm() {

    }

    /**
     * Attaches card touch handling, connects the curve's callbacks to the handler that moves the
     * cards, and turns a pull-down on the top background into a jump to MainActivity.
     */
    @SuppressLint("HandlerLeak")
    private void init() {
        ViewTreeObserver vto = rlContainer.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Only records that a draw pass has happened. Returning true lets every drawing
                // pass continue.
                if (!hasMeasured) {
                    hasMeasured = true;
                }
                return true;
            }
        });
        initButtons();
        // The curve gets callbacks only when there is at least one card, and size asks it for one
        // point per card.
        if (combineList.size() > 0) {
            int size = combineList.size();
            Log.d("taga", "combineList.size()=" + combineList.size());
            curveView.setCallback(new IWobblePoint() {
                                      @Override
                                      public void Wobbled(List<Point> list) {
                                          // The handler field is read when Wobbled runs, so the
                                          // handler created below must already exist when the
                                          // curve first reports points.
                                          currList = list;
                                          handler.sendEmptyMessage(1);
                                      }
                                  }, new IOnContrlPointChanged() {
                                      @Override
                                      public void onContrlPointChanged(
                                              boolean isChanged) {
                                          if (isChanged) {
                                              // Wobbled方法中处理不了重绘方法，只能在再次调用onContrlPointChanged方法时才进行重绘
                                              curveView.postInvalidate();
                                          }
                                      }
                                  }, size
            );
        }
        // On message 1 places child i at curve point i: a fixed width, an X offset chosen by side,
        // and a top margin equal to the point's y. The first time, it also makes each card
        // visible.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) { // 处理曲线抖动后传过来的关键点坐标
                super.handleMessage(msg);
                if (!isEditMode) {// 不是编辑模式就初始化这段代码
                    switch (msg.what) {
                        case 1:
                            // Sides are decided once, from the first point set.
                            if (listDirection.size() <= 0) {
                                for (int i = 0; i < currList.size(); i++) {
                                    // On a 1080 px wide screen, a point at x 400 is on the left
                                    // (-1), and the card starts 15dp left of it and extends to the
                                    // right. A point at x 700 is on the right (1), and the card
                                    // starts 110dp left of it.
                                    if (currList.get(i).x <= CommonUtil.getInstance().getScreenWidth(
                                            TimeCurveActivity.this) / 2) {
                                        listDirection.add(-1);
                                    } else {
                                        listDirection.add(1);
                                    }
                                }
                            }
                            for (int i = 0; i < currList.size(); i++) { // 遍历关键点坐标数组，更新对应控件位置
                                try {
                                    // Alarm entries get the small width of 120dp + 6dp. A failed
                                    // cast falls through to the reminder branch with 150dp.
                                    AlarmClockTable table = (AlarmClockTable) combineList
                                            .get(i);
                                    lp = new RelativeLayout.LayoutParams(
                                            smallWidth
                                                    + CommonUtil.getInstance().dp2px(
                                                    TimeCurveActivity.this,
                                                    6),
                                            ViewGroup.LayoutParams.WRAP_CONTENT);
                                    if (listDirection.get(i) == -1) {
                                        rlContainer.getChildAt(i).setX(currList.get(i).x
                                                - dp2px(15));
                                    } else {
                                        rlContainer.getChildAt(i)
                                                .setX(currList.get(i).x
                                                        - dp2px(110));
                                    }
                                } catch (Exception e) {
                                    try {
                                        RemindMode mode = (RemindMode) combineList
                                                .get(i);
                                        lp = new RelativeLayout.LayoutParams(
                                                CommonUtil.getInstance().dp2px(
                                                        TimeCurveActivity.this,
                                                        150),
                                                ViewGroup.LayoutParams.WRAP_CONTENT);
                                        if (listDirection.get(i) == -1) {
                                            rlContainer.getChildAt(i).setX(currList.get(i).x
                                                    - dp2px(15));
                                        } else {
                                            rlContainer.getChildAt(i)
                                                    .setX(currList.get(i).x
                                                            - dp2px(110));
                                        }
                                    } catch (Exception e2) {
                                        Log.e("tag", "fatal error:Curr '" + i
                                                + "' to get can't cast to alarmClockTable and remindMode!"
                                                + "currList.size()=" + currList.size());
                                    }

                                }

                                try {
                                    // Each message replaces the card's layout params, so width and
                                    // top margin go back to the small values while the curve runs.
                                    lp.topMargin = currList.get(i).y;
                                    rlContainer.getChildAt(i).setVisibility(
                                            View.VISIBLE);
                                    rlContainer.getChildAt(i).setLayoutParams(
                                            lp);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }

                            }
                            // After an add through request 999 with result 5, the newest alarm has
                            // the latest creation time, so it is the last child. The list scrolls
                            // to the bottom, the card is tagged middle, and smallToMiddle's end
                            // listener chains into middleToBig, which clears the flag.
                            if (AppConfig.isAddSuccess) {// 如果刚刚添加成功
                                curveView.pauseWobble();
                                Log.e("tag", "已暂停！");
                                final LinearLayout llContainer = (LinearLayout) rlContainer
                                        .getChildAt(rlContainer
                                                .getChildCount() - 1);
                                myScrollView.fullScroll(View.FOCUS_DOWN);
                                String strTemp = llContainer.getTag()
                                        .toString();
                                llContainer.setTag("2"
                                        + strTemp.substring(1));
                                smallToMiddle(llContainer);
                            }
                        // Case 1 runs on into default, which does nothing.
                        default:
                            break;
                    }
                }
            }
        };

        // A downward swipe of more than 20 px on the top strip opens MainActivity; a down at y 40
        // and an up at y 90 gives 50 and opens it. Returning true keeps the whole gesture on this
        // view.
        findViewById(R.id.rl_top_bg).setOnTouchListener(new View.OnTouchListener() {
            private float startY;
            private float endY;

            @Override
            public boolean onTouch(View arg0, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        Log.d("tag", "endY - startY=" + (endY - startY));
                        endY = event.getY();
                        if (endY - startY > 20) {
                            startActivity(new Intent(TimeCurveActivity.this, MainActivity.class));
                            overridePendingTransition(R.anim.activity_close_in, R.anim.activity_close_out);
                        }
                    default:
                        break;
                }
                return true;
            }

        });
    }

    /**
     * 删除缩小状态下的view
     *
     * @param index
     */
    private synchronized void removeView(int index) {
        try {
            cancelRemind((RemindMode) combineList.get(index));
            remindDao.delete((RemindMode) combineList.get(index));
        } catch (Exception e) {
            try {
                cancelAlarm((AlarmClockTable) combineList.get(index));
                alarmDao
                        .delete((AlarmClockTable) combineList.get(index));
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
        CommonUtil.getInstance().reload(TimeCurveActivity.this);
    }

    /**
     * Index of the card that last received a down event. Moves on any other card are not applied.
     */
    private int currIndex;
    /**
     * Gives every child the small tag and a touch listener that turns quick taps into clickCard,
     * and horizontal drags of middle cards into swipe-to-delete. Each listener keeps its own drag
     * state in its fields.
     */
    private void initButtons() {
        if (combineList != null && combineList.size() > 0) {
            for (int i = 0; i < combineList.size(); i++) {
                rlContainer.getChildAt(i).setTag("1,currIndex" + i);
                rlContainer.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                    // movedx and movedy hold the change since the previous event, and startX and
                    // startY the previous raw position. oriLeft is the running X during a drag and
                    // oriX the X at the down event. isAlive goes false once the card is dragged
                    // past a screen edge, and percent is the last alpha applied.
                    int movedx, movedy, startX, startY;
                    long downTime;
                    int oriLeft = 0;
                    int oriX = 0;

                    boolean isAlive = true;
                    float percent = 0;

                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Log.d("tag", "ViewGroup onTouch!");
                        // The index follows the 11-character prefix "1,currIndex" whatever the
                        // state digit is, so "2,currIndex3" gives 3.
                        int tempIndex = Integer.parseInt(v.getTag().toString().substring(11));
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Scrolling is locked on down so a horizontal drag does not also
                                // scroll the list. The up handler releases it.
                                forbiddenScroll();// 禁止滑动
                                Log.i("tag", "down!");
                                currIndex = tempIndex;
                                if (!isAniming) {
                                    if (v.getTag().toString().startsWith("2")
                                            || v.getTag().toString().startsWith("4")) {
                                        if (currIndex == tempIndex) {
                                            // Only middle cards record their start X. Small cards
                                            // keep zeros, which makes the release checks below
                                            // skip them.
                                            oriLeft = (int) v.getX();
                                            oriX = (int) v.getX();
                                        }
                                    }
                                    downTime = System.currentTimeMillis();
                                    movedx = 0;
                                    movedy = 0;
                                    startX = (int) event.getRawX();
                                    startY = (int) event.getRawY();
                                }
                                break;
                            case MotionEvent.ACTION_UP:
                                releaseScorll();// 允许滑动
                                Log.i("tag", "up!");
                                if (!isAniming) {
                                    // A tap is an up within 200 ms of the down, with no change in
                                    // the last move event. movedx and movedy hold only that last
                                    // change.
                                    if ((System.currentTimeMillis() - downTime <= 200)
                                            && (Math.abs(movedx) <= 0)
                                            && (Math.abs(movedy) <= 0)) {
                                        // 点击事件
                                        clickCard(v);
                                    }
                                    // A released drag of a middle card ends in one of two ways.
                                    // Past an edge, the entry is deleted. Otherwise the card
                                    // slides back from oriLeft to oriX over 500 ms while its alpha
                                    // returns from percent to 1, and both positions are cleared.
                                    if (oriLeft != 0 && oriX != 0 && oriLeft != oriX && !isAniming
                                            && (v.getTag().toString().startsWith("2") || v.getTag().toString().startsWith("4"))) {
                                        if (!isAlive) {
                                            isAlive = true;
                                            removeView(currIndex);
                                        } else {
                                            // 可以做动画了
                                            ObjectAnimator oaX = ObjectAnimator
                                                    .ofFloat(v, "X", new float[]{oriLeft, oriX});
                                            ObjectAnimator oaAlpha = ObjectAnimator.ofFloat(v,
                                                    "alpha", new float[]{percent, 1f});
                                            AnimatorSet as = new AnimatorSet();
                                            as.setDuration(500);
                                            as.play(oaX).with(oaAlpha);
                                            as.start();
                                            oriLeft = 0;
                                            oriX = 0;
                                        }
                                    } else {
                                        Log.d("tag", "isAniming=" + isAniming);
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // A move during an animation on a card that is not middle-sized
                                // resets the drag state and is ignored.
                                if (isAniming) {// 如果Animing随时可能突然中断，所以进入if值的时候直接把该有的数值改变
                                    if (!v.getTag().toString().startsWith("2")
                                            && !v.getTag().toString().startsWith("4")) {
                                        isAlive = true;
                                        oriLeft = 0;
                                        oriX = 0;
                                        break;// 如果正在吸收滑块，进行break使本次手势无效
                                    }
                                }
                                Log.i("tag", "move!");
                                int newX = (int) event.getRawX();
                                int newY = (int) event.getRawY();

                                // 计算出移动的距离
                                movedx = newX - startX;
                                // The change is measured from the previous event, because startX
                                // and startY are updated at the end of every move.
                                movedy = newY - startY;

                                // 根据移动的距离计算left和top值
                                int l = v.getLeft();
                                // isAlive stays true while condition (the card's left, plus this
                                // change, plus oriLeft before it) exceeds 10 and the right edge
                                // oriLeft + width stays below screen width - 10. With a 1080 px
                                // screen and a 500 px card, oriLeft 600 gives 1100, which is not
                                // below 1070, so isAlive turns false.
                                int newl = l + movedx;
                                int condition = newl + oriLeft;
                                oriLeft = oriLeft + movedx;
                                if ((condition > 10)
                                        && (oriLeft + v.getMeasuredWidth() < CommonUtil.getInstance()
                                        .getScreenWidth(TimeCurveActivity.this) - 10)) {
                                    isAlive = true;
                                } else {
                                    isAlive = false;
                                }
                                Log.e("tag", "isAlive=" + isAlive);

                                // Measuring happens after the edge test, so that test uses the
                                // width measured on the previous move.
                                v.measure(0, 0);
                                Log.d("tag", "condition=" + condition
                                        + ",condition1=" + (oriLeft + v.getMeasuredWidth())
                                        + ",condition2=" + (CommonUtil.getInstance()
                                        .getScreenWidth(TimeCurveActivity.this) - 10));
                                // 开始移动view
                                if (!(v.getTag().toString().startsWith("2") || v.getTag().toString().startsWith("4"))
                                        || currIndex != tempIndex) {
                                    Log.d("tag", "不满足拖动条件！");
                                    Log.d("tag",
                                            "v.getTag().toString().startsWith('2')="
                                                    + v.getTag().toString().startsWith("2"));
                                    Log.d("tag",
                                            "v.getTag().toString().startsWith('4')="
                                                    + v.getTag().toString().startsWith("4"));
                                    Log.d("tag", "currIndex=" + currIndex
                                            + ",tempIndex=" + tempIndex);
                                } else {
                                    Log.d("tag", "满足拖动条件");
                                    // Alpha falls with distance from the start. With oriX 200, a
                                    // card whose centre lies in the left half at oriLeft 100 gets
                                    // 100/200 = 0.5. With its centre in the right half at oriLeft
                                    // 300 it gets (200 - 100)/200 = 0.5.
                                    if ((oriLeft + v.getMeasuredWidth() / 2) < (CommonUtil.getInstance()
                                            .getScreenWidth(TimeCurveActivity.this) / 2)) {
                                        percent = (float) (oriLeft)
                                                / oriX;
                                        Log.d("tag", "percent=" + percent);
                                        v.setAlpha(percent);
                                    } else {
                                        percent = (float) (oriX - (oriLeft - oriX))
                                                / oriX;
                                        v.setAlpha(percent);
                                    }
                                    // The card follows the finger only while inside the edges.
                                    // Past an edge it stays put but keeps fading, and releasing it
                                    // there deletes the entry.
                                    if (isAlive) {
                                        v.setX(oriLeft);
                                        Log.d("tag", "oriX:" + oriX
                                                + ",oriLeft:" + oriLeft);
                                    }
                                }
                                startX = (int) event.getRawX();
                                startY = (int) event.getRawY();
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                // Cancel handles the release like up, without tap detection, and
                                // deletes without resetting isAlive first.
                                if (oriLeft != 0
                                        && oriX != 0
                                        && oriLeft != oriX && !isAniming) {
                                    if (!isAniming) {
                                        if (v.getTag().toString().startsWith("2") || v.getTag().toString().startsWith("4")) {
                                            if (!isAniming) {
                                                if (!isAlive) {
                                                    removeView(currIndex);
                                                } else {
                                                    // 可以做动画了
                                                    ObjectAnimator oaX = ObjectAnimator
                                                            .ofFloat(v, "X", new float[]{oriLeft, oriX});
                                                    ObjectAnimator oaAlpha = ObjectAnimator.ofFloat(v,
                                                            "alpha", new float[]{percent, 1f});
                                                    AnimatorSet as = new AnimatorSet();
                                                    as.setDuration(500);
                                                    as.play(oaX).with(oaAlpha);
                                                    as.start();
                                                    oriLeft = 0;
                                                    oriX = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            case MotionEvent.ACTION_OUTSIDE:
                                Log.i("tag", "outside!");
                                break;
                            default:
                                break;
                        }

                        // Returning true consumes every event, so taps are judged here and routed
                        // through clickCard.
                        return true;
                    }
                });
            }
        }
    }

    /**
     * 点击事件
     *
     * @param view
     */
    private void clickCard(View view) {
        // The first child's id tells the card type. rl_top_operate marks an alarm card, which
        // steps through reAnim. top_operate marks a reminder card, which toggles through
        // contrlReminedCardAnim.
        if (((LinearLayout) view).getChildAt(0).getId() == R.id.rl_top_operate) {// 把小的内容点击放大
            reAnim(view);
        } else if (((LinearLayout) view).getChildAt(0).getId() == R.id.top_operate) {
            contrlReminedCardAnim(view);
        }
    }

    /**
     * 遍历收缩除了参数view以外的其他view
     *
     * @param view
     * @return
     */
    private boolean smallOtherViews(View view) {
        // Collapses at most one other card: the first one not tagged small, retagged "1" and
        // shrunk through middleToSmall. It returns true when such a card was found and false when
        // all others were small.
        for (int i = 0; i < rlContainer.getChildCount(); i++) {
            if (rlContainer.getChildAt(i) != view) {
                if (!rlContainer.getChildAt(i).getTag().toString()
                        .startsWith("1")) {// 如果不是1则转成1
                    String strTemp = rlContainer.getChildAt(i).getTag()
                            .toString();
                    rlContainer.getChildAt(i).setTag("1"
                            + strTemp.substring(1));
                    middleToSmall(rlContainer.getChildAt(i));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 遍历隐藏除了参数view以外的其他view
     *
     * @param view
     */
    private void alphaHideOtherViews(View view) {
        // Switches the curve to status 2 and fades every other child out. Passing a View that is
        // not a child fades all of them.
        curveView.setStatus(2);
        curveView.postInvalidate();
        for (int i = 0; i < rlContainer.getChildCount(); i++) {
            if (rlContainer.getChildAt(i) != view) {
                new AnimHide(rlContainer.getChildAt(i)).start();
            }
        }
    }

    /**
     * 遍历显示除了参数view以外的其他view
     *
     * @param view
     */
    private void alphaShowOtherViews(View view) {
        // Reverse of alphaHideOtherViews: curve status 1 and a fade-in for every other child.
        curveView.setStatus(1);
        curveView.postInvalidate();
        for (int i = 0; i < rlContainer.getChildCount(); i++) {
            if (rlContainer.getChildAt(i) != view) {
                new AnimShow(rlContainer.getChildAt(i)).start();
            }
        }
    }

    /**
     * Steps an alarm card's state. "1" goes to "2" (small to middle) and "2" goes to "3" (middle
     * to big), both pausing the curve first. "4" goes to "1" (middle to small), and "3" does
     * nothing. The tag is rewritten before the animation, so it already shows the target state
     * while the animation runs.
     */
    private void reAnim(View view) {
        if (!isAniming) {
            if (view.getTag().toString().startsWith("1")) {
                String strTemp = view.getTag().toString();
                view.setTag("2" + strTemp.substring(1));
                curveView.pauseWobble();
                smallToMiddle(view);
            } else if (view.getTag().toString().startsWith("2")) {
                String strTemp = view.getTag().toString();
                view.setTag("3" + strTemp.substring(1));
                curveView.pauseWobble();
                middleToBig(view);
            } else if (!view.getTag().toString().startsWith("3")
                    && view.getTag().toString().startsWith("4")) {
                String strTemp = view.getTag().toString();
                view.setTag("1" + strTemp.substring(1));
                middleToSmall(view);
            }
        }
    }

    /**
     * Toggles a reminder card. "1" expands through smallToBig, which sets "8", and "8" shrinks
     * through bigToSmall. Other tags are only logged.
     */
    private void contrlReminedCardAnim(View view) {
        if (!isAniming) {
            if (view.getTag().toString().startsWith("1")) {
                smallToBig(view);
            } else if (view.getTag().toString().startsWith("8")) {
                bigToSmall(view);
            } else {
                Log.e("tag", "fatal error:tag is not 1 or 2!");
            }
        }
    }

    /**
     * 小变大
     * @param view
     */
    @SuppressLint("ClickableViewAccessibility")
    private void smallToBig(final View view) {
        // Blocks onResume from restarting the curve while the reminder is expanded. bigToSmall
        // allows it again.
        canStartWobble = false;
        curveView.pauseWobble();
        findViewById(R.id.rl_plus).setVisibility(View.GONE);
        isAniming = true;
        // Collapses one other open card, fades the rest and locks scrolling, so the expanded card
        // is the only one shown.
        smallOtherViews(view);
        alphaHideOtherViews(view);
        forbiddenScroll();// 禁止滑动
        String strTemp = view.getTag().toString();
        view.setTag("8"
                + strTemp.substring(1));
        ViewWrapper vwCard = new ViewWrapper(view);
        // Current top, saved so bigToSmall can move the card back.
        oriRemindTopMargin = view.getTop();

        // The target top margin centres a 170dp tall card in the visible area: (screen height -
        // 170dp) / 2 + scrollHeight. On a 1920 px screen at density 3, 170dp is 510 px, giving 705
        // px plus the scroll offset.
        ObjectAnimator oaTanslationY = ObjectAnimator
                .ofInt(vwCard, "TopMargin", new int[]{
                        view.getTop(),
                        (CommonUtil.getInstance().getScreenHeight(TimeCurveActivity.this)
                                - dp2px(170)) / 2
                                + scrollHeight});// 整个view移动到屏幕中间

        // Width grows from the small 150dp to the screen width less 10dp on each side, while X
        // below moves to 10dp.
        ObjectAnimator oaCardWidth = ObjectAnimator
                .ofInt(vwCard, "width", new int[]{
                        dp2px(150),
                        CommonUtil.getInstance().getScreenWidth(TimeCurveActivity.this)
                                - dp2px(10) * 2});// 整个view重宽度扩张到全屏

        // X saved for bigToSmall.
        oriRemindX = view.getX();
        ObjectAnimator oaCardX = ObjectAnimator.ofFloat(view, "X",
                new float[]{view.getX(), dp2px(10)});
        ImageView iv = (ImageView) view.findViewById(R.id.iv_remined);// 图标自身宽高尺寸变小
        ViewWrapper vwIvIconRemined = new ViewWrapper(iv);
        // The icon shrinks to 0 while the details grow from 0. Its measured size is saved first so
        // bigToSmall can restore it.
        oriRemindIvIconWidth = iv.getMeasuredWidth();
        oriRemindIvIconHeight = iv.getMeasuredHeight();
        ObjectAnimator oaivIconReminedWidth = ObjectAnimator
                .ofInt(vwIvIconRemined, "width", new int[]{
                        iv.getMeasuredWidth(), 0});
        ObjectAnimator oaivIconReminedHeight = ObjectAnimator
                .ofInt(vwIvIconRemined, "height", new int[]{
                        iv.getMeasuredHeight(), 0});

        final RelativeLayout rlTopOperate = (RelativeLayout) view.findViewById(R.id.top_operate);// 点击事件布局
        ViewWrapper vwTopOperate = new ViewWrapper(rlTopOperate);
        ObjectAnimator oaRlTopOperate = ObjectAnimator
                .ofInt(vwTopOperate, "height", new int[]{0,
                        dp2px(48)});
        // Start listeners make hidden parts visible just as their growth begins, so they appear
        // from zero height.
        oaRlTopOperate.addListener(new StartAnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                rlTopOperate.setVisibility(View.VISIBLE);
            }
        });

        ImageView ivFace = (ImageView) view
                .findViewById(R.id.item_remind_img);// 头像
        ViewWrapper vwIvFace = new ViewWrapper(ivFace);
        ObjectAnimator oaIvFaceWidth = ObjectAnimator.ofInt(vwIvFace,
                "width", new int[]{0, dp2px(72)});
        ObjectAnimator oaIvFaceHeight = ObjectAnimator.ofInt(vwIvFace,
                "height", new int[]{0, dp2px(72)});
        ViewWrapper vwFaceMarginRight = new ViewWrapper(ivFace);
        ObjectAnimator oaVwFaceMarginRight = ObjectAnimator.ofInt(
                vwFaceMarginRight, "rightMargin", new int[]{0, dp2px(8)});

        final TextView tvSource = (TextView) view
                .findViewById(R.id.item_remind_source);// 来源
        // Animates the source text's height, despite the variable name, from 0 to 20sp in pixels.
        ObjectAnimator oaTvSourceWidth = ObjectAnimator.ofInt(
                tvSource, "height", new int[]{0,
                        CommonUtil.getInstance().sp2px(this, 20)});
        oaTvSourceWidth.addListener(new StartAnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                tvSource.setVisibility(View.VISIBLE);
            }
        });
        ViewWrapper vwTvSourceMarginRight = new ViewWrapper(tvSource);
        ObjectAnimator oaVwTvSourceMarginRight = ObjectAnimator.ofInt(
                vwTvSourceMarginRight, "rightMargin", new int[]{0, dp2px(8)});

        final TextView tvWeek = (TextView) view
                .findViewById(R.id.item_remind_week);// 周几循环
        ObjectAnimator oaTvWeekWidth = ObjectAnimator.ofInt(tvWeek,
                "height",
                new int[]{0, CommonUtil.getInstance().sp2px(this, 20)});
        oaTvWeekWidth.addListener(new StartAnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                tvWeek.setVisibility(View.VISIBLE);
            }
        });

        TextView tvTime = (TextView) view
                .findViewById(R.id.item_remind_time);// 提醒时间
        ObjectAnimator oaTvTimeColor = ObjectAnimator.ofInt(tvTime, "TextColor",
                new int[]{0xFFFFFFFF, 0xFF000000});
        // ArgbEvaluator blends each colour channel on its own. Plain integer steps between white
        // and black would pass through unrelated colours.
        oaTvTimeColor.setEvaluator(new ArgbEvaluator());

        final TextView tvRemindCount = (TextView) view
                .findViewById(R.id.item_remind_number);// 提醒次数
        // The target width is the text measured with Paint at the view's own text size. The height
        // is the text size plus 8.5 px.
        ObjectAnimator oaTvRemindCountWidth = ObjectAnimator.ofInt(
                tvRemindCount, "width", new int[]{0,
                        measureTextViewWidth(tvRemindCount)});
        ObjectAnimator oaTvRemindCountHeight = ObjectAnimator.ofInt(
                tvRemindCount, "height",
                new int[]{0, (int) (tvRemindCount.getTextSize() + 8.5f)});
        oaTvRemindCountWidth.addListener(new StartAnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                tvRemindCount.setVisibility(View.VISIBLE);
            }
        });

        final TextView tvNote = (TextView) view
                .findViewById(R.id.item_remind_content);// 备注
        ObjectAnimator oaTvNote = ObjectAnimator.ofInt(tvNote,
                "height",
                new int[]{0, (int) (tvNote.getTextSize() + 8.5f)});
        oaTvNote.addListener(new StartAnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                tvNote.setVisibility(View.VISIBLE);
            }
        });
        ViewWrapper vwTvNoteTopMargin = new ViewWrapper(tvNote);
        // The same wrapper animates both the top and bottom margins of the note from 0 to 8dp.
        ObjectAnimator oaVwTvNoteTopMargin = ObjectAnimator.ofInt(
                vwTvNoteTopMargin, "topMargin", new int[]{0, dp2px(8)});
        ObjectAnimator oaVwTvNoteBottomMargin = ObjectAnimator.ofInt(
                vwTvNoteTopMargin, "bottomMargin", new int[]{0, dp2px(8)});

        // All parts run together for 500 ms. Only isAniming is cleared at the end; the curve stays
        // paused until bigToSmall finishes.
        final AnimatorSet as = new AnimatorSet();
        as.setDuration(500);
        as.play(oaCardX).with(oaCardWidth).with(oaivIconReminedWidth)
                .with(oaivIconReminedHeight).with(oaRlTopOperate)
                .with(oaIvFaceWidth).with(oaIvFaceHeight).with(oaTvSourceWidth)
                .with(oaVwFaceMarginRight).with(oaVwTvSourceMarginRight)
                .with(oaTvWeekWidth).with(oaTvTimeColor)
                .with(oaTvRemindCountWidth).with(oaTvRemindCountHeight)
                .with(oaTvNote).with(oaVwTvNoteTopMargin)
                .with(oaVwTvNoteBottomMargin).with(oaTanslationY);
        as.addListener(new EndAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator arg0) {
                isAniming = false;
            }
        });
        as.start();
    }

    /**
     * 禁止滑动
     */
    private void forbiddenScroll() {
        Log.e("tag", "禁止滑动");
        // Makes MyScrollView refuse scrolling until releaseScorll runs.
        myScrollView.setAllowScroll(false);
    }

    /**
     * 大变回小
     * @param view
     */
    private void bigToSmall(final View view) {
        // Reverses smallToBig on the same card using the saved top, X and icon size. Those fields
        // are shared, so it must follow smallToBig for that card. When it ends, isAniming is
        // cleared and the curve may restart.
        findViewById(R.id.rl_plus).setVisibility(View.VISIBLE);
        releaseScorll();// 允许滑动
        isAniming = true;
        alphaShowOtherViews(view);
        String strTemp = view.getTag().toString();
        // The tag is set to small before the animation begins.
        view.setTag("1" + strTemp.substring(1));
        final ViewWrapper vwCard = new ViewWrapper(view);

        // Starts from the centred top computed with the current scrollHeight. Scrolling has been
        // locked since the expansion, so this matches the position the card reached.
        ObjectAnimator oaTanslationY = ObjectAnimator
                .ofInt(vwCard, "TopMargin", new int[]{
                        (CommonUtil.getInstance().getScreenHeight(TimeCurveActivity.this)
                                - dp2px(170)) / 2
                                + scrollHeight, oriRemindTopMargin});// 整个view从屏幕中间移回原位置

        ObjectAnimator oaCardWidth = ObjectAnimator
                .ofInt(vwCard, "width", new int[]{
                        CommonUtil.getInstance().getScreenWidth(TimeCurveActivity.this)
                                - dp2px(10) * 2, dp2px(150)});// 整个view宽度收缩回原宽度

        ObjectAnimator oaCardX = ObjectAnimator.ofFloat(view, "X",
                new float[]{dp2px(10), oriRemindX});
        ImageView iv = (ImageView) view.findViewById(R.id.iv_remined);// 图标恢复原尺寸
        ViewWrapper vwIvIconRemined = new ViewWrapper(iv);
        ObjectAnimator oaivIconReminedWidth = ObjectAnimator.ofInt(
                vwIvIconRemined, "width", new int[]{0, oriRemindIvIconWidth});
        ObjectAnimator oaivIconReminedHeight = ObjectAnimator.ofInt(
                vwIvIconRemined, "height", new int[]{0, oriRemindIvIconHeight});

        final RelativeLayout rlTopOperate = (RelativeLayout) view
                .findViewById(R.id.top_operate);// 点击事件布局
        ViewWrapper vwTopOperate = new ViewWrapper(rlTopOperate);
        ObjectAnimator oaRlTopOperate = ObjectAnimator
                .ofInt(vwTopOperate, "height", new int[]{
                        dp2px(48), 0});

        ImageView ivFace = (ImageView) view
                .findViewById(R.id.item_remind_img);// 头像
        ViewWrapper vwIvFace = new ViewWrapper(ivFace);
        ObjectAnimator oaIvFaceWidth = ObjectAnimator.ofInt(vwIvFace,
                "width", new int[]{dp2px(72), 0});
        ObjectAnimator oaIvFaceHeight = ObjectAnimator.ofInt(vwIvFace,
                "height", new int[]{dp2px(72), 0});
        ViewWrapper vwFaceMarginRight = new ViewWrapper(ivFace);
        ObjectAnimator oaVwFaceMarginRight = ObjectAnimator.ofInt(
                vwFaceMarginRight, "rightMargin", new int[]{dp2px(8), 0});
        final TextView tvSource = (TextView) view
                .findViewById(R.id.item_remind_source);// 来源
        ObjectAnimator oaTvSourceWidth = ObjectAnimator.ofInt(
                tvSource, "height", new int[]{
                        CommonUtil.getInstance().sp2px(this, 20), 0});
        // The parts are kept visible while they shrink. Their heights end at 0, which hides them.
        oaTvSourceWidth.addListener(new StartAnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                tvSource.setVisibility(View.VISIBLE);
            }
        });
        ViewWrapper vwTvSourceMarginRight = new ViewWrapper(tvSource);
        ObjectAnimator oaVwTvSourceMarginRight = ObjectAnimator.ofInt(
                vwTvSourceMarginRight, "rightMargin", new int[]{dp2px(8), 0});

        final TextView tvWeek = (TextView) view
                .findViewById(R.id.item_remind_week);// 周几循环
        ObjectAnimator oaTvWeekWidth = ObjectAnimator.ofInt(tvWeek,
                "height",
                new int[]{CommonUtil.getInstance().sp2px(this, 20), 0});
        oaTvWeekWidth.addListener(new StartAnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                tvWeek.setVisibility(View.VISIBLE);
            }
        });

        TextView tvTime = (TextView) view
                .findViewById(R.id.item_remind_time);// 提醒时间
        ObjectAnimator oaTvTimeColor = ObjectAnimator.ofInt(tvTime, "TextColor",
                new int[]{0xFF000000, 0xFFFFFFFF});
        oaTvTimeColor.setEvaluator(new ArgbEvaluator());

        final TextView tvRemindCount = (TextView) view
                .findViewById(R.id.item_remind_number);// 提醒次数
        ObjectAnimator oaTvRemindCountWidth = ObjectAnimator.ofInt(
                tvRemindCount, "width", new int[]{
                        measureTextViewWidth(tvRemindCount), 0});
        ObjectAnimator oaTvRemindCountHeight = ObjectAnimator.ofInt(
                tvRemindCount, "height",
                new int[]{(int) (tvRemindCount.getTextSize() + 8.5f), 0});
        oaTvRemindCountWidth.addListener(new StartAnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                tvRemindCount.setVisibility(View.VISIBLE);
            }
        });

        final TextView tvNote = (TextView) view
                .findViewById(R.id.item_remind_content);// 备注
        ObjectAnimator oaTvNote = ObjectAnimator.ofInt(tvNote,
                "height", new int[]{
                        (int) (tvNote.getTextSize() + 8.5f), 0});
        oaTvNote.addListener(new StartAnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                tvNote.setVisibility(View.VISIBLE);
            }
        });
        ViewWrapper vwTvNoteTopMargin = new ViewWrapper(tvNote);
        ObjectAnimator oaVwTvNoteTopMargin = ObjectAnimator.ofInt(
                vwTvNoteTopMargin, "topMargin", new int[]{dp2px(8), 0});
        ObjectAnimator oaVwTvNoteBottomMargin = ObjectAnimator.ofInt(
                vwTvNoteTopMargin, "bottomMargin", new int[]{dp2px(8), 0});

        final AnimatorSet as = new AnimatorSet();
        as.setDuration(500);
        as.play(oaCardX).with(oaCardWidth).with(oaivIconReminedWidth)
                .with(oaivIconReminedHeight).with(oaRlTopOperate)
                .with(oaIvFaceWidth).with(oaIvFaceHeight).with(oaTvSourceWidth)
                .with(oaVwFaceMarginRight).with(oaVwTvSourceMarginRight)
                .with(oaTvWeekWidth).with(oaTvTimeColor)
                .with(oaTvRemindCountWidth).with(oaTvRemindCountHeight)
                .with(oaTvNote).with(oaVwTvNoteTopMargin)
                .with(oaVwTvNoteBottomMargin).with(oaTanslationY);
        as.addListener(new EndAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator arg0) {
                isAniming = false;
                // Lets onResume restart the curve again, and restarts it now.
                canStartWobble = true;
                curveView.reStartWobble();
            }
        });
        as.start();
    }

    private void releaseScorll() {
        Log.e("tag", "释放滑动");
        // Lets MyScrollView scroll again.
        myScrollView.setAllowScroll(true);
    }

    /**
     * Height captured by AnimHide's end listener and restored by AnimShow. One field serves every
     * card, so it holds the height of the last card hidden.
     */
    private int oriSmallHeight;

    /**
     * Widens a small alarm card and centres it horizontally over 500 ms with accelerate-decelerate
     * easing. It grows the switch, clock and text and raises the background alpha, then snaps
     * every value to its final size in the end listener.
     */
    private void smallToMiddle(View view) {
        canStartWobble = false;
        isAniming = true;
        // Collapses one other open card first, so only one card is middle-sized at a time.
        smallOtherViews(view);

        llContainer = (LinearLayout) view;// 作为中变时使用

        // Card width before widening.
        oriSmallLlContainerWidth = llContainer.getWidth();
        // Width is the wider text at its middle size plus 126dp. At density 3 with 200 px of text,
        // that is 200 + 378 = 578 px.
        llContainerWidth = measureTextWidth(view) + CommonUtil.getInstance().dp2px(this, 126);

        oriSmallX = llContainer.getX();

        // Centred X: (screen width - card width) / 2. With 1080 and 578 this gives 251.
        oriMiddlePoint.x = (CommonUtil.getInstance().getScreenWidth(TimeCurveActivity.this) - llContainerWidth) / 2;
        // 词条容器水平移动
        ObjectAnimator oaTanslationX = ObjectAnimator.ofFloat(llContainer,
                "X", new float[]{llContainer.getX(), oriMiddlePoint.x});
        final WiperSwitch ws = (WiperSwitch) view
                .findViewById(R.id.addalarm_wiperswitch);

        final ImageView ivClock = (ImageView) view.findViewById(R.id.iv_icon_clock);

        final TextView tvAlarmTime = (TextView) view.findViewById(R.id.addalarm_time);
        final TextView tvAlarmNameSmall = (TextView) view.findViewById(R.id.tv_alarm_small);

        GradientDrawable shapeDrawable = (GradientDrawable) llContainer.getBackground();

        // Background alpha goes from 160 to 200, so a middle card is less transparent than a small
        // one.
        ObjectAnimator oaBg = ObjectAnimator.ofInt(shapeDrawable, "alpha", 160, 200);

        ViewWrapper wrapperLLContainer = new ViewWrapper(llContainer);
        final ViewWrapper wrapperWS = new ViewWrapper(ws);
        final ViewWrapper wrapperIvClock = new ViewWrapper(ivClock);
        ValueAnimator oaLLContainerPadding = ValueAnimator.ofInt(CommonUtil.getInstance().
                dp2px(TimeCurveActivity.this, 2), CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 6));
        // Padding grows from 2dp to 6dp on all sides, with a layout request each frame so the card
        // resizes as it animates. In parallel the card's layout width animates from the small
        // width to llContainerWidth.
        oaLLContainerPadding.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int padding = (int) animation.getAnimatedValue();
                llContainer.setPadding(padding, padding, padding, padding);
                llContainer.requestLayout();
                llContainer.invalidate();
            }
        });
        // 收缩，加宽
        ObjectAnimator oaLLContainerWidth = ObjectAnimator.ofInt(
                wrapperLLContainer, "width", new int[]{smallWidth
                        + CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 6),
                        llContainerWidth});

        // The switch grows from width 1 to 50dp. It is made visible just before the set starts.
        ObjectAnimator objectWs = ObjectAnimator.ofInt(wrapperWS,
                "width", new int[]{1,
                        CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 50)});
        ObjectAnimator oaIvClockWidth = ObjectAnimator.ofInt(wrapperIvClock,
                "width", new int[]{ivClock.getWidth(),
                        CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 34)});
        // The height starts from the icon's width, since the icon is square, and ends at 34dp.
        ObjectAnimator oaIvClockHeight = ObjectAnimator.ofInt(wrapperIvClock,
                "height", new int[]{ivClock.getWidth(),
                        CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 34)});
        // Cached only once, from the first card widened, and reused for every later shrink.
        if (oriSmallTvAlarmTextSize == 0) {
            oriSmallTvAlarmTextSize = CommonUtil.getInstance()
                    .px2sp(TimeCurveActivity.this, tvAlarmTime.getTextSize());
        }
        // TextView.setTextSize(float) takes sp, so 22 and 18 here are sp values.
        ObjectAnimator oaTvAlarmTime = ObjectAnimator.ofFloat(tvAlarmTime,
                "textSize", new float[]{oriSmallTvAlarmTextSize, 22});

        ObjectAnimator oaTvAlarmNameSmall = ObjectAnimator.ofFloat(tvAlarmNameSmall,
                "textSize", new float[]{0, 18});
        tvAlarmNameSmall.setVisibility(View.VISIBLE);
        ws.setVisibility(View.VISIBLE);

        AnimatorSet as = new AnimatorSet();
        as.play(objectWs).with(oaIvClockWidth).with(oaIvClockHeight).with(oaTvAlarmTime).with(oaTvAlarmNameSmall)
                .with(oaLLContainerPadding).with(oaTanslationX).with(oaLLContainerWidth).with(oaBg);
        as.setDuration(500);
        as.setInterpolator(new AccelerateDecelerateInterpolator());
        // The end listener snaps X, padding, sizes and text to their final values, so a last frame
        // that stopped short does not leave the card in between.
        as.addListener(new EndAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator arg0) {
                llContainer.setX(oriMiddlePoint.x);
                llContainer.setPadding(dp2px(6), dp2px(6), dp2px(6), dp2px(6));
                wrapperWS.setWidth(dp2px(50));
                wrapperIvClock.setWidth(dp2px(34));
                wrapperIvClock.setHeight(dp2px(34));
                tvAlarmTime.setTextSize(22);
                tvAlarmNameSmall.setTextSize(18);
                isAniming = false;
                findViewById(R.id.ll_info).measure(0, 0);
                // textWidth comes from a fixed pixel count converted to dp, and bigToMiddle
                // derives its width from it.
                textWidth = CommonUtil.getInstance().px2dp(TimeCurveActivity.this, 161 + 30);
                llContainer.measure(0, 0);
                // For a newly added alarm the card goes straight on to the big editing state.
                if (AppConfig.isAddSuccess) {// 如果刚刚添加成功
                    String strTemp = llContainer.getTag()
                            .toString();
                    llContainer.setTag("3"
                            + strTemp.substring(1));

                    middleToBig(llContainer);
                }
            }
        });
        as.start();
    }

    /**
     * 中变小
     *
     * @param view
     */
    private void middleToSmall(View view) {
        // Reverses smallToMiddle using the shared oriMiddlePoint.x and oriSmallX, which hold the
        // values from the last card that went to middle size.
        isAniming = true;
        llContainer = (LinearLayout) view;// 作为中变时使用

        // 词条容器水平移动
        ObjectAnimator oaTanslationX = ObjectAnimator.ofFloat(llContainer,
                "X", new float[]{oriMiddlePoint.x, oriSmallX});
        WiperSwitch ws = (WiperSwitch) view
                .findViewById(R.id.addalarm_wiperswitch);
        ImageView ivClock = (ImageView) view.findViewById(R.id.iv_icon_clock);

        TextView tvAlarmTime = (TextView) view.findViewById(R.id.addalarm_time);
        TextView tvAlarmNameSmall = (TextView) view.findViewById(R.id.tv_alarm_small);

        ViewWrapper wrapperLLContainer = new ViewWrapper(llContainer);
        ViewWrapper wrapperWS = new ViewWrapper(ws);
        ViewWrapper wrapperIvClock = new ViewWrapper(ivClock);
        ValueAnimator vaLLcontainerPadding = ValueAnimator.ofInt(CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 6),
                CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 2));
        vaLLcontainerPadding.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int padding = (int) animation.getAnimatedValue();
                llContainer.setPadding(padding, padding, padding, padding);
                llContainer.requestLayout();
                llContainer.invalidate();
            }
        });

        GradientDrawable shapeDrawable = (GradientDrawable) llContainer.getBackground();

        // Background alpha goes back from 200 to 160.
        ObjectAnimator oaBg = ObjectAnimator.ofInt(shapeDrawable, "alpha", 200, 160);

        ObjectAnimator oaLLContainerWidth = ObjectAnimator.ofInt(
                wrapperLLContainer,
                "width",
                new int[]{
                        llContainerWidth == 0 ? llContainer.getMeasuredWidth()
                                : llContainerWidth,
                        smallWidth
                                + CommonUtil.getInstance().dp2px(
                                TimeCurveActivity.this, 6)});
        // The switch shrinks from 50dp to 0 and the clock icon returns to the 26dp small size.
        ObjectAnimator objectWs = ObjectAnimator.ofInt(wrapperWS,
                "width", new int[]{
                        CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 50), 0});
        ObjectAnimator oaIvClockWidth = ObjectAnimator.ofInt(
                wrapperIvClock, "width",
                new int[]{CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 34), oriSmallIvClockWidth});
        ObjectAnimator oaIvClockHeight = ObjectAnimator.ofInt(
                wrapperIvClock, "height",
                new int[]{CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 34), oriSmallIvClockWidth});
        // Starts from 22dp converted to pixels and then to sp. Under the default configuration
        // that getResources enforces, this is 22sp.
        ObjectAnimator oaTvAlarmTime = ObjectAnimator.ofFloat(tvAlarmTime, "textSize",
                new float[]{CommonUtil.getInstance().px2sp(TimeCurveActivity.this,
                        CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 22)), oriSmallTvAlarmTextSize});
        ObjectAnimator oaTvAlarmNameSmall = ObjectAnimator.ofFloat(tvAlarmNameSmall,
                "textSize", new float[]{18, 0});

        final AnimatorSet as = new AnimatorSet();
        as.play(objectWs).with(oaIvClockWidth).with(oaIvClockHeight).with(oaTvAlarmTime).with(oaTvAlarmNameSmall)
                .with(vaLLcontainerPadding).with(oaTanslationX).with(oaLLContainerWidth).with(oaBg);
        as.setDuration(500);
        as.setInterpolator(new AccelerateDecelerateInterpolator());
        as.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                llContainer.setX(oriSmallX);
                llContainer.setPadding(dp2px(2), dp2px(2), dp2px(2), dp2px(2));
                wrapperLLContainer.setWidth(smallWidth + CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 6));
                wrapperWS.setWidth(0);
                wrapperIvClock.setWidth(oriSmallIvClockWidth);
                wrapperIvClock.setHeight(oriSmallIvClockWidth);
                tvAlarmTime.setTextSize(oriSmallTvAlarmTextSize);
                tvAlarmNameSmall.setTextSize(0);
                // Wobble is allowed again, but it restarts only if every child is small. If
                // another card is still big, with tag "3", the curve stays paused.
                canStartWobble = true;
                boolean temp = true;
                for (int i = 0; i < rlContainer.getChildCount(); i++) {
                    if (!rlContainer.getChildAt(i).getTag().toString().startsWith("1")) {
                        temp = false;
                        break;
                    }
                }
                isAniming = false;
                if (temp) curveView.reStartWobble();
            }
        });
        as.start();
    }

    /**
     * 测量该View的控件的文字宽度
     *
     * @return
     */
    private int measureTextWidth(View view) {
        // Measures with Paint at the middle text sizes, 22sp for the time and 18sp for the name,
        // so the width fits the middle state rather than the current small one. It returns the
        // larger: 150 and 210 give 210.
        TextView tvAlarmTime = (TextView) view.findViewById(R.id.addalarm_time);
        TextView tvAlarmNameSmall = (TextView) view.findViewById(R.id.tv_alarm_small);

        Paint paint = new Paint();
        paint.setTextSize(CommonUtil.getInstance()
                .sp2px(TimeCurveActivity.this, 22));// 设置paint的textSize，不同textSize测得的字符串的宽度是不一样的
        float size = paint.measureText(tvAlarmTime.getText().toString());
        paint.setTextSize(CommonUtil.getInstance()
                .sp2px(TimeCurveActivity.this, 18));// 设置paint的textSize，不同textSize测得的字符串的宽度是不一样的
        float size2 = paint.measureText(tvAlarmNameSmall.getText().toString());
        return (int) Math.max(size, size2);
    }

    /**
     * Width of the view's current text at its current text size, in pixels.
     */
    private int measureTextViewWidth(TextView tv) {
        Paint paint = new Paint();
        paint.setTextSize(tv.getTextSize());// 设置paint的textSize，不同textSize测得的字符串的宽度是不一样的
        float size = paint.measureText(tv.getText().toString());
        return (int) size;
    }

    /**
     * Card width recorded when smallToMiddle begins.
     */
    private int oriSmallLlContainerWidth;

    /**
     * Expands a middle alarm card into the editor. The card moves to 16dp from the left, grows to
     * the screen width less 32dp, and its top moves to centre a block of 315 + 45 dp in the
     * visible area. The 220dp edit area and the 24dp top row open, the name label shrinks away and
     * the time grows from 22 to 28sp.
     */
    private void middleToBig(View view) {
        findViewById(R.id.rl_plus).setVisibility(View.GONE);
        isAniming = true;
        // Fades out every other card and locks scrolling, so only the editor shows.
        alphaHideOtherViews(view);
        forbiddenScroll();// 禁止滑动
        // setFrameDelay is static, so this sets 50 ms between animation frames, about 20 per
        // second, for every animator in the process from now on.
        ValueAnimator.setFrameDelay(50);
        ObjectAnimator.setFrameDelay(50);
        llContainer = (LinearLayout) view;
        WiperSwitch ws = (WiperSwitch) view
                .findViewById(R.id.addalarm_wiperswitch);
        TextView tvAlarmNameSmall = (TextView) view.findViewById(R.id.tv_alarm_small);
        final TextView tvAlarmTime = (TextView) view.findViewById(R.id.addalarm_time);
        final LinearLayout llBottomContent = (LinearLayout) view.findViewById(R.id.bottom_content);// 编辑区域
        ViewWrapper vwLLBottomContent = new ViewWrapper(llBottomContent);

        final RelativeLayout rlTopOperate = (RelativeLayout) view.findViewById(R.id.rl_top_operate);
        final ImageView ivClock = (ImageView) view.findViewById(R.id.iv_icon_clock);
        ViewWrapper vwIvClock = new ViewWrapper(ivClock);

        ObjectAnimator oaIvClock = ObjectAnimator.ofInt(vwIvClock, "leftMargin", new int[]{dp2px(8), 0});
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 50),
                CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 30));
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        // Gives the switch a fixed 50 by 30 dp box aligned right and centred vertically, replacing
        // the width the earlier animations changed.
        ws.setLayoutParams(lp);

        // 词条容器宽边拉伸
        ViewWrapper wrapperLLContainer = new ViewWrapper(llContainer);
        // Top before lifting, saved so bigToMiddle can bring the card back down.
        oriMiddlePoint.y = llContainer.getTop();
        GradientDrawable shapeDrawable = (GradientDrawable) llContainer.getBackground();

        // Background alpha goes from 200 to 220.
        ObjectAnimator oaBg = ObjectAnimator.ofInt(shapeDrawable, "alpha", 200, 220);

        // Target top: (screen height - 360dp) / 2 + scrollHeight. On a 1920 px screen at density
        // 3, 360dp is 1080 px, giving 420 px plus the scroll offset.
        ObjectAnimator oaTanslationY = ObjectAnimator.ofInt(wrapperLLContainer,
                "TopMargin", new int[]{llContainer.getTop(),
                        (CommonUtil.getInstance().getScreenHeight(TimeCurveActivity.this)
                                - CommonUtil.getInstance().dp2px(TimeCurveActivity.this,
                                315 + 45)) / 2 + scrollHeight});
        // Each frame the left margin is set to 0 so that X alone places the card, moving it from
        // its centred middle X to 16dp.
        ValueAnimator vaX = ValueAnimator.ofFloat(oriMiddlePoint.x, CommonUtil.getInstance().dp2px(this, 16));//先修改坐标点
        vaX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llContainer.getLayoutParams();
                lp.leftMargin = 0;
                llContainer.setLayoutParams(lp);
                llContainer.setX(value);
            }
        });

        // The listener below applies each animated value, from 6dp to 16dp, as padding on all four
        // sides.
        ObjectAnimator oaLLContainerPadding = ObjectAnimator.ofInt(wrapperLLContainer, "padding",
                new int[]{CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 6),
                        CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 16)});
        oaLLContainerPadding.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int padding = (int) animation.getAnimatedValue();
                llContainer.setPadding(padding, padding, padding, padding);
            }
        });
        // 伸缩，加宽
        ObjectAnimator oaLLContainerWidth = ObjectAnimator.ofInt(
                wrapperLLContainer,
                "width",
                new int[]{llContainer.getWidth(),
                        CommonUtil.getInstance().getScreenWidth(
                                TimeCurveActivity.this) - dp2px(16) * 2});//先改宽度使平移不受width目标除外的其他属性对其的影响

        // The edit area opens from 0 to 220dp while the card's width animates to the screen width
        // less 32dp.
        ObjectAnimator oaBottomContent = ObjectAnimator
                .ofInt(vwLLBottomContent, "height", new int[]{0,
                        dp2px(220)});

        final ViewWrapper vwRlTopOperate = new ViewWrapper(rlTopOperate);
        rlTopOperate.setVisibility(View.VISIBLE);
        ObjectAnimator oaRlTopOperate = ObjectAnimator.ofInt(vwRlTopOperate, "height",
                new int[]{0, dp2px(24)});
        ObjectAnimator oaRlTopOperateMarginBottom = ObjectAnimator
                .ofInt(vwRlTopOperate,
                        "bottomMargin",
                        new int[]{
                                0,
                                CommonUtil.getInstance().dp2px(TimeCurveActivity.this,
                                        20)});

        ObjectAnimator oaTvAlarmNameSmall = ObjectAnimator.ofFloat(
                tvAlarmNameSmall, "textSize", new float[]{18, 0});
        ObjectAnimator oaTvAlarmTime = ObjectAnimator.ofFloat(tvAlarmTime,
                "textSize", new float[]{22, 28});

        AnimatorSet as = new AnimatorSet();
        as.setDuration(500);
        as.play(oaRlTopOperate).with(oaLLContainerPadding)
                .with(oaTvAlarmNameSmall).with(oaTvAlarmTime)
                .with(oaRlTopOperateMarginBottom).with(oaTanslationY)
                .with(vaX).with(oaLLContainerWidth).with(oaIvClock)
                .with(oaBg).with(oaBottomContent);

        // The end listener snaps text sizes, the edit area height, the top row, the icon margin,
        // the card width, X and padding to their final values, because the animated layout params
        // may stop short.
        as.addListener(new EndAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator arg0) {

                tvAlarmNameSmall.setTextSize(0);
                tvAlarmTime.setTextSize(28);
                llBottomContent.getLayoutParams().height = dp2px(220);
                Log.e("tag", "llBottomContent.getLayoutParams().width=" + llBottomContent.getLayoutParams().width);
                llBottomContent.requestLayout();
                if (rlTopOperate.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlTopOperate.getLayoutParams();
                    lp.bottomMargin = dp2px(20);
                    lp.height = dp2px(24);
                    rlTopOperate.setLayoutParams(lp);
                } else if (rlTopOperate.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rlTopOperate.getLayoutParams();
                    lp.bottomMargin = dp2px(20);
                    lp.height = dp2px(24);
                    rlTopOperate.setLayoutParams(lp);
                }
                rlTopOperate.requestLayout();
                if (ivClock.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivClock.getLayoutParams();
                    lp.leftMargin = 0;
                    ivClock.setLayoutParams(lp);
                } else if (ivClock.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivClock.getLayoutParams();
                    lp.leftMargin = 0;
                    ivClock.setLayoutParams(lp);
                }
                ivClock.requestLayout();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llContainer.getLayoutParams();
                lp.leftMargin = 0;
                lp.width = CommonUtil.getInstance().getScreenWidth(TimeCurveActivity.this) - dp2px(16) * 2;
                llContainer
                        .setLayoutParams(lp);
                llContainer.setX(dp2px(16));
                llContainer.setPadding(dp2px(16), dp2px(16), dp2px(16), dp2px(16));
                llContainer.requestLayout();
                llContainer.invalidate();
                isAniming = false;
                // Keeps onResume from restarting the curve while the editor is open.
                canStartWobble = false;
                // Clears the add flag, so the handler and smallToMiddle stop chaining expansions.
                if (AppConfig.isAddSuccess) {// 如果刚刚添加成功
                    AppConfig.isAddSuccess = false;
                }
            }
        });
        as.start();
    }

    /**
     * 大变中边
     *
     * @param view
     */
    private void bigToMiddle(final View view, final int cmd) {
        TextView tvAlarmNameSmall = (TextView) view.findViewById(R.id.tv_alarm_small);
        ValueAnimator.setFrameDelay(50);
        ObjectAnimator.setFrameDelay(50);
        canStartWobble = false;
        releaseScorll();// 允许滑动
        findViewById(R.id.rl_plus).setVisibility(View.VISIBLE);
        isAniming = true;
        // Fades the other cards back in and unlocks scrolling as the editor closes.
        alphaShowOtherViews(view);
        llContainer = (LinearLayout) view;
        TextView tvAlarmTime = (TextView) view.findViewById(R.id.addalarm_time);
        final RelativeLayout rlTopOperate = (RelativeLayout) view.findViewById(R.id.rl_top_operate);
        final ImageView ivClock = (ImageView) view.findViewById(R.id.iv_icon_clock);
        final LinearLayout llBottomContent = (LinearLayout) view.findViewById(R.id.bottom_content);
        ViewWrapper vwLLBottomContent = new ViewWrapper(llBottomContent);

        ViewWrapper vwIvClock = new ViewWrapper(ivClock);
        ObjectAnimator oaIvClock = ObjectAnimator.ofInt(vwIvClock, "leftMargin", new int[]{0, dp2px(8)});
        WiperSwitch ws = (WiperSwitch) view
                .findViewById(R.id.addalarm_wiperswitch);
        // The switch's tag is the entry index. Icon, time colour and switch are reset from the
        // stored enable value, so an unsaved toggle made in the editor is discarded here.
        if (!((AlarmClockTable) combineList.get(Integer.parseInt(ws
                .getTag().toString()))).isEnable()) {
            ivClock.setImageResource(R.drawable.icon_bule_addalarm_grey);
            tvAlarmTime.setTextColor(getResources().getColor(R.color.grey_heavy));
            ws.setChecked(false);
        } else {
            TypedArray ta = this.getTheme().obtainStyledAttributes(R.styleable.my_styleable);
            int color = ta.getColor(0, 0);
            Drawable drawable = ta.getDrawable(4);
            ivClock.setImageDrawable(drawable);
            Log.d("tag", "color is:" + color);
            tvAlarmTime.setTextColor(color);
            ta.recycle();
            ws.setChecked(true);
        }
        // 词条容器宽边拉伸
        GradientDrawable shapeDrawable = (GradientDrawable) llContainer.getBackground();
        // Background alpha goes from 220 back to 200.
        ObjectAnimator oaBg = ObjectAnimator.ofInt(shapeDrawable, "alpha", 220, 200);
        // Width is textWidth + 112 dp. textWidth is set at the end of smallToMiddle.
        int llWidth = CommonUtil.getInstance().dp2px(TimeCurveActivity.this, textWidth + 112);
        ViewWrapper wrapperLLContainer = new ViewWrapper(llContainer);
        final ObjectAnimator oaLLContainerPadding = ObjectAnimator.ofInt(
                wrapperLLContainer, "padding", new int[]{
                        CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 16),
                        CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 6)});
        oaLLContainerPadding.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int padding = (int) animation.getAnimatedValue();
                llContainer.setPadding(padding, padding, padding, padding);
            }
        });
        // 压缩，缩短

        llContainer.measure(0, 0);
        // Measures first, then animates from the current width down to llWidth.
        ObjectAnimator oaLLContainerWidth = ObjectAnimator.ofInt(wrapperLLContainer, "width",
                new int[]{llContainer.getWidth(), llWidth});

        ObjectAnimator oaBottomContent = ObjectAnimator.ofInt(vwLLBottomContent, "height", new int[]{dp2px(220), 0});
        ViewWrapper vwRlTopOperate = new ViewWrapper(rlTopOperate);
        ObjectAnimator oaRlTopOperate = ObjectAnimator.ofInt(
                vwRlTopOperate,
                "height",
                new int[]{rlTopOperate.getMeasuredHeight(),
                        0}
        );

        ObjectAnimator oaRlTopOperateMarginBottom = ObjectAnimator.ofInt(vwRlTopOperate, "bottomMargin",
                new int[]{CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 20), 0});
        // The card returns to the top saved by middleToBig, and X returns to the centred middle
        // position.
        ObjectAnimator oaTanslationY = ObjectAnimator.ofInt(wrapperLLContainer,
                "TopMargin", new int[]{llContainer.getTop(),
                        (int) oriMiddlePoint.y});
        ObjectAnimator oaTvAlarmNameSmall = ObjectAnimator.ofFloat(tvAlarmNameSmall,
                "textSize", new float[]{0, 18});
        ObjectAnimator oaTvAlarmTime = ObjectAnimator.ofFloat(tvAlarmTime, "textSize",
                new float[]{28, 22});
        ObjectAnimator oaTanslationX = ObjectAnimator.ofFloat(llContainer,
                "X", new float[]{llContainer.getX(), oriMiddlePoint.x});

        ValueAnimator vaX = ValueAnimator.ofFloat(CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 16), CommonUtil.getInstance().dp2px(TimeCurveActivity.this, 16));
        vaX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                Log.i("tag", "value=" + value);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llContainer.getLayoutParams();
                llContainer.setX(value);
                llContainer.setLayoutParams(lp);
            }
        });
        AnimatorSet as = new AnimatorSet();
        as.setDuration(500);
        as.play(oaRlTopOperate).with(oaLLContainerPadding).with(oaTvAlarmNameSmall)
                .with(oaTvAlarmTime).with(oaRlTopOperateMarginBottom).with(oaLLContainerWidth)
                .with(oaTanslationX).with(oaTanslationY).with(oaIvClock).with(oaBg).with(oaBottomContent);

        // The end listener snaps the middle layout: edit area and top row at 0, icon margin 8dp,
        // saved top, llWidth and 6dp padding.
        as.addListener(new EndAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator arg0) {
                tvAlarmNameSmall.setTextSize(18);
                tvAlarmTime.setTextSize(22);
                llBottomContent.getLayoutParams().height = 0;
                llBottomContent.requestLayout();
                if (rlTopOperate.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rlTopOperate.getLayoutParams();
                    lp.bottomMargin = 0;
                    lp.height = 0;
                    rlTopOperate.setLayoutParams(lp);
                } else if (rlTopOperate.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rlTopOperate.getLayoutParams();
                    lp.bottomMargin = 0;
                    lp.height = 0;
                    rlTopOperate.setLayoutParams(lp);
                }
                rlTopOperate.requestLayout();
                if (ivClock.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ivClock.getLayoutParams();
                    lp.leftMargin = dp2px(8);
                    ivClock.setLayoutParams(lp);
                } else if (ivClock.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ivClock.getLayoutParams();
                    lp.leftMargin = dp2px(8);
                    ivClock.setLayoutParams(lp);
                }
                ivClock.requestLayout();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) llContainer.getLayoutParams();
                lp.topMargin = (int) oriMiddlePoint.y;
                lp.width = llWidth;
                llContainer.setLayoutParams(lp);
                llContainer.setX(oriMiddlePoint.x);
                llContainer.setPadding(dp2px(6), dp2px(6), dp2px(6), dp2px(6));
                llContainer.requestLayout();
                llContainer.invalidate();
                isAniming = false;
                // Only the save path continues to small size.
                if (cmd == 2) {
                    middleToSmall(view);
                }

            }
        });
        as.start();
    }

    /**
     * 取消从大变成小的动画效果
     *
     * @param view
     */
    public void cancel(View view) {
        // The clicked view's grandparent is the card. It is marked middle and shrunk to middle
        // size only, unless an animation is running.
        if (!isAniming) {
            String strTemp = ((View) view.getParent().getParent()).getTag().toString();
            ((View) view.getParent().getParent()).setTag("2" + strTemp.substring(1));
            bigToMiddle(((View) view.getParent().getParent()), 1);
        }
    }

    /**
     * Converts dp to pixels through CommonUtil with this activity's context.
     */
    private int dp2px(int dpValue) {
        return CommonUtil.getInstance().dp2px(this, dpValue);
    }

    public void Cancel(View view) {

    }

    /**
     * Collapses the expanded reminder card that is the clicked view's grandparent.
     */
    public void Return(View view) {
        bigToSmall(((View) view.getParent().getParent()));
    }

    /**
     * Fades a card back in after AnimHide. The height saved by the last hide is applied first, and
     * the alpha then runs from 0 to 1 over 500 ms.
     */
    private class AnimShow {
        private View view;

        public AnimShow(View view) {
            this.view = view;
        }

        public void start() {
            view.getLayoutParams().height = oriSmallHeight;
            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();
                    view.setAlpha(alpha);
                }
            });
            va.setDuration(500);
            va.start();
        }
    }

    /**
     * Fades a card out over 500 ms. At the end it saves the card's layout height into
     * oriSmallHeight and sets the height to 0, so hidden cards take no space.
     */
    private class AnimHide {

        private View view;

        public AnimHide(View view) {
            this.view = view;
        }

        public void start() {
            ValueAnimator va = ValueAnimator.ofFloat(1f, 0f);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @SuppressLint("NewApi")
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alpha = (float) animation.getAnimatedValue();
                    view.setAlpha(alpha);
                }
            });
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    oriSmallHeight = view.getLayoutParams().height;
                    view.getLayoutParams().height = 0;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            va.setDuration(500);
            va.start();
        }
    }

    /**
     * Results: request 100 with result 1 sets a card's time text, 2 stores a chosen ring, 3
     * reloads. Request 999 with result 1 reloads, and 999 with 2 or 100 with 4 shows the cards and
     * restarts the curve. Request 999 with result 5 creates a new alarm and reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("tag", "requestCode=" + requestCode + ",resultCode=" + resultCode);
        if (requestCode == 100
                && resultCode == 1) {// 如果设置闹钟时间成功
            // index is the child position and the combineList index at once, since addData adds
            // one child per entry in order.
            int index = data.getExtras().getInt("index");
            String time = data.getExtras().getString("time");
            if (time != null) {
                ((TextView) rlContainer.getChildAt(index).findViewById(
                        R.id.addalarm_time)).setText(time);// 同时修改小提示框里对应的时间
            }
        } else if (requestCode == 100
                && resultCode == 2) {// 如果设置铃声成功
            try {
                String ringnameStr = data.getExtras().getString("ringname");
                int index = data.getExtras().getInt("index");
                // Put on that card's alarm, which its save button stores.
                ((AlarmClockTable) combineList.get(index)).setRingpath(data.getExtras().getString(
                        "ringpath"));
                // The label changes only when a name came back. The ring path is set either way.
                if (ringnameStr != null)
                    ((TextView) rlContainer.getChildAt(index).findViewById(
                            R.id.addalarm_ring_name)).setText(ringnameStr);// 同时修改小提示框里对应的铃声名称
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 100
                && resultCode == 3) {
            // Reloading rebuilds combineList and every card from the database.
            CommonUtil.getInstance().reload(TimeCurveActivity.this);
        } else if (requestCode == 999 // 添加闹钟
                && resultCode == 1) {
            CommonUtil.getInstance().reload(TimeCurveActivity.this);
        } else if (requestCode == 999
                && resultCode == 2) {
            try {
                // A View that is not a child makes every card fade back in.
                alphaShowOtherViews(new View(this));
                curveView.reStartWobble();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 100
                && resultCode == 4) {
            try {
                curveView.reStartWobble();
                alphaShowOtherViews(new View(this));
            } catch (Exception e) {
            }
        }else if (requestCode == 999
                && resultCode == 5) {
            try {
                DBHelper helper = DBHelper.getInstance(this);
                Dao<AlarmClockTable, Integer> alarmClockTableDao = helper
                        .getAlarmClockDao();
                // The new alarm rings at the returned time on today's date. It is enabled, has no
                // repeat, uses the default ring name with an empty path and unlock mode 0. Its
                // creation time of now sorts it last in combineList.
                AlarmClockTable alarmClockTable = new AlarmClockTable();// 添加的闹铃
                final String time = data.getStringExtra("time");
                long currTime = System.currentTimeMillis();
                String currTimeStr = CommonUtil.getInstance().timeMillisToString(currTime);
                currTimeStr = currTimeStr + " " + time + ":00";
                alarmClockTable.setTime(CommonUtil.getInstance().StringToTimeMillis(currTimeStr));
                alarmClockTable.setName("");
                alarmClockTable.setEnable(true);
                alarmClockTable.setRepeat("");
                alarmClockTable.setRingname("默认铃声");// 默认铃声名称
                alarmClockTable.setRingpath("");
                alarmClockTable.setCreattime(System.currentTimeMillis());
                alarmClockTable.setUnlock(0);
                alarmClockTableDao.create(alarmClockTable);
                // After the reload, the handler sees this flag and expands the new last card step
                // by step.
                AppConfig.isAddSuccess = true;
                CommonUtil.getInstance().reload(this);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Root background from before any blur, captured on the first applyBlur call and put back when
     * the radius is 0.
     */
    private Drawable bitmapOri = null;

    /**
     * A radius of 0 restores the saved background. Any other radius snapshots the decor view, cuts
     * off the top bars and blurs the rest into the root background.
     */
    private void applyBlur(float radius) {
        View view = getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);
        if (bitmapOri == null) {
            bitmapOri = findViewById(R.id.rl_root).getBackground();
        }
        if (radius == 0f) {
            findViewById(R.id.rl_root).setBackgroundDrawable(bitmapOri);
        } else {
            Bitmap bmp1 = view.getDrawingCache();
            // Crops away the status and title bar height so the snapshot lines up with the root
            // view. A 1920 px capture with 75 px removed leaves 1845 px.
            int height = getOtherHeight();
            Bitmap bmp2 = Bitmap.createBitmap(bmp1, 0, height, bmp1.getWidth(),
                    bmp1.getHeight() - height);
            blur(bmp2, findViewById(R.id.rl_root), radius);
        }
    }

    private void blur(Bitmap bkg, View view, float radius) {
        long startMs = System.currentTimeMillis();

        // The blur runs on a copy scaled down by 8: a 1080 by 1920 root gives a 135 by 240 bitmap,
        // with 64 times fewer pixels to blur.
        float scaleFactor = 8;

        Bitmap overlay = Bitmap.createBitmap(
                (int) (view.getMeasuredWidth() / scaleFactor),
                (int) (view.getMeasuredHeight() / scaleFactor),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);

        // Shifts by the view's own offset so the bitmap lines up with the view's origin, and
        // bitmap filtering smooths the downscale.
        canvas.translate(-view.getLeft() / scaleFactor, -view.getTop()
                / scaleFactor);
        canvas.scale(1 / scaleFactor, 1 / scaleFactor);
        Paint paint = new Paint();
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bkg, 0, 0, paint);

        // The small blurred bitmap is stretched back to the view's size as its background, which
        // softens it further.
        overlay = FastBlur.doBlur(overlay, (int) radius, true);
        view.setBackgroundDrawable(new BitmapDrawable(getResources(), overlay));
        Log.i("jerome", "blur time:" + (System.currentTimeMillis() - startMs));
    }

    /**
     * Status bar height from the visible frame's top, plus a title bar height of content top minus
     * status bar. The sum equals the content view's top.
     */
    private int getOtherHeight() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int statusBarHeight = frame.top;
        int contentViewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT)
                .getTop();
        int titleBarHeight = contentViewTop - statusBarHeight;
        return titleBarHeight + statusBarHeight;
    }

    // 添加闹钟（实现全局设置）
    private void addAlarm(AlarmClockTable alarmClockTable) {
        CommonUtil.getInstance().ACT2String(alarmClockTable);
        if (alarmClockTable.isEnable()) {
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            intent.setAction("great");
            intent.putExtra("alarmId",
                    alarmClockTable.getId());
            intent.putExtra("unLockModel", alarmClockTable.getUnlock());
            Random random = new Random();
            intent.putExtra("random", random.nextInt() + "");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    this,
                    alarmClockTable.getId(),
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager am = (AlarmManager)
                    getSystemService(ALARM_SERVICE);
            am.cancel(pendingIntent);
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device at that time.
            am.set(AlarmManager.RTC_WAKEUP, alarmClockTable.getTime(), pendingIntent);
            Log.e("error:", "TimeCureActivity->设置的闹钟时间为："
                    + CommonUtil.getInstance().timeMillisToStringAll(alarmClockTable.getTime()));
        } else {
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            intent.setAction("great");
            intent.putExtra("alarmId", alarmClockTable.getId());
            intent.putExtra("unLockModel", alarmClockTable.getUnlock());
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, alarmClockTable.getId(), intent, 0);
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(pendingIntent);
        }
    }

    /**
     * Builds the same action, component and request code as addAlarm, so the cancel matches that
     * scheduled broadcast.
     */
    private void cancelAlarm(AlarmClockTable alarmClockTable) {
        Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
        intent.setAction("great");

        intent.putExtra("alarmId",
                alarmClockTable.getId());
        intent.putExtra("unLockModel", alarmClockTable.getUnlock());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                alarmClockTable.getId(),
                intent, 0);
        AlarmManager am = (AlarmManager)
                getSystemService(ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the same closing transition as the pull-down gestures.
        overridePendingTransition(R.anim.activity_close_in, R.anim.activity_close_out);
    }

    /**
     * Same action ("remind"), component and request code getAlarmId() as the reminder was
     * scheduled with, so the cancel matches it.
     */
    private void cancelRemind(RemindMode remindMode) {
        if (remindMode == null) {
            Toast.makeText(this, "取消提醒失败！", Toast.LENGTH_SHORT).show();
        } else {
            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(getApplicationContext(), AlarmReceiver.class);
            intent.setAction("remind");
            intent.putExtra("alarmId", remindMode.getAlarmId());
            intent.putExtra("ringTime", remindMode.getRingTime());
            intent.putExtra("isRepeat", true);
            PendingIntent pi = PendingIntent.getBroadcast(this, remindMode.getAlarmId(), intent, 0);
            mgr.cancel(pi);// 取消与该PendingIntent匹配的提醒
            // 每周提醒其余各天的闹钟，以 -(alarmId*10+i) 设置
            for (int i = 1; i < remindMode.getCallsecond().split(",").length; i++) {
                // Part 0 of getCallsecond uses the plain id, so the loop starts at 1. With alarmId
                // 7 and three comma-separated parts, the cancelled request codes are 7, -71 and
                // -72.
                mgr.cancel(PendingIntent.getBroadcast(this, -(remindMode.getAlarmId() * 10 + i), intent, 0));
            }
        }
    }

    /**
     * Every launch for a result pauses the curve, including the launches inside this class.
     * onResume restarts it when allowed.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        curveView.pauseWobble();
    }

    /**
     * Keeps the keyboard hidden and gives the container focus so no card's EditText takes it. The
     * curve restarts only when it is stopped and canStartWobble is true; while a card is expanded
     * the flag is false and the curve stays paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        rlContainer.setFocusable(true);
        rlContainer.requestFocus();
        if (curveView != null) {
            if (!curveView.isStart() && canStartWobble) {
                curveView.reStartWobble();
                Log.d("tag", "onResume 启动!");
            }
            Log.d("tag", "curveView.isStart()" + curveView.isStart() + ",canStartWobble=" + canStartWobble);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Listener base with empty start, cancel and repeat callbacks, leaving only onAnimationEnd to
     * write.
     */
    private abstract class EndAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationStart(Animator arg0) {

        }

        @Override
        public void onAnimationCancel(Animator arg0) {
        }

        @Override
        public void onAnimationRepeat(Animator arg0) {

        }
    }

    /**
     * Listener base with empty cancel, end and repeat callbacks, leaving only onAnimationStart to
     * write.
     */
    private abstract class StartAnimatorListener implements Animator.AnimatorListener {

        @Override
        public void onAnimationCancel(Animator arg0) {
        }

        @Override
        public void onAnimationEnd(Animator arg0) {

        }

        @Override
        public void onAnimationRepeat(Animator arg0) {

        }
    }

    /**
     * Exposes a view's layout-param width, height and margins as getter and setter pairs, so
     * ObjectAnimator can animate them by property name; "TopMargin" resolves to setTopMargin.
     * Values are in pixels. The view's own getWidth is the measured size and has no setter, so
     * animating layout size needs this wrapper.
     */
    private static class ViewWrapper {
        private View mTarget;

        public ViewWrapper(View target) {
            mTarget = target;
        }

        /**
         * Returns the layout-param width, not the measured one, such as -2 for WRAP_CONTENT.
         */
        public int getWidth() {
            return mTarget.getLayoutParams().width;
        }

        public void setWidth(int width) {
            // Writing the layout-param field does not trigger layout by itself, hence the request
            // that follows.
            mTarget.getLayoutParams().width = width;
            mTarget.requestLayout();
        }

        public int getHeight() {
            return mTarget.getLayoutParams().height;
        }

        public void setHeight(int height) {
            mTarget.getLayoutParams().height = height;
            mTarget.requestLayout();
        }

        /**
         * Margin getters read only RelativeLayout and LinearLayout params. Any other params type
         * reads 0, and the matching setter does nothing.
         */
        public int getLeftMargin() {
            int leftMargin = 0;
            if (mTarget.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTarget.getLayoutParams();
                leftMargin = lp.leftMargin;
            } else if (mTarget.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTarget.getLayoutParams();
                leftMargin = lp.leftMargin;
            }
            return leftMargin;
        }

        public void setLeftMargin(int leftMargin) {
            if (mTarget.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTarget.getLayoutParams();
                lp.leftMargin = leftMargin;
                mTarget.setLayoutParams(lp);
            } else if (mTarget.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTarget.getLayoutParams();
                lp.leftMargin = leftMargin;
                mTarget.setLayoutParams(lp);
            }
        }

        public int getRightMargin() {
            int rightMargin = 0;
            if (mTarget.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTarget.getLayoutParams();
                rightMargin = lp.rightMargin;
            } else if (mTarget.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTarget.getLayoutParams();
                rightMargin = lp.rightMargin;
            }
            return rightMargin;
        }

        public void setRightMargin(int rightMargin) {
            if (mTarget.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTarget.getLayoutParams();
                lp.rightMargin = rightMargin;
                mTarget.setLayoutParams(lp);
            } else if (mTarget.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTarget.getLayoutParams();
                lp.rightMargin = rightMargin;
                mTarget.setLayoutParams(lp);
            }
        }

        public int getTopMargin() {
            int topMargin = 0;
            if (mTarget.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTarget.getLayoutParams();
                topMargin = lp.topMargin;
            } else if (mTarget.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTarget.getLayoutParams();
                topMargin = lp.topMargin;
            }
            return topMargin;
        }

        /**
         * Unlike the left and right setters, this one and setBottomMargin also request layout.
         */
        public void setTopMargin(int topMargin) {
            if (mTarget.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTarget.getLayoutParams();
                lp.topMargin = topMargin;
                mTarget.setLayoutParams(lp);
            } else if (mTarget.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTarget.getLayoutParams();
                lp.topMargin = topMargin;
                mTarget.setLayoutParams(lp);
            }
            mTarget.requestLayout();
        }

        public int getBottomMargin() {
            int bottomMargin = 0;
            if (mTarget.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTarget.getLayoutParams();
                bottomMargin = lp.bottomMargin;
            } else if (mTarget.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTarget.getLayoutParams();
                bottomMargin = lp.bottomMargin;
            }
            return bottomMargin;
        }

        public void setBottomMargin(int bottomMargin) {
            if (mTarget.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mTarget.getLayoutParams();
                lp.bottomMargin = bottomMargin;
                mTarget.setLayoutParams(lp);
            } else if (mTarget.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTarget.getLayoutParams();
                lp.bottomMargin = bottomMargin;
                mTarget.setLayoutParams(lp);
            }
            mTarget.requestLayout();
        }
    }

    /**
     * Draws a white rounded rectangle the size of the given container, after clearing the canvas.
     */
    private class MyShapeDrawable extends ShapeDrawable {

        private Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private LinearLayout llContainer;

        public MyShapeDrawable(LinearLayout llContainer) {
            this.llContainer = llContainer;
            mStrokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mStrokePaint.setColor(Color.parseColor("#ffffff"));
        }

        public void setColor(int color) {
            mStrokePaint.setColor(color);
            invalidateSelf();
        }

        /**
         * Always returns white, whatever setColor was given.
         */
        public int getColor() {
            return Color.parseColor("#ffffff");
        }

        @Override
        public void setAlpha(int alpha) {
            mStrokePaint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public int getAlpha() {
            // Always reports 127 (255 * 0.5 truncated), whatever setAlpha was given.
            return (int) (255 * 0.5f);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            RectF rect = new RectF();
            rect.left = 0;
            rect.top = 0;
            rect.right = llContainer.getMeasuredWidth();
            rect.bottom = llContainer.getMeasuredHeight();
            // The CLEAR mode wipes what super.draw put on the canvas. SRC_OVER is then restored
            // for the 5dp-cornered rectangle.
            mStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            canvas.drawPaint(mStrokePaint);
            mStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            canvas.drawRoundRect(rect, dp2px(5), dp2px(5), mStrokePaint);
        }
    }
}
