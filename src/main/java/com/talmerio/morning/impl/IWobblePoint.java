package com.talmerio.morning.impl;

import android.graphics.Point;

import java.util.List;

/**
 * Single-method callback that hands the implementer a list of android.graphics.Point values.
 */
public interface IWobblePoint {
	void Wobbled(List<Point> plist);
}
