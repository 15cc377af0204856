/*
 * Provides one shared full-screen popup that shows a choice between an alarm and a reminder.
 * createAlarmChoice inflates a fresh layout and attaches the caller's two click listeners to it.
 * It wires the delete area to slide the view out and then dismiss. It also configures size, focus
 * and backdrop, and returns the instance so the caller can show it. getAlarmChoiceView exposes the
 * view built by the latest call.
 */
package com.talmerio.morning.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.talmerio.morning.R;

public class MyPopupWindow extends PopupWindow{
    private static MyPopupWindow myPopupWindow;
    private MyPopupWindow() {}
    public static MyPopupWindow getInstance(){
        if(myPopupWindow==null){
            myPopupWindow = new MyPopupWindow();
        }
        return myPopupWindow;
    }
    /**
     * Each call replaces the content view with a newly inflated one. The caller's listeners are
     * attached unchanged, so those two actions do not dismiss the popup unless the listeners do it
     * themselves.
     */
    public MyPopupWindow createAlarmChoice(final Context context,View.OnClickListener onAlarmClickListner,View.OnClickListener onRemindClickListener){
        myAlarmChoiceView = LayoutInflater.from(context).inflate(R.layout.layout_alarm_choice, null);
        myAlarmChoiceView.findViewById(R.id.rl_alarm).setOnClickListener(onAlarmClickListner);
        myAlarmChoiceView.findViewById(R.id.rl_remind).setOnClickListener(onRemindClickListener);
        myAlarmChoiceView.findViewById(R.id.ll_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Dismissal waits for onAnimationEnd so the slide-out stays visible. Registering
                // the listener after startAnimation still works because the callbacks run on later
                // frames.
                Animation animationExit = AnimationUtils.loadAnimation(context, R.anim.anim_translate_to_bottom);
                myAlarmChoiceView.startAnimation(animationExit);
                animationExit.setAnimationListener(new Animation.AnimationListener(){
                    @Override
                    public void onAnimationStart(Animation arg0) {

                    }
                    @Override
                    public void onAnimationRepeat(Animation arg0) {

                    }
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        myPopupWindow.dismiss();
                    }
                });
            }
        });
        setContentView(myAlarmChoiceView);
        setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        // The ARGB string gives a translucent black backdrop over the whole screen behind the
        // choice layout.
        setBackgroundDrawable(new ColorDrawable(Color.parseColor("#90000000")));
        return this;
    }

    private View myAlarmChoiceView = null;
    /**
     * Returns null until createAlarmChoice has run at least once.
     */
    public View getAlarmChoiceView() {
        return myAlarmChoiceView;
    }
}
