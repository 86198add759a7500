/*
 * Appends timestamped text lines to a log.txt file, either in a fixed folder under external
 * storage or in a directory the caller gives. Both constructors route through open, which creates
 * the file if needed and keeps one buffered writer in append mode. println(msg) writes through
 * that writer and flushes each line. close releases the writer, so println(msg) must not be called
 * after it. The two-argument println ignores the shared writer and edits the named file directly.
 */
package com.brivitor.earthquakewarning.util;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Loger {
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat TIMESTAMP_FMT = new SimpleDateFormat(
			"[yyyy-MM-dd HH:mm:ss] ");

	private String mPath;

	private Writer mWriter;

	/**
	 * The directory is created if absent, but the mkdirs result is ignored, so a failure only
	 * surfaces when open tries to create the file.
	 */
	public Loger() throws IOException {
		File sdPath = Environment.getExternalStorageDirectory();
		File logPath = new File(sdPath, "ICL/eewc/");
		if (!logPath.exists()) {
			logPath.mkdirs();
		}

		open(logPath.getAbsolutePath());
	}

	public Loger(String path) throws IOException {
		open(path);
	}

	@SuppressLint("SimpleDateFormat")
	protected void open(String path) throws IOException {
		File log = new File(path + "/" + "log" + ".txt");
		if (!log.exists()) {
			log.createNewFile();
		}
		mPath = log.getAbsolutePath();
		// The true flag opens the file in append mode, so earlier lines survive each new Loger;
		// the buffer holds 2048 characters.
		mWriter = new BufferedWriter(new FileWriter(mPath, true), 2048);
	}

	@SuppressLint("SimpleDateFormat")
	private static String getTodayString() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy年MM月dd日-hhmmss");
		return df.format(new Date());
	}

	public String getPath() {
		return mPath;
	}

	public void println(String fileName, String msg) {
		try {
			// Seeking to 0 makes the newline, timestamp and message overwrite the first bytes of
			// the file rather than insert before them or append.
			RandomAccessFile mm = new RandomAccessFile(fileName, "rw");
			mm.seek(0);
			mm.write(10);
			mm.writeBytes(TIMESTAMP_FMT.format(new Date()));
			mm.writeBytes(msg);
			mm.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void println(String msg) throws IOException {
		mWriter.write(TIMESTAMP_FMT.format(new Date()));
		mWriter.write(msg);
		mWriter.write('\n');
		// Flushing after each line puts the entry on disk immediately instead of waiting for 2048
		// buffered characters.
		mWriter.flush();
	}

	public void close() throws IOException {
		mWriter.close();
	}
}
