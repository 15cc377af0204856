/*
 * Shows a PickerView with sure and cancel buttons, and keeps the current choice in pickerStr.
 * setSelected writes pickerStr directly, and after setPickerDate each picker selection overwrites
 * it. getpickerselect returns it. The sure listener is attached only inside show, so it must be
 * set before show is called.
 */
package com.talmerio.morning.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.talmerio.morning.R;
import com.talmerio.morning.widget.PickerView;

import java.util.List;

public class PickerDialog extends Dialog{

	private PickerView pickerView;
	private TextView sure,cancel;
	public String pickerStr;
	private View.OnClickListener sureClickListener;
	
	@SuppressLint("InflateParams")
	public PickerDialog(Context context){
		super(context,R.style.myDialoge);
		View v = getLayoutInflater().inflate(R.layout.dialog_picker, null);
		sure = (TextView)v.findViewById(R.id.dialog_picker_sure);
		cancel = (TextView)v.findViewById(R.id.dialog_picker_cancel);
		pickerView = (PickerView)v.findViewById(R.id.dialog_picker_pickerview);
		setContentView(v);
	}
	
	@Override
	public void show() {
		// With no sure listener set, tapping sure does nothing, while cancel always dismisses the
		// dialog.
		if(sureClickListener != null){
			sure.setOnClickListener(sureClickListener);
		}
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		super.show();
	}
	
	public void setPickerDate(List<String> date){
		pickerView.setData(date);
		// Each selection overwrites pickerStr, and that last value is what getpickerselect
		// returns.
		pickerView.setOnSelectListener(new PickerView.onSelectListener() {
			
			@Override
			public void onSelect(String text) {
				pickerStr = text;
			}
		});
	}
	
	/**
	 * 设置pickerView当前默认值
	 * 
	 * @param picker
	 */
	public void setSelected(String picker){
		pickerView.setSelected(picker);
		// Storing the default here lets getpickerselect return it even if the user never scrolls
		// the picker.
		pickerStr = picker;
	}
	
	public void setSureOnClickListener(View.OnClickListener listener){
		sureClickListener = listener;
	}
	public String getpickerselect(){
		return pickerStr;
	}
	
}
