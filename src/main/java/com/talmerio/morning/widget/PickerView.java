/*
 * Vertical wheel picker drawn straight onto the canvas. Its state is the selected index plus
 * mMoveLen. onTouchEvent moves the index each time the offset passes half a row, and onDraw places
 * each item at (index − selected) × row height + offset from the centre. On release, a short
 * animator eases the offset back to 0. setData and setSelected reset the offset, and the listener
 * is told the centred item on release.
 */
package com.talmerio.morning.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 竖直滚动选择器：选中项大字居中，相邻项变小变淡；拖动滚动，松手停在最近的一项并通知监听。
 */
public class PickerView extends View {

	public interface onSelectListener {
		void onSelect(String text);
	}

	/** 可见行数 */
	private static final int VISIBLE_ITEMS = 5;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<String> mDataList = new ArrayList<String>();
	private int mCurrentSelected;
	/** 内容相对选中位置的偏移，向下为正 */
	private float mMoveLen;
	private float mLastY;
	private ValueAnimator mSettle;
	private onSelectListener mSelectListener;

	public PickerView(Context context) {
		this(context, null);
	}

	public PickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(0xFF333333);
	}

	public void setData(List<String> data) {
		// The list is kept by reference, so the caller's later changes show on the next draw;
		// selection resets to the first item.
		mDataList = data;
		mCurrentSelected = 0;
		mMoveLen = 0;
		invalidate();
	}

	public void setSelected(String text) {
		// Text not in the list leaves the selection unchanged.
		int index = mDataList.indexOf(text);
		if (index >= 0) {
			mCurrentSelected = index;
			mMoveLen = 0;
			invalidate();
		}
	}

	public void setOnSelectListener(onSelectListener listener) {
		mSelectListener = listener;
	}

	private float itemHeight() {
		// Keeps the row height at least 1 px before the view has been laid out.
		return Math.max(1f, getHeight() / (float) VISIBLE_ITEMS);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Asks for 120 dp by 200 dp unless the parent's constraints decide otherwise.
		setMeasuredDimension(resolveSize((int) (120 * density), widthMeasureSpec),
				resolveSize((int) (VISIBLE_ITEMS * 40 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float itemH = itemHeight();
		float half = getHeight() / 2f;
		float maxSize = itemH * 0.7f, minSize = itemH * 0.4f;
		for (int i = 0; i < mDataList.size(); i++) {
			float offset = (i - mCurrentSelected) * itemH + mMoveLen;
			if (Math.abs(offset) > half + itemH)
				continue;
			// Example: height 500 gives rows of 100 and half 250; the next item has offset 100,
			// scale 0.6, text size 40 + 30 × 0.6 = 58 and alpha 177. Items more than 350 px from
			// the centre are skipped.
			float scale = Math.max(0f, 1 - Math.abs(offset) / half);
			paint.setTextSize(minSize + (maxSize - minSize) * scale);
			paint.setAlpha((int) (60 + 195 * scale));
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Shifts the baseline by half the font's ascent plus descent so the glyphs are centred
			// on the row.
			float baseline = half + offset - (fm.ascent + fm.descent) / 2;
			canvas.drawText(mDataList.get(i), getWidth() / 2f, baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no items the view declines the gesture and gets no further events from it.
		if (mDataList.isEmpty())
			return false;
		float itemH = itemHeight();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Stops any running settle so the drag continues from the current offset.
			if (mSettle != null)
				mSettle.cancel();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			mMoveLen += event.getY() - mLastY;
			mLastY = event.getY();
			// 偏移超过半行就换选中项
			while (mMoveLen > itemH / 2 && mCurrentSelected > 0) {
				mCurrentSelected--;
				mMoveLen -= itemH;
			}
			while (mMoveLen < -itemH / 2 && mCurrentSelected < mDataList.size() - 1) {
				mCurrentSelected++;
				mMoveLen += itemH;
			}
			// 两端不再越界
			mMoveLen = Math.max(-itemH / 2, Math.min(itemH / 2, mMoveLen));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The listener hears the final item before the settle runs, and also after a tap with
			// no movement.
			if (mSelectListener != null)
				mSelectListener.onSelect(mDataList.get(mCurrentSelected));
			// 回弹到选中项
			mSettle = ValueAnimator.ofFloat(mMoveLen, 0);
			mSettle.setDuration(150);
			mSettle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					mMoveLen = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			mSettle.start();
			break;
		}
		return true;
	}
}
