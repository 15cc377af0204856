/*
 * Computes points on quadratic and cubic Bézier curves, recovers a quadratic control point from a
 * known curve point, and finds the parameter t at which a quadratic curve reaches a given y. One
 * shared instance comes from a lazily loaded holder class. It keeps no state, so its methods can
 * be called in any order. Every coordinate is cast to int, which truncates toward zero.
 */
package com.talmerio.morning.utils;

import android.graphics.Point;

public class BezierUtil {

    private BezierUtil() {
    }

    public static BezierUtil getInstance() {
        return BezierUtilLoader.bezierUtil;
    }

    private static class BezierUtilLoader {
        private static final BezierUtil bezierUtil = new BezierUtil();
    }

    /**
     * Uses the Bernstein weights (1-t)², 2t(1-t) and t². Example: start (0,0), end (100,0),
     * control (50,100) at t=0.5 gives x = 25+25 = 50 and y = 0.5·100 = 50, so the point is
     * (50,50).
     */
    public Point caculateQuadraticBezierPointByContrlPoint(Point startPoint, Point endPoint, Point contrlPoint, float t) {
        Point movePoint = new Point();
        movePoint.x = (int) ((1 - t) * (1 - t) * startPoint.x + 2 * t * (1 - t) * contrlPoint.x + t * t * endPoint.x);
        movePoint.y = (int) ((1 - t) * (1 - t) * startPoint.y + 2 * t * (1 - t) * contrlPoint.y + t * t * endPoint.y);
        return movePoint;
    }

    /**
     * Solves the quadratic formula for the control point by dividing by 2t(1-t), so t must lie
     * strictly between 0 and 1. Example: feeding back the point (50,50) at t=0.5 gives x =
     * 25/2/0.5/0.5 = 50 and y = 50/2/0.5/0.5 = 100, which is the original control point.
     */
    public Point caculateQuadraticContrlPointByBeizierPoint(Point startPoint, Point endPoint, Point bezierPoint, float t) {
        Point contrlPoint = new Point();
        contrlPoint.x = (int) ((bezierPoint.x - (1 - t) * (1 - t) * startPoint.x - t * t * endPoint.x) / 2 / t / (1 - t));
        contrlPoint.y = (int) ((bezierPoint.y - (1 - t) * (1 - t) * startPoint.y - t * t * endPoint.y) / 2 / t / (1 - t));
        return contrlPoint;
    }

    /**
     * Rewrites curve-y = distanceRelativeStartPoint as x·t² + y·t + z = 0 and applies the
     * quadratic formula, which needs x ≠ 0. Example: y values start 0, control 100, end 0 with a
     * target of 50 give x=-200, y=200, z=-50 and a discriminant of 0, so t = 0.5.
     */
    public float caculateQuadraticBezierTByAllPoint(Point startPoint, Point endPoint, Point contrlPoint, int distanceRelativeStartPoint) {
        float x = startPoint.y - 2 * contrlPoint.y + endPoint.y;
        float y = 2 * contrlPoint.y - 2 * startPoint.y;
        float z = startPoint.y - distanceRelativeStartPoint;
        float t = (float) ((-1 * y + Math.sqrt(y * y - 4 * x * z)) / 2 / x);
        // The other root is used when the first is outside (0,1). It is returned without checking
        // its range.
        if (!(t > 0 && t < 1)) {
            t = (float) ((-1 * y - Math.sqrt(y * y - 4 * x * z)) / 2 / x);
        }
        return t;
    }

    public Point caculateCubicBezierPointByContrlPoint(Point startPoint, Point endPoint, Point contrlPoint1, Point contrlPoint2, float t) {
        Point movePoint = new Point();
        movePoint.x = (int) (startPoint.x * (1 - t) * (1 - t) * (1 - t) + contrlPoint1.x * 3 * t * (1 - t) * (1 - t) + contrlPoint2.x * 3 * t * t * (1 - t) + endPoint.x * t * t * t);
        movePoint.y = (int) (startPoint.y * (1 - t) * (1 - t) * (1 - t) + contrlPoint1.y * 3 * t * (1 - t) * (1 - t) + contrlPoint2.y * 3 * t * t * (1 - t) + endPoint.y * t * t * t);
        return movePoint;
    }
}
