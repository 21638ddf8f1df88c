/*
 * Stand-in for the app's local copy of the ZXing barcode scanner screen, which needs a camera (a
 * device). It is a plain Activity with the members FrmScanTagActivity overrides and calls; a
 * decoded barcode arrives at handleDecode.
 */
package com.local.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.Result;

public class CaptureActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Called with each decoded barcode. The stand-in keeps scanning: there is no camera to restart.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
	}
}
