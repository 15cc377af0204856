/*
 * Bean holding one grid cell's lit flag as an int.
 */
package com.talmerio.morning.mode;

/**
 * 趣味解锁的一个格子：isImg 为1表示该格子当前亮着图片
 */
public class GridPack {
	private int isImg;

	public int getIsImg() {
		return isImg;
	}

	public void setIsImg(int isImg) {
		this.isImg = isImg;
	}
}
