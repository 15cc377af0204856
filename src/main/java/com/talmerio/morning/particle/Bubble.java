/*
 * Mutable state of one rising bubble, with plain getters and setters and no logic, so every rule
 * about how it moves lives in the code that updates these fields.
 */
package com.talmerio.morning.particle;

/**
 * 上升的气泡：位置、摆动中心 defaultX、半径、上升速度、水平摆动方向(0左1右)
 */
public class Bubble {
	private float x;
	private float y;
	private float defaultX;
	private float radius;
	private double speed;
	/**
	 * Defaults to 0, which by the class comment means swaying left, until setxDirection is called.
	 */
	private int xDirection;
	/**
	 * A new Bubble starts with alive false, Java's default, until setAlive(true) is called.
	 */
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

	public float getDefaultX() {
		return defaultX;
	}

	public void setDefaultX(float defaultX) {
		this.defaultX = defaultX;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public int getxDirection() {
		return xDirection;
	}

	public void setxDirection(int xDirection) {
		this.xDirection = xDirection;
	}

	public boolean isAlive() {
		return alive;
	}

	public void setAlive(boolean alive) {
		this.alive = alive;
	}
}
