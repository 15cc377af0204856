/*
 * Draws a 3×3 unlock grid, records the cells a finger passes over and reports progress through
 * OnPatternListener. onTouchEvent feeds each touch point to detectAndAddHit, which uses hitCell to
 * find an unused cell, fills in a skipped middle cell and appends it through addCell. mPattern
 * (order) and mDrawn (membership) are always updated together. setPattern and setDisplayMode let
 * callers show a given pattern, and onDraw reads the same state and replays it when the mode is
 * Animate.
 */
package com.talmerio.morning.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 3 × 3 图案解锁盘：圆圈为格子，连线为路径。Animate 逐格播放给定图案，Wrong 用红色标出。
 */
public class LockPatternView extends View {

	/** 格子，行列均为 0..2；Cell.of 返回同一实例 */
	public static class Cell {
		/**
		 * Shared instances let cells be compared with ==; of() throws
		 * ArrayIndexOutOfBoundsException for a row or column outside 0..2.
		 */
		private static final Cell[][] sCells = new Cell[3][3];
		static {
			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 3; j++)
					sCells[i][j] = new Cell(i, j);
		}

		private final int row;
		private final int column;

		private Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}

		public static Cell of(int row, int column) {
			return sCells[row][column];
		}
	}

	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	/** 动画模式下每格的时长 */
	private static final int MILLIS_PER_CELL = 700;
	private static final int COLOR_NORMAL = 0xFFFFFFFF;
	private static final int COLOR_WRONG = 0xFFFF4444;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<Cell> mPattern = new ArrayList<Cell>();
	/**
	 * True exactly for cells already in mPattern; this stops a cell being added twice.
	 */
	private boolean[][] mDrawn = new boolean[3][3];
	private DisplayMode mDisplayMode = DisplayMode.Correct;
	/**
	 * Set from the first hit cell of a gesture until ACTION_UP or ACTION_CANCEL.
	 */
	private boolean mInProgress;
	private float mInProgressX, mInProgressY;
	/**
	 * The elapsedRealtime at which Animate mode was last set; onDraw measures playback from here.
	 */
	private long mAnimateStart;
	private OnPatternListener mListener;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mListener = listener;
	}

	public void setPattern(DisplayMode displayMode, List<Cell> pattern) {
		// Cells are taken as given, without the middle-cell fill-in that touch input gets.
		resetPattern();
		for (Cell cell : pattern) {
			mPattern.add(cell);
			mDrawn[cell.getRow()][cell.getColumn()] = true;
		}
		setDisplayMode(displayMode);
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mDisplayMode = displayMode;
		// Setting Animate again restarts playback from the first cell.
		if (displayMode == DisplayMode.Animate)
			mAnimateStart = SystemClock.elapsedRealtime();
		invalidate();
	}

	public void clearPattern() {
		resetPattern();
		mDisplayMode = DisplayMode.Correct;
		invalidate();
	}

	private void resetPattern() {
		mPattern.clear();
		mDrawn = new boolean[3][3];
		mInProgress = false;
	}

	// 九宫格居中放在边长 min(宽, 高) 的正方形里
	private float cellSize() {
		// Example: a 600×900 view gives a cell size of 200; centerY adds (900-600)/2 = 150 so the
		// grid is vertically centred, and column 1's centre is x = 1.5 × 200 = 300.
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int column) {
		return (getWidth() - 3 * cellSize()) / 2 + (column + 0.5f) * cellSize();
	}

	private float centerY(int row) {
		return (getHeight() - 3 * cellSize()) / 2 + (row + 0.5f) * cellSize();
	}

	private float radius() {
		// A hit circle 60% of the cell wide leaves gaps, so a finger moving between cells does not
		// pick up neighbours.
		return cellSize() * 0.3f;
	}

	/** 触点落在某个未选格子的圆内则返回该格 */
	private Cell hitCell(float x, float y) {
		float r = radius();
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				float dx = x - centerX(col), dy = y - centerY(row);
				// Used cells are skipped, so crossing a cell again adds nothing.
				if (!mDrawn[row][col] && dx * dx + dy * dy <= r * r)
					return Cell.of(row, col);
			}
		}
		return null;
	}

	private void addCell(Cell cell) {
		mDrawn[cell.getRow()][cell.getColumn()] = true;
		mPattern.add(cell);
		if (mListener != null)
			mListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
	}

	private void detectAndAddHit(float x, float y) {
		Cell cell = hitCell(x, y);
		if (cell == null)
			return;
		if (!mInProgress) {
			mInProgress = true;
			mDisplayMode = DisplayMode.Correct;
			if (mListener != null)
				mListener.onPatternStart();
		}
		// 跳过的中间格（两格同行、同列或同对角线且相隔一格）一并加入
		if (!mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			int dRow = cell.getRow() - last.getRow(), dCol = cell.getColumn() - last.getColumn();
			// Both differences are 0 or ±2 only when exactly one cell lies between. Example: (0,0)
			// to (2,2) inserts (1,1), and (0,0) to (0,2) inserts (0,1); (0,0) to (1,2) has dRow 1,
			// so nothing is inserted.
			if (dRow % 2 == 0 && dCol % 2 == 0) {
				int midRow = last.getRow() + dRow / 2, midCol = last.getColumn() + dCol / 2;
				// An already used middle cell is not added again, and the line simply passes over
				// it.
				if (!mDrawn[midRow][midCol])
					addCell(Cell.of(midRow, midCol));
			}
		}
		addCell(cell);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch clears the previous pattern, reporting onPatternCleared only if there
			// was one.
			if (!mPattern.isEmpty()) {
				resetPattern();
				if (mListener != null)
					mListener.onPatternCleared();
			}
			mDisplayMode = DisplayMode.Correct;
			detectAndAddHit(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			// Checking the batched intermediate points keeps a fast swipe from skipping a cell
			// between two frames.
			for (int i = 0; i < event.getHistorySize(); i++)
				detectAndAddHit(event.getHistoricalX(i), event.getHistoricalY(i));
			detectAndAddHit(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_UP:
			// onPatternDetected fires only if the gesture hit at least one cell; a touch that
			// missed every cell ends silently.
			if (mInProgress) {
				mInProgress = false;
				if (mListener != null)
					mListener.onPatternDetected(new ArrayList<Cell>(mPattern));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mInProgress) {
				resetPattern();
				if (mListener != null)
					mListener.onPatternCleared();
			}
			break;
		}
		// The finger position is stored on every action, but onDraw draws the line to it only
		// while mInProgress is true.
		mInProgressX = event.getX();
		mInProgressY = event.getY();
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (getWidth() <= 0 || getHeight() <= 0)
			return;
		int count = mPattern.size();
		float fraction = 0;
		if (mDisplayMode == DisplayMode.Animate && count > 0) {
			// 逐格显示，最后整图停留一格时长后重播
			long elapsed = (SystemClock.elapsedRealtime() - mAnimateStart) % ((count + 1) * MILLIS_PER_CELL);
			int shown = (int) (elapsed / MILLIS_PER_CELL) + 1;
			if (shown < count) {
				fraction = (elapsed % MILLIS_PER_CELL) / (float) MILLIS_PER_CELL;
				count = shown;
			}
			// Requests another frame on every draw while animating, which stops only once the mode
			// changes.
			postInvalidateOnAnimation();
		}
		int color = mDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_NORMAL;
		float r = radius();

		// 格子：空心圆，已连上的格子加实心点
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(r * 0.08f);
				paint.setColor(COLOR_NORMAL);
				// setColor also resets alpha, so the alpha must be set after it.
				paint.setAlpha(140);
				canvas.drawCircle(centerX(col), centerY(row), r, paint);
			}
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		for (int i = 0; i < count; i++) {
			Cell c = mPattern.get(i);
			canvas.drawCircle(centerX(c.getColumn()), centerY(c.getRow()), r * 0.35f, paint);
		}

		// 连线
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r * 0.2f);
		// Lowers only the alpha, keeping the colour set for the dots, so lines are drawn in the
		// same colour but translucent.
		paint.setAlpha(180);
		for (int i = 1; i < count; i++) {
			Cell a = mPattern.get(i - 1), b = mPattern.get(i);
			canvas.drawLine(centerX(a.getColumn()), centerY(a.getRow()), centerX(b.getColumn()), centerY(b.getRow()), paint);
		}
		if (count > 0) {
			Cell last = mPattern.get(count - 1);
			float lx = centerX(last.getColumn()), ly = centerY(last.getRow());
			// While animating, a partial segment grows toward the next cell; otherwise, during a
			// gesture, a line follows the finger.
			if (mDisplayMode == DisplayMode.Animate && count < mPattern.size()) {
				Cell next = mPattern.get(count);
				canvas.drawLine(lx, ly, lx + (centerX(next.getColumn()) - lx) * fraction,
						ly + (centerY(next.getRow()) - ly) * fraction, paint);
			} else if (mInProgress) {
				canvas.drawLine(lx, ly, mInProgressX, mInProgressY, paint);
			}
		}
	}
}
