/*
 * Draws a translucent curve down the view, from (startX, 0) to (endX, height), as a chain of
 * quadratic Bézier segments marked with red, blue and green dots. generateTempPoint spaces joint
 * points evenly down the height, and caculateContrlPoint puts one control point between each pair,
 * alternating left and right. drawCurvie builds both lists on its first call and reuses them
 * afterwards. reStartWobble starts a WobbleThread that swings two cubic control points sideways
 * every 16 ms, redraws, and hands btnCount points sampled on that cubic to the IWobblePoint set by
 * setCallback. pauseWobble or surface destruction interrupts the thread, which then leaves its
 * loop.
 */
package com.talmerio.morning.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.talmerio.morning.impl.IWobblePoint;
import com.talmerio.morning.utils.BezierUtil;
import com.talmerio.morning.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CopyOfCurveView extends SurfaceView implements SurfaceHolder.Callback {
    private Path path = new Path();
    private int width;
    private int height;
    private int startX;
    private int endX;
    private Context context;
    private SurfaceHolder surfaceHolder;
    /**
     * Cubic control points feeding only the callback points; the first swings right while the
     * second swings left by the same step, and back.
     */
    private Point contrlPoint1 = new Point();
    private Point contrlPoint2 = new Point();
    private WobbleThread wobbleThread;
    private boolean isWobble = false;
    private int contrlPoint1Direction = 1;
    private int moveSpeed =1;
    private Paint paint;
    private IWobblePoint iWobblePoint;
    /**
     * Number of points reported to the callback, and the value from which the joint count of the
     * drawn curve is derived.
     */
    private int btnCount = 0;
    private Random random = new Random();
    private boolean isStart=false;


    public boolean isStart() {
        return isStart;
    }

    public void setStart(boolean start) {
        isStart = start;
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

    public CopyOfCurveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAlpha(80);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    public CopyOfCurveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CopyOfCurveView(Context context) {
        this(context, null);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("tag", "CurveView :surfaceChanged!");
    }

    /**
     * 设置 CurveView 的宽和高
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: with btnCount 3 and dp2px(100) returning 300, height is 3 × 408 − 108 = 1116;
        // zero buttons give −108, clamped to 0, and a nonzero result below the screen height minus
        // dp2px(30) is raised to that value.
        height = (btnCount + 0) * (CommonUtil.getInstance().dp2px(context, 100) + 108) - 108;
        height = height >= 0 ? height : 0;
        height = height != 0 ?
                (height < CommonUtil.getInstance().getScreenHeight(context) - CommonUtil.getInstance().dp2px(context, 30) ?
                        CommonUtil.getInstance().getScreenHeight(context) - CommonUtil.getInstance().dp2px(context, 30) : height) : 0;
        Log.d("tag", "height=" + height);
        // This local width shadows the field, which is set only in surfaceCreated.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // MeasureSpec.getSize(4096) is 4096, so the reported height is that fixed value whatever
        // height was computed above.
        this.setMeasuredDimension(width, MeasureSpec.getSize(4096));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("tag", "CurveView :surfaceCreated!");
        //初始化曲线宽度
        width = getWidth();
        isWobble = true;
        initContrlPoint();
        //画曲线
        drawCurvie();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("tag", "CurveView :surfaceDestroyed!");
        // isWobble stays true, so reStartWobble can start a new loop.
        if (wobbleThread != null) {
            wobbleThread.interrupt();
        }
    }


    private class WobbleThread extends Thread {

        @Override
        public void run() {
            super.run();
            // An interrupt ends this thread's loop, so only reStartWobble resumes wobbling.
            while (isWobble) {
                try {
                    // contrlPoint1 turns once it passes three quarters of the width or drops below
                    // one quarter; with width 1080 it bounces between about 270 and 810, moving
                    // moveSpeed px per tick.
                    if (contrlPoint1Direction == 1) {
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
                    // drawCurvie strokes its cached quadratic lists, so the moving cubic control
                    // points show only in the points sent to the callback.
                    drawCurvie();
                    if (iWobblePoint != null) {
                        // A new list is built every tick and passed to the callback on this
                        // thread, not the UI thread.
                        iWobblePoint.Wobbled(caculateBezierPoints(btnCount));
                    }
                    // About 16 ms per tick caps updates near 60 per second.
                    Thread.sleep(16);
                } catch (InterruptedException e) {
                    Log.e("tag", "\ufffd\ufffd\ufffd\ufffd\ufffd!");
                    break;
                }
            }
        }
    }

    /**
     * Both ends fall in [width/4, 3·width/4); width 1 would give nextInt a bound of 0, which it
     * rejects, so width must be at least 2.
     */
    private void genrateX() {
        if (width != 0) {
            startX = random.nextInt(width / 2) + width / 4;
            endX = random.nextInt(width / 2) + width / 4;
        }
    }

    /**
     * Clears the surface to transparent once; does nothing if no canvas is available.
     */
    public void clearCurvie() {
        if (surfaceHolder != null) {
            Canvas canvas = surfaceHolder.lockCanvas();
            if (canvas == null) {
                return;
            }
            //清空背景
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * Built on the first drawCurvie and kept, so later changes to btnCount, size or ends do not
     * reshape the drawn curve.
     */
    private List<Point> listContrlPoints=null;
    private List<Point> listTempPoints=null;
    public void drawCurvie() {
        Canvas canvas = null;
        if (surfaceHolder != null) {
            try {
                canvas = surfaceHolder.lockCanvas();
                if (canvas == null) {
                    return;
                }
            } catch (Exception e) {
                return;
            }
            // Zero means not yet chosen, so random ends are picked lazily; with width still 0 they
            // stay 0 and are retried on the next draw.
            if (startX == 0 || endX == 0) {
                genrateX();
            }
            //清空背景
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            path.reset();
            path.moveTo(startX, 0);

            if (listContrlPoints==null){
                // The list holds one more control point than there are joints, so the curve has
                // joints plus one quadratic segments.
                listContrlPoints=caculateContrlPoint(btnCount);
                for (int i = 0; i < listContrlPoints.size(); i++) {
                }
                for (Point point : listContrlPoints) {
                    Log.d("tag","x="+point.x+",y="+point.y);
                }
            }
            if (listTempPoints==null){
                listTempPoints=generateTempPoint(btnCount);
            }

            //绘制曲线和控制点
            for (int i = 0; i < listContrlPoints.size(); i++) {
            // Each segment but the last ends at joint i; example: btnCount 6 gives 2 joints, 3
            // control points and 3 segments, the third ending at (endX, height).
            if(i<listContrlPoints.size()-1){
                path.quadTo(listContrlPoints.get(i).x, listContrlPoints.get(i).y, listTempPoints.get(i).x,listTempPoints.get(i).y);
            paint.setColor(Color.RED);
            canvas.drawCircle(listContrlPoints.get(i).x, listContrlPoints.get(i).y, 5, paint);

            paint.setColor(Color.GREEN);
            if (i!=listContrlPoints.size()-1){
                canvas.drawCircle(listTempPoints.get(i).x, listTempPoints.get(i).y, 5, paint);
            }
            }else{
                path.quadTo(listContrlPoints.get(i).x, listContrlPoints.get(i).y, endX,height);
            paint.setColor(Color.BLUE);
            canvas.drawCircle(listContrlPoints.get(i).x, listContrlPoints.get(i).y, 5, paint);

            paint.setColor(Color.GREEN);
            if (i!=listContrlPoints.size()-1){
                canvas.drawCircle(listTempPoints.get(i).x, listTempPoints.get(i).y, 5, paint);
            }
            }

        }

            // The marker circles changed the paint color and alpha, so white at alpha 80 is
            // restored before the path is stroked.
            paint.setColor(Color.WHITE);
            paint.setAlpha(80);
            canvas.drawPath(path, paint);
            try {
                // Posting fails if the surface went away after locking; the error is only logged.
                surfaceHolder.unlockCanvasAndPost(canvas);
            } catch (IllegalStateException e) {
                Log.e("tag", "Surface \ufffd\u047e\ufffd\ufffd\u0377\u0163\ufffddraw\ufffd\ufffd\ufffd\ufffd");
            }
        }
    }

    /**
     * 初始化控制点
     */
    private void initContrlPoint() {
        // Example: width 1080 and height 1116 place the points at (270, 279) and (810, 837);
        // height/4 is truncated before the multiply by 3.
        contrlPoint1.x = width / 2 - width / 4;
        contrlPoint1.y = height / 4;
        contrlPoint2.x = width / 2 + width / 4;
        contrlPoint2.y = height / 4 * 3;
    }

    /**
     * Must be called before the first drawCurvie for btnCount to shape the cached path; later
     * calls change only the callback count.
     */
    public void setCallback(IWobblePoint iWobblePoint, int btnCount) {
        this.iWobblePoint = iWobblePoint;
        this.btnCount = btnCount;
    }

    /**
     * Only interrupts the thread. The thread itself leaves its loop in its catch.
     */
    public void pauseWobble() {
        if (wobbleThread != null) {
            // isStart is cleared before interrupting, so it reports false even while the thread is
            // still finishing.
            isStart=false;
            wobbleThread.interrupt();
        }
    }

    public void reStartWobble() {
        isWobble = true;
        // A fresh thread each call, since a finished Thread cannot be started again.
        wobbleThread = new WobbleThread();
        wobbleThread.start();
        isStart=true;
    }

    private List<Point> caculateBezierPoints(int count) {
        List<Point> listBizerPoints;
        if (count <= 0) {
            listBizerPoints = new ArrayList<>();
        } else {
            listBizerPoints = new ArrayList<>();
            Point startPoint = new Point();
            startPoint.x = startX;
            startPoint.y = 0;
            Point endPoint = new Point();
            endPoint.x = endX;
            endPoint.y = height;
            // Samples at t = i/(count+1) for i = 1..count, skipping both ends; example: count 3
            // gives t = 0.25, 0.5, 0.75 on the cubic through start, end and the two swinging
            // control points.
            int bezierCount = (count + 2);
            for (int i = 1; i < (bezierCount - 1); i++) {
                float scale = i / ((float) (bezierCount - 1));
                Point point = BezierUtil.getInstance().caculateCubicBezierPointByContrlPoint(startPoint, endPoint,
                        contrlPoint1, contrlPoint2, scale);
                listBizerPoints.add(point);
            }
        }
        return listBizerPoints;
    }

    /**
     * 根据临时点计算二次贝塞尔曲线上的点
     */
    private List<Point> caculateBezierPointsNew(int count){
        List<Point> listBezierPoints;
        if (count<=0){
            listBezierPoints=new ArrayList<>();
        }else{
            listBezierPoints=new ArrayList<>();
            Point startPoint=new Point();
            Point endPoint=new Point();
            startPoint.x=startX;
            startPoint.y=0;
            endPoint.x=endX;
            endPoint.y=height;
            // For each joint, three points at t = 1/3, 2/3 and 1 are taken on a quadratic: start
            // to the first joint for index 0, last joint to the end for the last index, previous
            // joint to this one otherwise.
            List<Point> listTempBezierPoints=generateTempPoint(count);
            //根据生成的临时点计算每段曲线上的点
            for (int i = 0; i < listTempBezierPoints.size(); i++) {
                Point tempContrlPoint=new Point();
                Point point=new Point();
                // Even indices draw x from [width/4, 3·width/4), odd ones from [3·width/4,
                // 5·width/4).
                if (i%2==0){
                    tempContrlPoint.x=random.nextInt(width/2)+width/4;
                }else{
                    tempContrlPoint.x=random.nextInt(width/2)+width/4+width/2;
                }
                if (i==0){
                    // Control y is half the first joint's y, halfway from the top.
                    tempContrlPoint.y=(listTempBezierPoints.get(i).y+0)/2;
                    for (int j = 0; j < 3; j++) {
                        point= BezierUtil.getInstance().caculateQuadraticContrlPointByBeizierPoint(startPoint,
                                listTempBezierPoints.get(i),
                                tempContrlPoint,(j+1)/3f);
                        listBezierPoints.add(point);
                    }

                }else if (i==listTempBezierPoints.size()-1){
                    tempContrlPoint.y=(height-listTempBezierPoints.get(i).y)/2;
                    for (int j = 0; j < 3; j++) {
                        point=BezierUtil.getInstance().caculateQuadraticContrlPointByBeizierPoint(
                                listTempBezierPoints.get(i),
                                endPoint,
                                tempContrlPoint,(j+1)/3f
                        );
                        listBezierPoints.add(point);
                    }

                }else{
                    tempContrlPoint.y=(listTempBezierPoints.get(i).y-listTempBezierPoints.get(i-1).y)/2;
                    for (int j = 0; j < 3; j++) {
                        point=BezierUtil.getInstance().caculateQuadraticContrlPointByBeizierPoint(
                                listTempBezierPoints.get(i-1),
                                listTempBezierPoints.get(i),
                                tempContrlPoint,(j+1)/3f
                        );
                        listBezierPoints.add(point);
                    }

                }
            }
        }

        return listBezierPoints;
    }

    /**
     * 计算出贝塞尔的控制点
     */
    private List<Point> caculateContrlPoint(int count){
        List<Point> listContrlPoints;
        if (count<=0){
            listContrlPoints=new ArrayList<>();
        }else{
            listContrlPoints=new ArrayList<>();
            Point startPoint=new Point();
            Point endPoint=new Point();
            startPoint.x=startX;
            startPoint.y=0;
            endPoint.x=endX;
            endPoint.y=height;
            List<Point> listTempBezierPoints=generateTempPoint(count);
            // randomX is drawn once from [width/4, width/4 + width/8), so every left-side control
            // shares it; nextInt needs width of at least 8 here.
            int randomX=random.nextInt(width/2/4)+width/4;
            for (int i = 0; i < listTempBezierPoints.size(); i++) {
                Log.d("tag","listTempBezierPoints.size="+listTempBezierPoints.size());
                Point tempBezierPoint=new Point();
                //左右摆动
                if (i%2==0){
                    tempBezierPoint.x=randomX;
                }else{
                    // width/2 − randomX + width/2 mirrors randomX across the centre; example:
                    // width 1080 and randomX 300 give 780.
                    tempBezierPoint.x=width/2-randomX+width/2;
                }
                //上下摆动
                if (i==0){
                    tempBezierPoint.y=(listTempBezierPoints.get(i).y+0)/2;
                }else{
                    int temp=(listTempBezierPoints.get(i).y-listTempBezierPoints.get(i-1).y)/2;
                    // Places the control halfway between the previous joint and this one.
                    tempBezierPoint.y=listTempBezierPoints.get(i-1).y+temp;
                }
                listContrlPoints.add(tempBezierPoint);
            }
            //最后一段曲线的控制点
            Point tempContrlPoint=new Point();
            //左右摆动
            if ((listTempBezierPoints.size()-1)%2==1){
                // The final control sits at index size, so continuing the alternation puts it at
                // randomX for an even joint count and at the mirror for an odd one.
                tempContrlPoint.x=randomX;
            }else{
                tempContrlPoint.x=width/2-randomX+width/2;
            }
            //上下摆动
            int temp=(height-listTempBezierPoints.get(listTempBezierPoints.size()-1).y)/2;
            // Halfway between the last joint and the bottom edge.
            tempContrlPoint.y=listTempBezierPoints.get(listTempBezierPoints.size()-1).y+temp;
            listContrlPoints.add(tempContrlPoint);
        }
        return listContrlPoints;
    }

    /**
     * 返回tempPoint
     */
    private List<Point> generateTempPoint(int count){
        List<Point> listPoints=new ArrayList<>();
        if (count>0){
            //有多少个temppoint
            int tempCount=  (int) ((count)/3f);
            // One joint per three buttons, rounded down, and at least one: counts 1 to 5 give 1, 6
            // gives 2, 9 gives 3.
            tempCount = tempCount <=1 ?1:tempCount;
            for (int i = 0; i < tempCount; i++) {
                Point tempPoint=new Point();
                tempPoint.x=width/2;
                // Joints sit on the vertical centre line; the division comes first, so height 1116
                // with 2 joints gives 372 and 744.
                tempPoint.y=height/(tempCount+1)*(i+1);
                listPoints.add(tempPoint);
            }
        }
        return listPoints;

    }
}
