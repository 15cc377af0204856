package com.talmerio.morning.impl;

/**
 * 下载铃声接口
 */
public interface IOnDownloadBtnClick {
	/**
	 * 点击下载时传递位置
	 */
	void onDownloadBtnClick(int position);
}
