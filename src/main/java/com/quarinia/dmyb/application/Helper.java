/*
 * Static UI helpers: a click throttle shared by all callers, dp to pixel conversion, deleting the
 * files in a directory, and measuring and formatting sizes.
 */
package com.quarinia.dmyb.application;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.util.Locale;

public class Helper {

	// 两次点击的最短间隔（毫秒）
	private static final long DOUBLE_CLICK_INTERVAL = 800;

	/**
	 * Starts one interval in the past, so the first click is accepted even when elapsedRealtime is
	 * still below 800.
	 */
	private static long lastClickTime = -DOUBLE_CLICK_INTERVAL;

	/**
	 * 防止重复点击：距上一次有效点击不足800毫秒时返回true
	 */
	public static synchronized boolean isFastDoubleClick() {
		long time = SystemClock.elapsedRealtime();
		// A rejected click leaves lastClickTime unchanged, so the window runs from the last
		// accepted click. The state is static, so a click on one button also throttles every other
		// caller.
		if (time - lastClickTime < DOUBLE_CLICK_INTERVAL) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * dp转为像素
	 */
	public static int Dp2Px(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 10 dp at density 1.5 gives 15.5, which truncates
		// to 15.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * 删除目录下的文件
	 */
	public static void deleteFilesByDirectory(File directory) {
		File[] files = directory.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			// Only plain files directly in the directory are removed; subdirectories and their
			// contents stay.
			if (file.isFile()) {
				file.delete();
			}
		}
	}

	/**
	 * 目录及其子目录中文件的总字节数
	 */
	public static long getFolderSize(File file) {
		File[] files = file.listFiles();
		// A null list means the path is not a listable directory: a file counts its own length,
		// and anything else counts 0.
		if (files == null) {
			return file.isFile() ? file.length() : 0;
		}
		long size = 0;
		for (File child : files) {
			size += getFolderSize(child);
		}
		return size;
	}

	/**
	 * 格式化大小，如 0.0B、12.5KB、3.2MB
	 */
	public static String getFormatSize(double size) {
		String[] units = { "B", "KB", "MB", "GB" };
		int unit = 0;
		// Divides by 1024 until the value is below 1024 or the unit is GB. For example, 1536
		// becomes 1.5 and prints 1.5KB, and sizes beyond that unit stay as large GB numbers.
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f%s", size, units[unit]);
	}
}
