/*
 * Shows small white dots that appear at random positions, brighten, and fade out once five seconds
 * have passed. They are drawn on a transparent SurfaceView kept above other views. surfaceCreated
 * starts three threads and surfaceDestroyed interrupts them: one adds a star every 50 ms, one
 * updates alpha, removes dead stars and renders before sleeping 16 ms, and one closes a 200 ms
 * window for the frame rate. All three share listStars, and doDraw locks the view, then the
 * holder, then the list.
 */
package com.talmerio.morning.widget;

import android.content.Context;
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

import com.talmerio.morning.particle.Star;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class StarView extends SurfaceView implements SurfaceHolder.Callback {

    private int width;
    private int height;
    private long endTime;
    private Paint paint;
    private DrawThread drawThread;
    private CreateStarThread createStarThread;
    private FpsThread fpsThread;
    /**
     * CopyOnWriteArrayList lets CreateStarThread add stars without holding the list's monitor
     * while DrawThread iterates and removes under it.
     */
    private List<Star> listStars = new CopyOnWriteArrayList<Star>();
    private RectF positionRect = new RectF();
    private static final int MAX_Star_RADIUS = 3;
    private static final int MIN_Star_RADIUS = 1;
    private int frameCount;
    /**
     * Last computed frame rate, truncated to an int by doDraw.
     */
    int fps = 0;
    /**
     * Start of the current timing window; 0 means the next doDraw opens a new one.
     */
    private long startTime;
    private SurfaceHolder surfaceHolder;

    public StarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        surfaceHolder = getHolder();
        // 填充SurfaceHolder的回调
        surfaceHolder.addCallback(this);

        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(40);

        setZOrderOnTop(true);// 在SurfaceView在最上面
        getHolder().setFormat(PixelFormat.TRANSLUCENT);// 设置透明
    }

    public StarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StarView(Context context) {
        this(context, null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("tag", "surfaceCreated!");
        // New threads are created every time the surface appears, because a Java Thread cannot be
        // started twice.
        createStarThread = new CreateStarThread();
        createStarThread.start();
        drawThread = new DrawThread();
        drawThread.start();
        fpsThread = new FpsThread();
        fpsThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("tag", "surfaceChanged!");

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d("tag", "surfaceDestroyed!");
        // Interrupting makes each thread's current or next sleep throw, which sets its
        // hasException and ends its loop.
        if (createStarThread != null) {
            createStarThread.interrupt();
            createStarThread = null;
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
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // AT_MOST, as with wrap_content, fills the whole screen; EXACTLY and UNSPECIFIED use the
        // given size. These fields also bound star positions in createStar.
        if (widthMode == MeasureSpec.AT_MOST) {
            width = getScreenWidth();
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            height = getScreenHeight();
        } else {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        setMeasuredDimension(width, height);
    }

    private void drawFps() {
        // FpsThread stamps this every 200 ms, and the next doDraw turns the frames counted since
        // startTime into a rate and starts a new window.
        endTime = System.currentTimeMillis();
    }

    /** 绘制所有星星,并统计帧率 */
    private synchronized void doDraw(List<Star> listStars) {
        // DrawThread already holds listStars when it calls in, so the inner lock is taken again by
        // the same thread.
        synchronized (surfaceHolder) {
            synchronized (listStars) {
                // Calls are counted even when lockCanvas returns null.
                frameCount++;
                if (startTime == 0) {
                    startTime = System.currentTimeMillis();
                }
                Canvas canvas = surfaceHolder.lockCanvas();
                if (null != canvas) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);// 清楚contentViewz之前画过的效果

                    float fps = -1;
                    if (endTime != 0) {
                        // For example, 12 frames between startTime and an endTime 200 ms later
                        // give 60 fps.
                        fps = frameCount / ((endTime - startTime) / (float) 1000);
                        this.fps = (int) fps;
                        // Zeroing all three starts a new window, and the next call sets startTime
                        // again.
                        endTime = 0;
                        startTime = 0;
                        frameCount = 0;
                    }

                    for (int i = 0; i < listStars.size(); i++) {
                        if (null == listStars.get(i))
                            continue;
                        // The oval is a circle of the star's radius, centred on x, with its top
                        // edge at y. Example: x 100, y 50, radius 2 gives the box 98 to 102 across
                        // and 50 to 54 down.
                        positionRect.left = listStars.get(i).getX() - listStars.get(i).getRadius();
                        positionRect.right = listStars.get(i).getX() + listStars.get(i).getRadius();
                        positionRect.top = listStars.get(i).getY();
                        positionRect.bottom = listStars.get(i).getY() + 2 * listStars.get(i).getRadius();
                        RectF rect = new RectF(positionRect.left, positionRect.top, positionRect.right, positionRect.bottom);

                        // Alpha 0 to 1 maps to 0 to 254; the starting 0.05 gives 12.
                        paint.setAlpha((int) (listStars.get(i).getAlpha() * 254));
                        canvas.drawOval(rect, paint);

                    }

                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    private Star createStar() {
        Star star = new Star();
        Random random = new Random();
        int x = random.nextInt(width);
        star.setX(x);
        int y = random.nextInt(height);
        star.setY(y);
        // The radius is 1, 2 or 3. width and height must be positive, or nextInt throws.
        int radius = random.nextInt(MAX_Star_RADIUS) + MIN_Star_RADIUS;
        star.setRadius(radius);
        star.setAlive(true);
        star.setStarttime(System.currentTimeMillis());
        // Starting above 0 matters: DrawThread brightens only stars whose alpha is strictly
        // between 0 and 1.
        star.setAlpha(0.05f);
        return star;
    }

    private class DrawThread extends Thread {
        private boolean hasException = false;

        @Override
        public void run() {
            super.run();
            while (!hasException) {
                synchronized (listStars) {
                    long now = System.currentTimeMillis();
                    // 存活超过5秒的星星逐渐变暗,否则逐渐变亮
                    for (int i = 0; i < listStars.size(); i++) {
                        Star star = listStars.get(i);
                        if (null != star) {
                            // Example: from 0.05 a star gains 0.05 per pass until it reaches about
                            // 1.0, roughly 19 passes. It holds until 5000 ms after its start time,
                            // then loses 0.05 per pass and is marked dead at or below 0.
                            if (now - star.getStarttime() >=5000) {
                                star.setAlpha(star.getAlpha() - 0.05f);
                            } else if (star.getAlpha() > 0 && star.getAlpha() < 1.0f) {
                                star.setAlpha(star.getAlpha() + 0.05f);
                            }

                            if (star.getAlpha() <= 0) {
                                star.setAlive(false);
                            }
                        }
                    }
                    for (int i = 0; i < listStars.size(); i++) {
                        Star star = listStars.get(i);
                        if (null != star) {
                            if (star.isAlive() == false) {
                                listStars.remove(star);
                            }
                        }
                    }
                    // The draw runs while this thread still holds listStars, so each frame shows
                    // the list exactly as it was just updated.
                    doDraw(listStars);
                    try {
                        // The pause comes on top of the update and draw time, so frames arrive
                        // somewhat less often than 60 per second.
                        Thread.sleep(16);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        hasException = true;
                    }
                }
            }

        }
    }

    private class FpsThread extends Thread {
        private boolean hasException = false;

        @Override
        public void run() {
            super.run();
            while (!hasException) {
                try {
                    // The sleep comes first, so the first window closes 200 ms after start;
                    // drawFps only stamps the time, and doDraw works out the rate.
                    Thread.sleep(200);
                    drawFps();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    hasException = true;
                }
            }
        }
    }

    private class CreateStarThread extends Thread {
        private boolean hasException = false;

        @Override
        public void run() {
            super.run();
            while (!hasException) {
                // One star per 50 ms is about 20 a second. Each lives a little over five seconds,
                // so on the order of a hundred are alive at once.
                listStars.add(createStar());
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    hasException = true;
                }
            }
        }
    }

    private int getScreenWidth() {
        // Display size from the window service; this backs the AT_MOST case in onMeasure.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    private int getScreenHeight() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }
}
