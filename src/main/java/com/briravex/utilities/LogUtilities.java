/*
 * Static logger that writes errors and informational messages to logcat under one shared tag,
 * filtered by a global verbosity level, and can also append them to a text file on external
 * storage. initialize sets the level and the file path; until it runs, everything is logged and
 * nothing goes to the file. Error entries carry the exception message and, in the file, the
 * formatted stack trace with its causes.
 */
package com.briravex.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ResultOfMethodCallIgnored")
@SuppressLint("DefaultLocale")
public class LogUtilities {
	/**
	 * Levels are compared with >=: errors need at least DEBUG_ERRORS and info messages at least
	 * DEBUG_INFO, so DEBUG_ALL passes both and DEBUG_NONE passes neither.
	 */
	public static final int DEBUG_NONE = 0, DEBUG_ERRORS = 1, DEBUG_INFO = 2, DEBUG_ALL = 99;

	private static int iLogMode = DEBUG_ALL;
	private static String iLogFile = null;
	private static String iTag = "";

	public static void setTag(String tag) { iTag = tag; }
	
	/**
	 * Keeps the text after the last dot, so com.example.Foo becomes Foo; a name without a dot is
	 * returned unchanged.
	 */
	private static String getMinimizedClassName(String className) {
		int position = className.lastIndexOf(".");
		if (position >= 0) className = className.substring(position + 1);
		return className;
	}
	
	private static void logToFile(String header, String[] lines) {
		try {
			// Opens in append mode on every call; any open or write failure is dropped, so logging
			// never throws to the caller.
			FileWriter fileWriter = new FileWriter(iLogFile, true);
			BufferedWriter bufferWriter = new BufferedWriter(fileWriter);
			try {
				if (header != null) bufferWriter.write(header + "\n");
				if (lines != null) {
					for (int i = 0; i < lines.length; i++) {
						bufferWriter.write(lines[i] + "\n");
					}
				}
			} catch (Exception e) { }
			finally { bufferWriter.close(); }
		} catch (Exception e) { }
	}
	
	/**
	 * Builds the lines as the top message, then one "  at class.method (file:line)" line per
	 * frame, then for each cause a " Caused by" line followed by that cause's frames.
	 */
	private static void logToFile(String header, Throwable exception) {
		List<String> lines = new ArrayList<>();
		lines.add(exception.getMessage());
		StackTraceElement[] elements;
		while ((elements = exception.getStackTrace()) != null) {
			for (int i = 0; i < elements.length; i++) lines.add(String.format("  at %s.%s (%s:%d)", elements[i].getClassName(), elements[i].getMethodName(), elements[i].getFileName(), elements[i].getLineNumber()));
			exception = exception.getCause();
			if (exception != null) lines.add(String.format(" Caused by %s", exception.getMessage()));
			else break;
		}
		logToFile(header, lines.toArray(new String[lines.size()]));
	}
	
	public static void show(Object object, String message, Throwable exception) {
		if (iLogMode >= DEBUG_ERRORS) {
			// Uses the caller object's runtime class, so a subclass logs under its own name.
			String className = getMinimizedClassName(object.getClass().getName());
			if (message != null) Log.e(iTag, String.format("%s: %s", className, message));
			Log.e(iTag, String.format("%s: %s", className, exception.getMessage()));
			exception.printStackTrace();
			if (iLogFile != null) logToFile(String.format("%s: %s", className, message), exception);
		}
	}

	public static void show(Object object, Throwable exception) {
		show(object, null, exception);
	}
	
	/**
	 * Class-based form for static code that has no instance to pass.
	 */
	public static <T> void show(Class<T> cls, String message, Throwable exception) {
		if (iLogMode >= DEBUG_ERRORS) {
			String className = getMinimizedClassName(cls.getName());
			if (message != null) Log.e(iTag, String.format("%s: %s", className, message));
			Log.e(iTag, String.format("%s: %s", className, exception.getMessage()));
			exception.printStackTrace();
			if (iLogFile != null) logToFile(String.format("%s: %s", className, message), exception);
		}
	}

	public static <T> void show(Class<T> cls, Throwable exception) {
		show(cls, null, exception);
	}
	
	public static void show(Object object, String message) {
		if (iLogMode >= DEBUG_INFO) {
			String line = String.format("%s: %s", getMinimizedClassName(object.getClass().getName()), message);
			Log.d(iTag, line);
			if (iLogFile != null) logToFile(line, (String[]) null);
		}
	}
	
	public static <T> void show(Class<T> cls, String message) {
		if (iLogMode >= DEBUG_INFO) {
			String line = String.format("%s: %s", getMinimizedClassName(cls.getName()), message);
			Log.d(iTag, line);
			if (iLogFile != null) logToFile(line, (String[]) null);
		}
	}
	
	public static String getLogFilename(Context context) {
		// The path is the external storage root followed by the package name with a .log suffix.
		return String.format("%s/%s.log", Environment.getExternalStorageDirectory(), context.getPackageName());
	}
	
	public static File getLogFile(Context context) { return new File(getLogFilename(context)); }
	
	public static void initialize(Context context, int logMode, boolean logToFile) {
		iLogMode = logMode;
		iLogFile = logToFile ? getLogFilename(context) : null;
	}

	public static void initialize(Context context, int logMode, boolean logToFile, Thread.UncaughtExceptionHandler exceptionHandler) {
		// Installs the process-wide default handler before applying the logging settings.
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		initialize(context, logMode, logToFile);
	}
	
	public static boolean isLoggingToFile() { return iLogFile != null; }
}
