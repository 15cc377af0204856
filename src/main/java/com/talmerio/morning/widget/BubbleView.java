/*
 * Animates bubbles that rise from below the view to above its top, on a translucent SurfaceView
 * layered over its window. When the surface is created, CreateBubbleThread adds randomly placed
 * and sized bubbles to a shared list until it holds ten. Meanwhile DrawThread marks bubbles that
 * passed the top, moves or removes each one, and repaints the whole list, pausing 1 ms between
 * frames. surfaceDestroyed interrupts the threads, which end on the resulting
 * InterruptedException, and the next surfaceCreated starts fresh ones.
 */
package com.talmerio.morning.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.talmerio.morning.R;
import com.talmerio.morning.particle.Bubble;
import com.talmerio.morning.utils.CommonUtil;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class BubbleView extends SurfaceView implements SurfaceHolder.Callback {
    private static final int MAX_BUBBLE_RADIUS = 20;
    private static final int MIN_BUBBLE_RADIUS = 3;
    /**
     * Spawn x is spread up to 150 px either side of the centre, and 150 / 15 = 10 px is how far a
     * bubble sways from its starting x before turning.
     */
    private static final int WOBBLE_OFFSET = 150;
    private static final int INTERVAL_SECONDS = 6;
    private static final int BUBBLE_MAX_COUNT = 10;
    /**
     * Per-frame rise is speed times this, so a bubble with speed 1.1 moves up 8.8 px, truncated
     * when stored.
     */
    private static final int SPEED_UNIT = 8;
    private Paint paint;
    private Context context;
    private CreateBubbleThread createBubbleThread;
    private DrawThread drawThread;
    /**
     * Written by the creator thread and read and shrunk by the draw thread; the copy-on-write list
     * lets both do so without an explicit lock.
     */
    private List<Bubble> listBubbles = new CopyOnWriteArrayList<>();
    private SurfaceHolder surfaceHolder;
    private Bitmap bitmapBubble = null;
    private RectF positionRect = new RectF();
    private int width;
    private int height;
    private FpsThread fpsThread;
    int fps = 0;
    /**
     * frameCount, startTime and endTime form one sampling window: doDraw counts frames from
     * startTime, and once drawFps sets endTime the next frame turns them into fps and zeroes all
     * three.
     */
    private int frameCount;
    private long startTime;
    private long endTime;

    public BubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(150);
        paint.setTextSize(40);
        // Decoded once; each frame scales the whole bitmap into every bubble's rect.
        bitmapBubble = BitmapFactory.decodeResource(getResources(), R.drawable.bubble);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleView(Context context) {
        this(context, null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("tag", "surfaceCreated!");
        // New thread objects are needed on each creation because a finished Thread cannot be
        // started again.
        createBubbleThread = new CreateBubbleThread();
        createBubbleThread.start();
        drawThread = new DrawThread();
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("tag", "surfaceChanged!");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("tag", "surfaceDestroyed!");
        // Interrupting wakes the thread from sleep; its catch sets hasException and the loop ends.
        // Clearing the field lets the next surfaceCreated start a new one.
        if (createBubbleThread != null) {
            createBubbleThread.interrupt();
            createBubbleThread = null;
        }
        if (drawThread != null) {
            drawThread.interrupt();
            drawThread = null;
        }
        if (fpsThread != null) {
            fpsThread.interrupt();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With AT_MOST, as for wrap_content, the view takes the full display size; any other mode
        // uses the size in the spec, and these sizes also decide where createBubble places new
        // bubbles.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            width = getScreenWidth();
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = getScreenHeight();
        } else {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    private class CreateBubbleThread extends Thread {
        private boolean hasException = false;

        @Override
        public void run() {
            super.run();
            while (!hasException) {
                //如果List.Size()小于BUBBLE_MAX_COUNT(气泡最大存在值)，则创建气泡
                if (listBubbles.size() < BUBBLE_MAX_COUNT) {
                    //添加随机属性的气泡
                    listBubbles.add(createBubble());
                }
                try {
                    // Bubbles appear every 200 ms, so an empty list fills in about two seconds;
                    // once full the thread waits six seconds, then refills any free slots at the
                    // 200 ms pace.
                    if (listBubbles.size() >= BUBBLE_MAX_COUNT) {
                        Thread.sleep(1000 * INTERVAL_SECONDS);//气泡满后等待
                        continue;
                    }
                    Thread.sleep(200);//多久出一个气泡
                } catch (InterruptedException e) {
                    hasException = true;
                }
            }
        }

    }

    private class DrawThread extends Thread {
        private boolean hasException = false;

        @Override
        public void run() {
            super.run();
            while (!hasException) {
                //根据气泡当前Y轴判断，是否存活
                for (int i = 0; i < listBubbles.size(); i++) {
                    Bubble bubble = listBubbles.get(i);
                    // Y is the top edge of the drawn rect, so a bubble is retired once its top is
                    // 100 px above the view; the next loop of the same frame removes it.
                    if (bubble.getY() <= -100) {
                        bubble.setAlive(false);
                    }
                }

                //根据气泡存活属性，做一次移出操作
                for (int i = 0; i < listBubbles.size(); i++) {
                    Bubble bubble = listBubbles.get(i);
                    if (bubble.isAlive()) {
                        // Example: y 1000 and speed 1.1 give 1000 − 8.8 = 991.2, stored as 991.
                        bubble.setY((int) (bubble.getY() - bubble.getSpeed() * SPEED_UNIT));
                        // Direction 0 drifts left 0.8 px per frame until x is more than 10 px left
                        // of defaultX, then flips to 1, which drifts right until more than 10 px
                        // right; the flip frame does not move x.
                        if (bubble.getxDirection() == 0) {
                            if (bubble.getX() < bubble.getDefaultX() - WOBBLE_OFFSET / 15) {
                                bubble.setxDirection(1);
                            } else {
                                bubble.setX(bubble.getX() - 0.8f);
                            }
                        } else {
                            if (bubble.getX() > bubble.getDefaultX() + WOBBLE_OFFSET / 15) {
                                bubble.setxDirection(0);
                            } else {
                                bubble.setX(bubble.getX() + 0.8f);
                            }
                        }
                    } else {
                        //移除已死亡的气泡
                        listBubbles.remove(bubble);
                        // Stepping back keeps the element that shifted into this index from being
                        // skipped.
                        i--;
                    }
                }
                doDraw(listBubbles);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    hasException = true;
                }
            }
        }
    }

    private void drawFps() {
        endTime = System.currentTimeMillis();
    }

    private class FpsThread extends Thread {
        private boolean hasException = false;

        @Override
        public void run() {
            super.run();
            while (!hasException) {
                try {
                    Thread.sleep(200);
                    drawFps();
                } catch (InterruptedException e) {
                    hasException = true;
                }
            }
        }
    }

    /**
     * Holding the surfaceHolder and list monitors keeps the lock, draw and post of one frame from
     * interleaving with another caller.
     */
    private synchronized void doDraw(List<Bubble> list) {
        synchronized (surfaceHolder) {
            synchronized (list) {
                frameCount++;
                if (startTime == 0) {
                    startTime = System.currentTimeMillis();
                }
                Canvas canvas;
                try {
                    // When the surface is gone, lockCanvas may throw or return null; the frame is
                    // then skipped with nothing drawn.
                    canvas = surfaceHolder.lockCanvas();
                } catch (IllegalStateException e) {
                    return;
                }
                if (canvas == null) {
                    return;
                }
                //清空背景
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                if (endTime != 0) {
                    // Example: 40 frames between timestamps 200 ms apart give 40 / 0.2 = 200.
                    fps = (int) (frameCount / ((endTime - startTime) / 1000f));
                    endTime = 0;
                    startTime = 0;
                    frameCount = 0;
                }

                for (int i = 0; i < list.size(); i++) {
                    // The rect is 2r wide centred on x and 2r tall starting at y.
                    positionRect.left = list.get(i).getX() - list.get(i).getRadius();
                    positionRect.right = list.get(i).getX() + list.get(i).getRadius();
                    positionRect.top = list.get(i).getY();
                    positionRect.bottom = list.get(i).getY() + list.get(i).getRadius() * 2;
                    // A null source rect draws the whole bitmap, scaled to the rect and faded by
                    // the paint's alpha of 150.
                    canvas.drawBitmap(bitmapBubble, null, positionRect, paint);
                }
                try {
                    // Any failure while posting is ignored so the draw loop keeps running.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                } catch (Exception e) {

                }
            }
        }
    }

    private Bubble createBubble() {
        Bubble bubble = new Bubble();
        Random random = new Random();
        // x ranges from width/2 − 150 to width/2 + 149; stored as defaultX, it is the centre the
        // sway in DrawThread swings around.
        int x = width / 2 + (random.nextInt(WOBBLE_OFFSET * 2) - WOBBLE_OFFSET);
        bubble.setX(x);
        bubble.setDefaultX(x);
        // New bubbles start 0 to 499 px below the bottom edge and rise into view.
        bubble.setY(height + random.nextInt(500));
        // Radius is the sum of two random draws bounded by dp2px of 20 and of 3; both results must
        // be positive because nextInt rejects a bound of zero or less.
        bubble.setRadius(random.nextInt(CommonUtil.getInstance().dp2px(context, MAX_BUBBLE_RADIUS))
                + random.nextInt(CommonUtil.getInstance().dp2px(context, MIN_BUBBLE_RADIUS)));
        // Radius under 15 gives a speed in [1, 1.25), otherwise [1.25, 1.5), so larger bubbles
        // rise faster.
        if (bubble.getRadius() < 15) {
            bubble.setSpeed(1 + random.nextDouble() * 0.25);
        } else {
            bubble.setSpeed(1 + 0.25 + random.nextDouble() * 0.25);
        }
        bubble.setxDirection(random.nextInt(10) % 2);
        bubble.setAlive(true);
        return bubble;
    }

    private int getScreenWidth() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    private int getScreenHeight() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }
}
