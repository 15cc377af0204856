/*
 * Binds a list of OnlineRingMode rows to list items that show an image, title, source name, a
 * download button, a progress bar and a select checkbox. Download state lives in two position
 * lists: mPosition holds rows whose download button was tapped, and index holds rows the caller
 * marks finished through addIndex. getView reads both lists to pick the button image and whether
 * the progress bar shows, and reports taps to IOnDownloadBtnClick with the row position. A ring's
 * .wav file under Morning/DownLoad on external storage decides whether the row shows the download
 * button or the checkbox. Checking one box unchecks the others and records that ring's name and
 * path, and tapping a row plays its file through one shared MediaPlayer.
 */
package com.talmerio.morning.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talmerio.morning.R;
import com.talmerio.morning.impl.IOnDownloadBtnClick;
import com.talmerio.morning.mode.OnlineRingMode;
import com.talmerio.morning.utils.CommonUtil;
import com.talmerio.morning.widget.TextProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class OnlineRingAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<OnlineRingMode> list;
	private String ringname,ringpath;
	private HashMap<Integer, TextProgressBar> progressBars = new HashMap<Integer, TextProgressBar>();
	private HashMap<Integer, TextView> downs = new HashMap<Integer, TextView>();
	private HashMap<Integer, CheckBox> choice = new HashMap<Integer, CheckBox>();
	/**
	 * Positions where the user started a download; getView only tests membership with contains, so
	 * a repeated position changes nothing.
	 */
	private ArrayList<Integer> mPosition = new ArrayList<Integer>();
	/**
	 * Positions marked finished through addIndex; they only take effect for rows that are also in
	 * mPosition.
	 */
	private ArrayList<Integer> index = new ArrayList<Integer>();
	/**
	 * One player serves every row; StartMedia resets it before each file, so a new tap stops the
	 * sound already playing.
	 */
	private MediaPlayer mp = new MediaPlayer();
	private IOnDownloadBtnClick iOnDownloadBtnClick;
	/**
	 * Every checkbox bound by getView is appended here, recycled ones again on each bind; the
	 * check listener walks this list to uncheck every box but the tapped one.
	 */
	private ArrayList<CheckBox> checkBoxs = new ArrayList<CheckBox>();
	private int checkedPosition = -1;		//选中的行，-1为无
	 

	public OnlineRingAdapter(Context context, ArrayList<OnlineRingMode> list, IOnDownloadBtnClick iOnDownloadBtnClick) {
		this.iOnDownloadBtnClick = iOnDownloadBtnClick;
		this.list = list;
		this.context = context;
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
	
	/**
	 * progressBars, downs and choice hold, by row position, the views that row was last bound to.
	 */
	public ProgressBar getProgressBars(int position){
		return progressBars.get(position);
	}
	
	public TextView getDownButton(int position){
		return downs.get(position);
	}
	
	public CheckBox getCheckButton(int position){
		return choice.get(position);
	}
	
	/**
	 * The row keeps showing as downloading until the list is redrawn and getView runs for this
	 * position again.
	 */
	public void addIndex(int position){
		index.add(position);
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
		if (convertView == null) {
			// The context must be an Activity, because it is cast to one to get its layout
			// inflater.
			convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.item_online_ring, null);
			holder = new ViewHolder();
			holder.item_img = (ImageView)convertView.findViewById(R.id.item_onlinering_img);
			holder.item_title = (TextView)convertView.findViewById(R.id.item_onlinering_title);
			holder.item_name = (TextView)convertView.findViewById(R.id.item_onlinering_name);
			holder.item_number = (TextView)convertView.findViewById(R.id.item_onlinering_number);
			holder.item_down = (TextView)convertView.findViewById(R.id.item_onlinering_down);
			holder.item_progressbar = (TextProgressBar)convertView.findViewById(R.id.item_onlinering_progressBar);
			holder.item_choice = (CheckBox)convertView.findViewById(R.id.item_onlinering_choice);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		CommonUtil.getCircleImage(list.get(position).getImgpath(), holder.item_img);
		holder.item_title.setText(list.get(position).getRingname());
		holder.item_name.setText(list.get(position).getFromname());
		holder.item_number.setText("已叫醒"+list.get(position).getId()+"人");
		
		// Three states come from the two lists: not in mPosition means not started, in both means
		// finished, and in mPosition alone means downloading.
		if (!mPosition.contains(position)) {
			holder.item_progressbar.setVisibility(View.GONE);
			holder.item_down.setBackgroundResource(R.drawable.icon_online_nodown);
			holder.item_down.setTag(position);
			holder.item_down.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The views come from the maps rather than the holder, so the click updates
					// whatever views were last bound to this position; the tag holds the same
					// position and is parsed back into it for the callback.
					progressBars.get(position).setVisibility(View.VISIBLE);
					downs.get(position).setBackgroundResource(R.drawable.icon_online_downing);
					mPosition.add(position);
					iOnDownloadBtnClick.onDownloadBtnClick(Integer.parseInt(v.getTag().toString()));
				}
			});
		}else{
			if (index.contains(position)) {
				holder.item_progressbar.setVisibility(View.GONE);
				holder.item_down.setBackgroundResource(R.drawable.icon_online_down);
				holder.item_down.setOnClickListener(null);
			}else{
				holder.item_progressbar.setVisibility(View.VISIBLE);
				holder.item_down.setBackgroundResource(R.drawable.icon_online_downing);
				// A reused view may still carry another row's click listener.
				holder.item_down.setOnClickListener(null);
			}
		}
		
		// The entries are overwritten on each bind. If row 0's view is reused for row 10, keys 0
		// and 10 both point to the same views until row 0 is bound again.
		progressBars.put(position, holder.item_progressbar);
		downs.put(position, holder.item_down);
		choice.put(position, holder.item_choice);
		checkBoxs.add(holder.item_choice);

		// This path is used for both the button-or-checkbox choice and the row tap, so both change
		// as soon as the file appears on disk.
		final String ringpathStr = Environment.getExternalStorageDirectory()+"/Morning/DownLoad/"+list.get(position).getRingname()+".wav";
		if (CommonUtil.existFile(ringpathStr)) {
			holder.item_down.setVisibility(View.GONE);
			holder.item_choice.setVisibility(View.VISIBLE);
		}else{
			holder.item_down.setVisibility(View.VISIBLE);
			holder.item_choice.setVisibility(View.GONE);
		}
		// A reused view still carries the last row's listener and state: the listener goes before this
		// row's state is shown.
		holder.item_choice.setOnCheckedChangeListener(null);
		// The checked state comes from checkedPosition, not from the recycled view, so a reused
		// box shows this row's selection.
		holder.item_choice.setChecked(position == checkedPosition);
		holder.item_choice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking another box runs that box's own listener, which sets ringname and
				// ringpath to its row; this row writes its own values afterwards, so they come
				// last.
				for (int i = 0; i < checkBoxs.size(); i++) {
					if (checkBoxs.get(i) == holder.item_choice) {
					}else{
						checkBoxs.get(i).setChecked(false);
					}
				}
					// Applies isChecked again after the loop, because the listeners run by that
					// loop walk the same list of boxes.
					holder.item_choice.setChecked(isChecked);
					// These are written whether the box was checked or unchecked, so getRingname
					// and getRingpath return the row whose box was touched last.
					ringname = list.get(position).getRingname().toString();
					ringpath = ringpathStr;
					if (isChecked) {
						checkedPosition = position;
					} else if (checkedPosition == position) {
						checkedPosition = -1;
					}
			}
		});
		 
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@SuppressLint("ShowToast")
			@Override
			public void onClick(View view) {
				// The file is checked again at tap time: the row plays if the ring exists on disk,
				// and otherwise a short toast asks for the download first.
				if (CommonUtil.existFile(ringpathStr)) {
					StartMedia(ringpathStr);
				}else{
					Toast.makeText(context, "请先下载", 100).show();
				}
			}
		});
		
		return convertView;
	}
  
	/**
	 * reset puts the player back in its idle state so setDataSource is accepted; prepare blocks
	 * until the file is ready, and on an IOException the trace is printed and nothing plays.
	 */
	public void StartMedia(String fileName) {
		mp.reset();
		try {
			mp.setDataSource(fileName);
			mp.prepare();
			mp.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops playback and frees the shared player; any exception is swallowed, for example when
	 * stop is called before anything has played.
	 */
	public void DestroyMedia() {
		try {
			if (mp != null) {
				mp.stop();
				mp.release();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Holds the row's view lookups and is stored as the view's tag, so a recycled view skips
	 * findViewById.
	 */
	class ViewHolder {
		ImageView item_img;
		TextView item_title, item_name, item_number,item_down;
		TextProgressBar item_progressbar;
		CheckBox item_choice;
	}

}
