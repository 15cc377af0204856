/*
 * Draws a translucent white wavy line from a random point on the top edge to a random point on the
 * bottom edge, makes it sway, and reports points along it to callbacks. drawCurvie builds the path
 * as a chain of quadratic segments through two cached lists. One list holds anchor points on the
 * centre line from generateTempPoint, and the other holds left/right alternating control points
 * from caculateContrlPoint, both sized from the count given to setCallback and from the measured
 * height. NewWobbleThread is started by reStartWobble and stopped by pauseWobble; it shifts those
 * same Point objects, notifies IOnContrlPointChanged and passes caculateBezierPointsNew's samples
 * to IWobblePoint. setCallback and a measure pass must come before the first draw, because the
 * lists are built once and never rebuilt.
 */
package com.talmerio.morning.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.talmerio.morning.impl.IOnContrlPointChanged;
import com.talmerio.morning.impl.IWobblePoint;
import com.talmerio.morning.utils.BezierUtil;
import com.talmerio.morning.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CurveView extends View {
	// 0:none，1:draw curvie view,2:clear
	private int status = 0;
	public static final int DRAW_CURVE_VIEW = 1;
	public static final int CLEAR_CANVAS = 2;

	private Context context;
	private int width;
	private int height;
	private Paint paint;
	private Path path = new Path();
	/**
	 * Control points of the single cubic curve used by WobbleThread and caculateBezierPoints; the
	 * quadratic chain drawn by drawCurvie does not read them.
	 */
	private Point contrlPoint1 = new Point();
	private Point contrlPoint2 = new Point();

	/**
	 * Zero means not chosen yet; drawCurvie then picks both through genrateX.
	 */
	private int startX;// 起点X_axis
	private int endX; // 终点X_axis
	private boolean isWobble = false;
	private int contrlPoint1Direction = 1;// 初始贝塞尔曲线拐点 1:right,-1:left
	private int moveSpeed = 1; // 曲线1,2拐点移动速度
	private IWobblePoint iWobblePoint;
	private WobbleThread wobbleThread;
	private NewWobbleThread newWobbleThread;
	/**
	 * Upper bound on how many points each Wobbled call receives; it also sets the view height in
	 * onMeasure and the number of anchors and control points.
	 */
	private int btnCount = 0;
	private Canvas canvas;
	private Random random = new Random();

	private boolean isStart = false;

	private List<Point> listContrlPoints = null;// 中间贝塞尔拐点集合
	private List<Point> listTempPoints = null;// 组成贝塞尔曲线中间起拐点作用点（交点通过计算得到，这些交点控点连接起来，在拐点拉力的作用下形成贝塞尔曲线）
	private IOnContrlPointChanged iOnContrlPointChanged = null;// 控点改变接口

	/**
	 * caculateBezierPointsNew takes (int) percent samples per segment at t = (k + 1) / percent, so
	 * 2.0 gives t = 0.5 and 1.0.
	 */
	private float percent = 2.0f;

	/**
	 * Every 500 ms moves every control point sideways by increment pixels, with even indices going
	 * one way and odd ones the other, so neighbouring bends swing opposite each other. It reads
	 * and writes the Point objects that drawCurvie draws.
	 */
	public class NewWobbleThread extends Thread {
		private int maxContrlX = 0;
		private int minContrlX = 0;
		private int increment = 1;
		private int direction = 1;

		private int maxTempX = 0;
		private int minTempX = 0;
		private int directionTemp = 1;

		@Override
		public void run() {
			super.run();
			while (isWobble) {
				if (listContrlPoints != null && listTempPoints != null && listContrlPoints.size() > 0) {
					// 第几个拐点摆动的时候，其旁边拐点的摆动取决于当前拐点的位置
					if (minContrlX == 0) {
						// The bounds are taken once from the first two control points, which sit
						// mirrored about the centre, so point 0 swings roughly between those two
						// start positions. For a positive count caculateContrlPoint returns at
						// least two points, so get(1) exists whenever the list is not empty.
						minContrlX = listContrlPoints.get(0).x;
						maxContrlX = listContrlPoints.get(1).x;
					}

					for (int i = 0; i < listContrlPoints.size(); i++) {
						// The turn-around test looks at point 0 before each index is moved, so the
						// direction point 0 sets governs all the points.
						if (direction == 1) {
							if (listContrlPoints.get(0).x > maxContrlX) {
								direction = -1;
							}
						} else {
							if (listContrlPoints.get(0).x < minContrlX) {
								direction = 1;
							}
						}

						if (direction == 1) {
							if (i % 2 == 0) {
								listContrlPoints.get(i).x += increment;
							} else {
								listContrlPoints.get(i).x -= increment;
							}
						} else {
							if (i % 2 == 0) {
								listContrlPoints.get(i).x -= increment;
							} else {
								listContrlPoints.get(i).x += increment;
							}
						}
					}
					// Neither callback is null-checked here, so setCallback must have supplied
					// both before reStartWobble.
					iOnContrlPointChanged.onContrlPointChanged(true);
					// 设置贝塞尔曲线定点
					iWobblePoint
							.Wobbled(caculateBezierPointsNew(btnCount));
				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Interrupting the sleep is how pauseWobble ends this loop; the shared
					// isWobble stays as it is, so a thread reStartWobble has started runs on.
					break;
				}
			}
		}

	}

	/**
	 * Moves contrlPoint1 between a quarter and three quarters of the width by moveSpeed every 160
	 * ms, moves contrlPoint2 the opposite way, and reports points of the cubic curve. It draws on
	 * the canvas field, and drawCurvie does nothing while that is null.
	 */
	private class WobbleThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (isWobble) {
				try {
					if (contrlPoint1Direction == 1) {
						// Example with width 1080: point 1 turns back once it passes 810, and
						// turns forward again once it drops below 270.
						if (contrlPoint1.x > width / 2 + width / 4) {
							contrlPoint1Direction = -1;
						}
					} else {
						if (contrlPoint1.x < width / 2 - width / 4) {
							contrlPoint1Direction = 1;
						}
					}
					if (contrlPoint1Direction == 1) {
						contrlPoint1.x += moveSpeed;
						contrlPoint2.x -= moveSpeed;
					} else {
						contrlPoint1.x -= moveSpeed;
						contrlPoint2.x += moveSpeed;
					}

					drawCurvie(canvas);
					if (iWobblePoint != null) {
						iWobblePoint
								.Wobbled(caculateBezierPoints(btnCount));
					}
					Thread.sleep(160);
				} catch (InterruptedException e) {
					Log.e("tag", "\ufffd\ufffd\ufffd\ufffd\ufffd!");
					// NewWobbleThread reads the same flag, so clearing it here also ends that
					// loop.
					isWobble = false;
				}
			}
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isStart() {
		return isStart;
	}

	public void setStart(boolean isStart) {
		this.isStart = isStart;
	}

	public int getStartX() {
		return startX;
	}

	public void setStartX(int startX) {
		this.startX = startX;
	}

	public int getEndX() {
		return endX;
	}

	public void setEndX(int endX) {
		this.endX = endX;
	}

	public CurveView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CurveView(Context context) {
		this(context, null);
	}

	public CurveView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAlpha(80);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(5);
		paint.setStyle(Paint.Style.STROKE);
		// getWidth() is still 0 before layout, so every x position is based on the screen width
		// instead.
		width = getWidth();
		width = CommonUtil.getInstance().getScreenWidth(context);
		isWobble = true;
		// height is still 0 at this point, so both control points get y = 0.
		initContrlPoint();
		status = 1;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Height grows by 120 dp per button and, when non-zero, is raised to at least the screen
		// height minus 30 dp; with no buttons the view is 0 tall. Example: if dp2px(120) is 360,
		// three buttons give 1080, and on a 2000 px screen where 30 dp is 90 the height becomes
		// 1910.
		height = 0;
		height += btnCount
				* CommonUtil.getInstance().dp2px(context, 120);
		height = 0 >= height ? 0 : height;

		// 非零高度至少为屏幕高度减去30dp
		height = 0 == height ? 0
				: (height < CommonUtil.getInstance().getScreenHeight(context)
						- CommonUtil.getInstance().dp2px(context, 30)) ? CommonUtil
						.getInstance().getScreenHeight(context)
						- CommonUtil.getInstance().dp2px(context, 30) : height;
		Log.d("tag", "height=" + height);

		setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec),
				height);
	}

	private void genrateX() {
		if (width == 0) {
		} else {
			// Both ends land in [width/4, 3*width/4), for example 270 to 809 for width 1080. The
			// zero check avoids nextInt(0), which throws; drawCurvie tries again on its next call.
			startX = random.nextInt(width / 2) + width / 4;
			endX = random.nextInt(width / 2) + width / 4;
		}
	}

	public void clearCurvie(Canvas canvas) {
		// Clears every pixel to transparent; onDraw uses this when status is CLEAR_CANVAS.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (status == DRAW_CURVE_VIEW) {
			drawCurvie(canvas);
		}
		if (status == CLEAR_CANVAS) {
			clearCurvie(canvas);
		}

	}

	/**
	 * draw curvie
	 * 
	 * @param canvas
	 */
	public void drawCurvie(Canvas canvas) {
		if (canvas != null) {
			if (startX == 0 || endX == 0) {
				genrateX();
			}
			path.reset();

			path.moveTo(startX, 0);

			// Both lists are built on the first draw and then kept. If btnCount is still 0 at that
			// point they are empty and nothing but the start point is drawn from then on.
			if (null == listContrlPoints) {
				listContrlPoints = caculateContrlPoint(btnCount);
				for (int i = 0; i < listContrlPoints.size(); i++) {
				}
				for (Point point : listContrlPoints) {
					Log.d("tag", "x=" + point.x + ",y=" + point.y);
				}
			}
			if (null == listTempPoints) {
				listTempPoints = generateTempPoint(btnCount);
			}
			// Each control point bends one segment: segment i ends at anchor i, and the last
			// segment ends at (endX, height). Two anchors give three segments: top to first
			// anchor, first anchor to second, and second anchor to bottom.
			for (int i = 0; i < listContrlPoints.size(); i++) {
				if (i < listContrlPoints.size() - 1) {
					path.quadTo(listContrlPoints.get(i).x,
							listContrlPoints.get(i).y, listTempPoints.get(i).x,
							listTempPoints.get(i).y);// draw
				} else {
					path.quadTo(listContrlPoints.get(i).x,
							listContrlPoints.get(i).y, endX, height);// draw
				}
			}

			// setColor also resets the alpha, so the alpha has to be set after it.
			paint.setColor(Color.WHITE);
			paint.setAlpha(80);
			canvas.drawPath(path, paint);
		}
	}

	private void initContrlPoint() {
		// Example with width 1080: point 1 lands at (270, height/4) and point 2 at (810,
		// 3*height/4).
		contrlPoint1.x = width / 2 - width / 4;
		contrlPoint1.y = height / 4;

		contrlPoint2.x = width / 2 + width / 4;
		contrlPoint2.y = height / 4 * 3;
	}

	public void setCallback(IWobblePoint iWobblePoint,
			IOnContrlPointChanged iOnContrlPointChanged, int count) {
		this.iWobblePoint = iWobblePoint;
		this.iOnContrlPointChanged = iOnContrlPointChanged;
		this.btnCount = count;
	}

	/**
	 * Does nothing until reStartWobble has created a thread; the interrupt ends that thread's loop
	 * at its next sleep.
	 */
	public void pauseWobble() {
		if (newWobbleThread != null) {
			isStart = false;
			newWobbleThread.interrupt();
		}
	}

	/**
	 * Each call starts a new NewWobbleThread whose bounds start at 0, so they are captured again
	 * from wherever the points are now.
	 */
	public void reStartWobble() {
		isWobble = true;
		newWobbleThread = new NewWobbleThread();
		newWobbleThread.start();
		isStart = true;
	}

	/**
	 * 根据控点计算中间点坐标（根据已知的贝塞尔拐点）
	 * 
	 * @param count
	 * @return
	 */
	private List<Point> caculateBezierPoints(int count) {
		List<Point> listBizerPoints;

		Log.d("tag", "count=" + count);
		if (count > 0) {// 之间均匀分points
			listBizerPoints = new ArrayList<Point>();
			Point startPoint = new Point();
			startPoint.x = startX;
			startPoint.y = 0;
			Point endPoint = new Point();
			endPoint.x = endX;
			endPoint.y = height;
			float position = 0;
			for (int i = 1; i < count + 1; i++) {
				// Samples are even in t, not in length along the curve, and both ends are left
				// out: count 3 gives t = 0.25, 0.5 and 0.75.
				position = (float) i / (count + 1);
				Point point = BezierUtil
						.getInstance()
						.caculateCubicBezierPointByContrlPoint(startPoint,
								endPoint, contrlPoint1, contrlPoint2, position);// 3阶贝塞尔曲线
				listBizerPoints.add(point);

				Log.d("taga", "count=" + (count + 1) + ",listBizerPoints.size="
						+ listBizerPoints);
				if (i < count + 1) {
					continue;
				} else {
					break;
				}
			}
		} else {
			listBizerPoints = new ArrayList<Point>();
		}

		return listBizerPoints;
	}

	/**
	 * 根据控点计算中间点坐标（根据已知的贝塞尔拐点）
	 * 
	 * @param count
	 * @return
	 */
	private List<Point> caculateBezierPointsNew(int count) {

		List<Point> listBezierPoints;

		if (count > 0) {// 之间均匀分points

			listBezierPoints = new ArrayList<Point>();

			// Walks the same segments drawCurvie draws, using control point i for each one, and
			// stops once btnCount points exist. Example for count 5: two anchors give three
			// segments and six candidates, and the first five are kept. With percent 2.0 the
			// candidates always cover the count.
			for (int i = 0; i < listContrlPoints.size(); i++) {
				if (0 == i) {
					for (int k = 0; k < ((int) percent); k++) {
						if (listBezierPoints.size() < btnCount) {
							Point point = BezierUtil
									.getInstance()
									.caculateQuadraticBezierPointByContrlPoint(
											new Point(startX, 0),
											new Point(listTempPoints.get(i).x, listTempPoints
													.get(i).y),
											new Point(listContrlPoints.get(
													i).x, listContrlPoints
													.get(i).y),
											(k + 1) / percent);
							listBezierPoints.add(point);
						}
					}
				} else if (i < listContrlPoints.size() - 1) {
					for (int k = 0; k < ((int) percent); k++) {
						if (listBezierPoints.size() < btnCount) {
							Point point = BezierUtil
									.getInstance()
									.caculateQuadraticBezierPointByContrlPoint(
											new Point(listTempPoints
													.get(i - 1).x, listTempPoints
													.get(i - 1).y),
											new Point(listTempPoints.get(i).x, listTempPoints
													.get(i).y),
											new Point(listContrlPoints.get(
													i).x, listContrlPoints
													.get(i).y),
											(k + 1) / percent);
							listBezierPoints.add(point);
						}
					}
				} else {
					for (int k = 0; k < ((int) percent); k++) {
						if (listBezierPoints.size() < btnCount) {
							Point point = BezierUtil
									.getInstance()
									.caculateQuadraticBezierPointByContrlPoint(
											new Point(listTempPoints
													.get(i - 1).x, listTempPoints
													.get(i - 1).y),
											new Point(endX, height),
											new Point(listContrlPoints.get(
													i).x, listContrlPoints
													.get(i).y),
											(k + 1) / percent);
							listBezierPoints.add(point);
						}
					}
				}

			}

		} else {
			listBezierPoints = new ArrayList<Point>();
		}

		return listBezierPoints;
	}

	/**
	 * 固定顶点，中间移动控点（通过控点的作用完成摆动）
	 * 
	 * @param count
	 */
	private List<Point> caculateContrlPoint(int count) {
		List<Point> listContrlPoints;

		if (count > 0) {
			listContrlPoints = new ArrayList<Point>();
			Point startPoint = new Point();

			Point endPoint = new Point();
			startPoint.x = startX;
			startPoint.y = 0;
			endPoint.x = endX;
			endPoint.y = height;
			List<Point> listTempBezierPoints = generateTempPoint(count);

			// 统一右边
			int maxGap = width / 2 / 4;
			int tx = random.nextInt(maxGap) + width / 4;
			for (int i = 0; i < listTempBezierPoints.size(); i++) {
				Log.d("tag", "listTempBezierPoints.size="
						+ listTempBezierPoints.size());
				Point point = new Point();
				if (i % 2 == 0) {
					point.x = tx;
				} else {
					point.x = width / 2 - tx + width / 2;
				}

				// Each control point's y is halfway between the previous anchor (or the top edge)
				// and its own anchor.
				if (0 == i) {
					point.y = (listTempBezierPoints.get(i).y + 0) / 2;
				} else {
					int gap = (listTempBezierPoints.get(i).y - listTempBezierPoints
							.get(i - 1).y) / 2;
					point.y = gap + listTempBezierPoints.get(i - 1).y;
				}
				listContrlPoints.add(point);
			}
			// 跟据起始点将剩余控点补齐（右边）
			Point point = new Point();

			// The closing point keeps the alternation: its index equals size, so it goes left at
			// tx when size is even.
			if ((listTempBezierPoints.size() - 1) % 2 == 1) {
				point.x = tx;
			} else {
				point.x = width / 2 - tx + width / 2;
			}
			// Its y is halfway between the last anchor and the bottom edge. Example: height 1500
			// with anchors at 500 and 1000 gives control y values of 250, 750 and 1250.
			int gap = (height - listTempBezierPoints.get(listTempBezierPoints
					.size() - 1).y) / 2;
			point.y = gap + listTempBezierPoints.get(listTempBezierPoints
					.size() - 1).y;
			listContrlPoints.add(point);
		} else {
			listContrlPoints = new ArrayList<Point>();
		}

		return listContrlPoints;
	}

	/**
	 * 根据按钮个数生成水平面内点坐标
	 * 
	 * @param count
	 * @return
	 */
	private List<Point> generateTempPoint(int count) {
		List<Point> listPoints = new ArrayList<Point>();
		if (count > 0) {
			// count/2 rounded down, but at least 1: counts 1 to 3 give one anchor, and 4 or 5 give
			// two. The anchors split the height into tempCount + 1 equal bands, for example y =
			// 500 and 1000 for height 1500.
			int tempCount = (int) (count / 2.0f);// 组成贝塞尔曲线起作用点个数
			tempCount = tempCount <= 1 ? 1 : tempCount;
			for (int i = 0; i < tempCount; i++) {
				Point tempPoint = new Point();
				tempPoint.x = width / 2;
				tempPoint.y = height / (tempCount + 1) * (i + 1);
				listPoints.add(tempPoint);
			}
		}
		return listPoints;
	}
}
