/*
 * Two static helpers share one buffered copy loop. One reads a raw resource into memory and
 * decodes it as UTF-8 text; the other copies one file path onto another. Each closes what it
 * opened in finally blocks, so the streams are released when the copy throws.
 */
package uk.co.ixnenex.sdk.io;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class cFile {

	private cFile() {
	}

	/**
	 * Reads a raw resource as UTF-8 text, line breaks kept.
	 */
	public static String readRawResourceFile(int inResourceId, Context inContext) throws IOException {
		InputStream oInput = inContext.getResources().openRawResource(inResourceId);
		try {
			ByteArrayOutputStream oText = new ByteArrayOutputStream();
			mCopyStream(oInput, oText);
			// All bytes are decoded in one step, so a multi-byte UTF-8 character split across two
			// 8192-byte reads still comes out whole.
			return oText.toString("UTF-8");
		} finally {
			oInput.close();
		}
	}

	/**
	 * Copies a file byte for byte, replacing any file at the destination.
	 */
	public static void copyFile(String inSourcePath, String inDestinationPath) throws IOException {
		InputStream oInput = new FileInputStream(inSourcePath);
		try {
			// The output is opened inside the input's try, so the input is closed even when the
			// destination cannot be opened; FileOutputStream truncates an existing file.
			OutputStream oOutput = new FileOutputStream(inDestinationPath);
			try {
				mCopyStream(oInput, oOutput);
			} finally {
				oOutput.close();
			}
		} finally {
			oInput.close();
		}
	}

	private static void mCopyStream(InputStream inInput, OutputStream inOutput) throws IOException {
		// read returns up to 8192 bytes, or -1 at the end, and only intRead bytes are written: a
		// 10000-byte stream is written as 8192 then 1808.
		byte[] aryBuffer = new byte[8192];
		int intRead;
		while ((intRead = inInput.read(aryBuffer)) != -1) {
			inOutput.write(aryBuffer, 0, intRead);
		}
	}
}
