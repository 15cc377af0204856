/*
 * Mutable state of one star in a starfield, with plain getters and setters and no checks, so alpha
 * is not held within 0 to 1 here.
 */
package com.talmerio.morning.particle;

/**
 * 星空里的一颗星：位置、半径、透明度(0~1)、出生时间
 */
public class Star {
	private float x;
	private float y;
	private float radius;
	private float alpha;
	/**
	 * Stored exactly as passed; the class never compares it with any clock itself.
	 */
	private long starttime;
	private boolean alive;

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public long getStarttime() {
		return starttime;
	}

	public void setStarttime(long starttime) {
		this.starttime = starttime;
	}

	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}
}
