/*
 * Draws a two-state slide switch as a rounded track with a white round knob and turns touches into
 * state changes. onTouchEvent keeps downX, dragX and the dragging flag, and onDraw reads them.
 * While a drag is on, the knob follows the finger, held inside the track, and the colour follows
 * the half it is in. Otherwise knob and colour come from nowStatus. On release the new state is
 * set and the listener hears only of a real change; setChecked changes state without telling it.
 */
package com.talmerio.morning.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 滑动开关：绿色轨道为开，灰色为关；点击切换，拖动后按滑块落在哪一半决定状态。
 */
public class WiperSwitch extends View {

	public interface OnChangedListener {
		void OnChanged(WiperSwitch wiperSwitch, boolean checkState);
	}

	private static final int COLOR_ON = 0xFF4CD964;
	private static final int COLOR_OFF = 0xFFBBBBBB;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private boolean nowStatus;
	private OnChangedListener listener;
	private float downX;
	/**
	 * Last finger x of a drag; onDraw uses it only while dragging is true.
	 */
	private float dragX;
	private boolean dragging;

	public WiperSwitch(Context context) {
		this(context, null);
	}

	public WiperSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChecked(boolean checked) {
		nowStatus = checked;
		invalidate();
	}

	public boolean isNowStatus() {
		return nowStatus;
	}

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 默认 50 × 30 dp，与 TimeCurveActivity 给它的尺寸一致
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0)
			return;
		float r = h / 2f;
		// The knob centre stays one radius from each edge. Math.max keeps max at least min on a
		// view narrower than its height: w=20, h=30 gives r=15 and max=15 rather than 5.
		float min = r, max = Math.max(r, w - r);
		float knobX = dragging ? Math.max(min, Math.min(max, dragX)) : (nowStatus ? max : min);
		boolean on = dragging ? knobX > w / 2f : nowStatus;
		paint.setColor(on ? COLOR_ON : COLOR_OFF);
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setColor(0xFFFFFFFF);
		// The knob is 2 px under the track radius, so a rim of track colour shows around it.
		canvas.drawCircle(knobX, r, r - 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			dragging = false;
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a move past the touch slop starts a drag, so a small jitter still ends as a tap
			// that flips the state.
			if (!dragging && Math.abs(event.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
				dragging = true;
			if (dragging) {
				dragX = event.getX();
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// 拖动：滑块过半为开；点击：取反
			boolean newStatus = dragging ? event.getX() > getWidth() / 2f : !nowStatus;
			dragging = false;
			// A drag that ends on the side it started changes nothing and calls no listener.
			if (newStatus != nowStatus) {
				nowStatus = newStatus;
				if (listener != null)
					listener.OnChanged(this, nowStatus);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture keeps nowStatus and redraws the knob at its resting end.
			dragging = false;
			invalidate();
			break;
		}
		// Every event is claimed so that the moves and the up after a down come here.
		return true;
	}
}
