/*
 * Logs each line to logcat with a timestamp and keeps a copy in a buffer. Once the buffer exceeds
 * 512 characters, it is appended to TBLog.txt on external storage. The method is synchronized, so
 * the shared buffer and the date format are used by one thread at a time.
 */
package com.dalvotec.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Logger {
	
	private final static boolean DEBUG = true;
	private static StringBuffer sBuffer = new StringBuffer();
	private final static SimpleDateFormat sDatefmt = new SimpleDateFormat("[yyyy-MM-dd hh:mm:ss.SSS]");

	public static synchronized void log(final String tag, final String debugInfo) {
		if (DEBUG) {
			final String outInfo = sDatefmt.format(new Date()) + " ~ " + debugInfo;
			Log.i(tag, outInfo);
			// automatic write to sdcard
			sBuffer.append(tag + " --- " + outInfo + "\r\n");
			// Text below the threshold stays only in memory until a later call pushes the buffer
			// past 512 characters.
			if (sBuffer != null && sBuffer.length() > 512){
				final String writeTxt = sBuffer.toString();
				writeToFile(writeTxt);
				sBuffer.setLength(0);
			}
		}
	}
	
	private static void writeToFile(final String txt) {
		try {
			// Without mounted storage nothing is written, and log still clears the buffer
			// afterward.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return;
			}
			final File d  = Environment.getExternalStorageDirectory();
			final FileOutputStream logfile = new FileOutputStream(d.getCanonicalPath() + "/TBLog.txt", true);
			try {
				logfile.write(txt.getBytes());
			} finally {
				logfile.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
