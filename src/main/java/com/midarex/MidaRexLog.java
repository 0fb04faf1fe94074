/*
 * Static logging helpers over android.util.Log, gated by an optional LogConfig whose absence
 * enables every level. Tagged debug and error output goes under the prefix plus "_debug_only",
 * message-level output under the bare prefix, and bodies get a "[tag] " lead.
 */
package com.midarex;

import android.util.Log;

final class MidaRexLog {

	private static final String DEBUG_ONLY_TAG = "_debug_only";
	/**
	 * logTimer reports durations at or above this value as errors: 1500 ms goes to
	 * logErrorMessage, 300 ms to logDebugMessage.
	 */
	private static final long SLOW_MS_THRESHOLD = 1000;
	private static LogConfig config = null;
		
	protected static void setConfig(LogConfig config) {
		MidaRexLog.config = config;
	}
	
	protected static void logTimer(String tag, String message, long startTimeMillis) {
		final long durationMillis = (System.currentTimeMillis() - startTimeMillis);
		final String actualMessage = message + " TIMER "+ durationMillis + " ms";
		
		if (durationMillis >= SLOW_MS_THRESHOLD) {
			logErrorMessage(formatMessage(tag, actualMessage));
		} else { 
			logDebugMessage(formatMessage(tag, actualMessage));
		}
	}
	
	protected static void logDebugTagged(String tag, String message) {
		if (config==null || config.isDebugEnabled()) {
			Log.d(prefixTag(DEBUG_ONLY_TAG), formatMessage(tag, message));
		}
	}
	
	protected static void logError(String tag, String message) {
		logErrorWithCause(tag, message, null);
	}

	protected static void logErrorWithCause(String tag, String message, Exception ex) {
		if (config==null || config.isDebugEnabled()) {
			Log.e(prefixTag(DEBUG_ONLY_TAG), formatMessage(tag, message), ex);
		}
	}

	protected static void logDebugMessage(String message) {
		// Shown when either the debug flag or the message logging flag is on.
		if (config==null || config.isDebugEnabled() || config.isMessageLoggingEnabled()) {
			Log.d(prefixTag(""), formatMessage("", message));
		}
	}
	
	protected static void logErrorMessage(String message) {
		if (config==null || config.isDebugEnabled() || config.isMessageLoggingEnabled()) {
			Log.e(prefixTag(""), formatMessage("", message));
		}
	}
	
	protected static void logVerbose(String message) {
		if (config==null || config.isVerboseEnabled()) {
			Log.d(prefixTag(""), formatMessage("", message));
		}
	}
	
	
	/**
	 * With no config the prefix is empty, so the tag is just the argument.
	 */
	private static String prefixTag(String tag) {
		String prefix = config != null ? config.getTagPrefix() : "";
		return new StringBuffer(prefix).append(tag).toString();
	}
	
	private static String formatMessage(String tag, String message) {
		StringBuffer finalMessage = new StringBuffer();
		// Null or empty tags add no brackets, leaving only the message.
		if (tag != null && tag.length() > 0) {
			finalMessage.append("[").append(tag).append("] ");
		}
		finalMessage.append(message);
		return finalMessage.toString();
	}
	
}
