/*
 * Stand-in for Google Analytics v4's StandardExceptionParser (see GoogleAnalytics.java): a short
 * description of an exception, where it was thrown and on which thread.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	public String getDescription(String threadName, Throwable t) {
		StringBuilder oDescription = new StringBuilder(t.getClass().getSimpleName());
		StackTraceElement[] aryStack = t.getStackTrace();
		if (aryStack.length > 0) {
			StackTraceElement oTop = aryStack[0];
			oDescription.append(" (@").append(oTop.getClassName()).append(':')
					.append(oTop.getMethodName()).append(':').append(oTop.getLineNumber()).append(')');
		}
		if (threadName != null) {
			oDescription.append(" {").append(threadName).append('}');
		}
		return oDescription.toString();
	}
}
