/*
 * Blurs a bitmap in place or on a copy. doBlur reads the pixels into an int array and runs boxBlur
 * over rows and then columns three times. Each call writes into the other buffer, so each pass
 * reads the previous pass's output and the final result ends in pix, which is written back.
 */
package com.talmerio.morning.utils;

import android.graphics.Bitmap;

/**
 * 快速模糊：水平、垂直各做三遍滑动窗口的盒式模糊（近似高斯模糊）。
 */
public class FastBlur {

	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		// The input is reused only if the caller allows it and it is mutable; otherwise an
		// ARGB_8888 copy is blurred and the input stays unchanged.
		Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable() ? sentBitmap
				: sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		// A radius below 1 returns the bitmap unblurred, though it may already be a copy.
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		int[] tmp = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 3; pass++) {
			boxBlur(pix, tmp, w, h, radius, 1, w); // 水平：行内步长1
			boxBlur(tmp, pix, h, w, radius, w, 1); // 垂直：列内步长w
		}
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * 对 lines 条长为 len 的线做盒式模糊；线内相邻像素间隔 step，线起点间隔 lineStep。
	 */
	private static void boxBlur(int[] in, int[] out, int len, int lines, int r, int step, int lineStep) {
		// Each output pixel averages 2r+1 samples; with r = 2 that is 5 pixels, and clamp repeats
		// the edge pixel for samples past either end.
		int div = 2 * r + 1;
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			// Seeds the running sums with the window centred on index 0.
			for (int i = -r; i <= r; i++) {
				int p = in[base + clamp(i, len) * step];
				// The unsigned shift for alpha avoids sign extension of the top byte when alpha is
				// 128 or more.
				sa += p >>> 24; sr += (p >> 16) & 0xff; sg += (p >> 8) & 0xff; sb += p & 0xff;
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
				// After writing index i the window slides by one: the pixel at i+r+1 enters and
				// the one at i-r leaves, so each line costs time proportional to len whatever r
				// is.
				int pIn = in[base + clamp(i + r + 1, len) * step];
				int pOut = in[base + clamp(i - r, len) * step];
				sa += (pIn >>> 24) - (pOut >>> 24);
				sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				sb += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}

	private static int clamp(int i, int len) {
		return i < 0 ? 0 : (i >= len ? len - 1 : i);
	}
}
