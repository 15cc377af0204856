/*
 * Stores one unlock pattern in private SharedPreferences and compares later attempts against it.
 * Save and check both encode the cell list with patternToString, so changing that encoding would
 * make already saved patterns stop matching.
 */
package com.talmerio.morning.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.talmerio.morning.widget.LockPatternView;

import java.util.List;

/**
 * 保存并校验九宫格连线图案，图案以"行*3+列"的数字串存在 SharedPreferences 里。
 */
public class LockPatternUtils {
	private static final String PREFS = "lock_pattern";
	private static final String KEY = "pattern";
	private SharedPreferences preferences;

	public LockPatternUtils(Context context) {
		preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String patternToString(List<LockPatternView.Cell> pattern) {
		StringBuilder sb = new StringBuilder();
		for (LockPatternView.Cell cell : pattern) {
			// Example: cells (0,0), (1,1), (2,2) encode as "048"; with 0..2 rows and columns each
			// cell fits one digit.
			sb.append(cell.getRow() * 3 + cell.getColumn());
		}
		return sb.toString();
	}

	public void saveLockPattern(List<LockPatternView.Cell> pattern) {
		// commit() writes synchronously, so a check right after a save sees the new pattern.
		preferences.edit().putString(KEY, patternToString(pattern)).commit();
	}

	/**
	 * @return 1 与保存的图案一致，0 不一致，-1 还没有保存图案
	 */
	public int checkPattern(List<LockPatternView.Cell> pattern) {
		String saved = preferences.getString(KEY, null);
		if (saved == null) {
			return -1;
		}
		return saved.equals(patternToString(pattern)) ? 1 : 0;
	}
}
