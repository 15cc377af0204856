/*
 * Lets the user pick a level on a seek bar whose range runs from 0 to the maximum system-stream
 * volume, with a percentage label beside it. The constructor reads that maximum and sizes the bar.
 * show attaches the sure listener set earlier and keeps the label in step with the bar, and
 * callers set the bar with setSeekBarProgress and read it back with getProgress.
 */
package com.talmerio.morning.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.talmerio.morning.R;
import com.talmerio.morning.mode.SettingTable;

public class SeekBarDialog extends Dialog{

	private SeekBar seekbar;
	private TextView sure,cancel,seekbar_progress;
	private View.OnClickListener sureClickListener;
	private int max,progress;
	private SettingTable mSettingtable;
	private Dao<SettingTable, Integer> settingtable;
	
	@SuppressLint("InflateParams")
	public SeekBarDialog(Context context,int progress){
		super(context,R.style.myDialoge);
		// This value only feeds the first label text in show; the bar itself is moved only by
		// setSeekBarProgress.
		this.progress = progress; 
		View v = getLayoutInflater().inflate(R.layout.dialog_seekbar, null);
		sure = (TextView)v.findViewById(R.id.dialog_seekbar_sure);
		cancel = (TextView)v.findViewById(R.id.dialog_seekbar_cancel);
		seekbar = (SeekBar)v.findViewById(R.id.dialog_seekbar);
		AudioManager mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// The bar's range is 0 to this maximum, so its steps are raw volume levels, not
		// percentages.
		max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		seekbar.setMax(max);
		seekbar_progress = (TextView)v.findViewById(R.id.dialog_seekbar_progress);
		setContentView(v);
	}
	
	@Override
	public void show() {
		if(sureClickListener != null){
			sure.setOnClickListener(sureClickListener);
		}
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		// The percentage is truncated by the int cast: progress 5 with max 7 gives 0.714 × 100,
		// shown as 71%.
		seekbar_progress.setText((int)(((float)progress/(float)max)*100)+"%");
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The progress parameter hides the field, so dragging updates the label but leaves
				// the field holding the constructor value.
				seekbar_progress.setText((int)(((float)progress/(float)max)*100)+"%");
			}
		});
		super.show();
	}

	public void setSureOnClickListener(View.OnClickListener listener){
		sureClickListener = listener;
	}
	
	public void setSeekBarProgress(int progress){
		seekbar.setProgress(progress);
	}
	
	/**
	 * Returns the raw bar position from 0 to max, not the percentage shown in the label.
	 */
	public int getProgress(){
		return seekbar.getProgress();
	}
}
