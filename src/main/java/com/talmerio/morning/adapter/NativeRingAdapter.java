/*
 * Lists ring tones described by maps with "img", "title", "name" and "ring" keys, all resolved
 * under the "ring/" assets folder, with one checkbox per row that acts as a single choice.
 * Toggling a checkbox unchecks every other checkbox it has seen, records the row as
 * ringname/ringpath for callers to read through the getters, and tracks checkedPosition so reused
 * rows show the right state. Clicking a row plays its tone through one shared MediaPlayer;
 * DestroyMedia stops and releases it.
 */
package com.talmerio.morning.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmerio.morning.R;
import com.talmerio.morning.utils.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class NativeRingAdapter extends BaseAdapter {

	private ArrayList<Map<String, Object>> list;
	/**
	 * Every bound checkbox is appended on each getView, so a reused view can appear more than
	 * once; the list is only used to uncheck the others.
	 */
	private ArrayList<CheckBox> checkBoxs=new ArrayList<CheckBox>();
	private Context context;
	/**
	 * ringname and ringpath are updated on every toggle, checked or unchecked, by the row that
	 * fired last.
	 */
	private String ringname;
	private String ringpath;
	private int checkedPosition=-1;		//选中的行，-1为无
	private MediaPlayer mp;
	
	public NativeRingAdapter(Context context,ArrayList<Map<String, Object>> list) {
		this.list=list;
		this.context=context;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	public String getRingname() {
		return ringname;
	}

	public String getRingpath() {
		return ringpath;
	}


	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if(convertView==null){
			convertView=((Activity)context).getLayoutInflater().inflate(R.layout.item_native_ring, null);
			holder=new ViewHolder();
			holder.item_img=(ImageView)convertView.findViewById(R.id.item_nativering_img);
			holder.item_title=(TextView)convertView.findViewById(R.id.item_nativering_title);
			holder.item_name=(TextView)convertView.findViewById(R.id.item_nativering_name);
			holder.item_choice=(CheckBox)convertView.findViewById(R.id.item_nativering_choice);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		// The row image is loaded from assets under "ring/" and cropped to a circle.
		Bitmap bitmap= CommonUtil.getImageFromAssetsFile(context, "ring/"+list.get(position).get("img"));
		
		holder.item_img.setImageBitmap(CommonUtil.getCircleBitmap(bitmap));
		holder.item_title.setText(list.get(position).get("title").toString());
		holder.item_name.setText(list.get(position).get("name").toString());
		
		checkBoxs.add(holder.item_choice);
		// A reused view still carries the last row's listener and state: the listener goes before this
		// row's state is shown.
		holder.item_choice.setOnCheckedChangeListener(null);
		holder.item_choice.setChecked(position==checkedPosition);
		holder.item_choice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// Unchecking another checkbox fires its own listener only if its state changes,
				// and that listener writes its own row into ringname/ringpath.
				for (int i = 0; i < checkBoxs.size(); i++) {
					if(checkBoxs.get(i)==holder.item_choice){
						
					}else{
						checkBoxs.get(i).setChecked(false);
					}
				}
				
				holder.item_choice.setChecked(isChecked);
				// These are set after the loop, so the row the user toggled overwrites whatever
				// the other rows' listeners wrote.
				ringname=list.get(position).get("name").toString()+"\t\t"+list.get(position).get("title").toString();
				ringpath="ring/"+list.get(position).get("ring").toString();
				// Checking row 3 while row 1 is selected: the loop unchecks row 1, whose listener
				// resets checkedPosition from 1 to -1, and then it becomes 3.
				if(isChecked){
					checkedPosition=position;
				}else if(checkedPosition==position){
					checkedPosition=-1;
				}
			
			}
		});
		
		//单击监听
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Plays the tone without changing the selection.
				StartMedia("ring/"+list.get(position).get("ring").toString());
			}
		});
		
		
		return convertView;
	}
	
	
	class ViewHolder{
		ImageView item_img;
		TextView item_title;
		TextView item_name;
		TextView item_number;
		CheckBox item_choice;
	}
	
	
	
	public void StartMedia(String fileName){
		// The player is created lazily and reused for every tone.
		if(mp==null)
		{
			mp=new MediaPlayer();
		}
		try{
	
			// reset clears the previous source, so a tone still playing stops before the new one
			// is loaded.
			mp.reset();
			AssetFileDescriptor fd = context.getAssets().openFd(fileName);
				// The file descriptor is used only while the source is set, and is closed before
				// prepare.
				mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
				mp.prepare();
				mp.start();
				
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Setting mp to null makes the next StartMedia build a new player; any exception from stop or
	 * release is ignored.
	 */
	public void DestroyMedia()
	{
		try{
			if(mp!=null)
			{
				mp.stop();
				mp.release();
				mp=null;
			}
		}catch(Exception ex){}
	}

}
