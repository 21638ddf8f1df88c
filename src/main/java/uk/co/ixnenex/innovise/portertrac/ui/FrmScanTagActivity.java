/*
 * Runs a barcode scanner screen, built on a local CaptureActivity, that hands one decoded value
 * back to the activity that started it. The scanner closes at once with RESULT_CANCELED if no user
 * is logged in. Otherwise a decode with text is packed into a result Intent, with the text and a
 * QR-code flag, and the screen finishes. While the screen is in use it is registered as the app's
 * message-queue sync listener, and it ignores every sync callback. The listener is added in
 * onCreate and onResume and removed in onPause, onStop and onDestroy.
 */
package uk.co.ixnenex.innovise.portertrac.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.local.zxing.client.android.CaptureActivity;

import java.util.ArrayList;

import uk.co.ixnenex.innovise.portertrac.R;
import uk.co.ixnenex.innovise.portertrac.cApplicationData;
import uk.co.ixnenex.innovise.portertrac.cMyApp;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cMessageQueueItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cTasksItem;
import uk.co.ixnenex.innovise.portertrac.process.iMessageQueueSync_EventListener;

//Use a local copy of Barcode scanner library
public class FrmScanTagActivity extends CaptureActivity implements
		iMessageQueueSync_EventListener {

	private static final String TAG = "ScanTagActivity";

    /**
     * Extra keys the calling activity reads from the result Intent: the decoded text and whether
     * the code was a QR code.
     */
    public static final String kSCANNER_CONTENTS = "contents";
    public static final String kSCANNER_ISQRCODE = "isqrcode";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_scantag);

            //Check if user is logged in
            cApplicationData ApplicationData = cApplicationData.sharedInstance(getApplicationContext());
            // Leaving before registration means a logged-out scan never becomes a sync listener;
            // the return also skips the rest of setup after finish().
            if (!ApplicationData.isUserLoggedIn(getApplicationContext())) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }

            //Register for sync events
            ((cMyApp)getApplicationContext()).getMessageQueueSync().setOnSyncEventListener(this, getApplicationContext());
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removes the listener, so it has to be registered again each time the screen
        // comes back to the foreground.
        try {
            ((cMyApp)getApplicationContext()).getMessageQueueSync().setOnSyncEventListener(this, getApplicationContext());
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onResume", this, ex);
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        try {
            ((cMyApp)getApplicationContext()).getMessageQueueSync().removeOnSyncEventListener(this, getApplicationContext());
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onStop", this, ex);
        }
    }
    @Override
    protected void onPause() {
        try {
            super.onPause();
            ((cMyApp)getApplicationContext()).getMessageQueueSync().removeOnSyncEventListener(this, getApplicationContext());
        } catch (Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onPause", this, ex);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((cMyApp)getApplicationContext()).getMessageQueueSync().removeOnSyncEventListener(this, getApplicationContext());
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        try {
            String Contents = rawResult.getText();
            // TextUtils.isEmpty is true for both null and "", so only a non-empty decode ends the
            // scan; anything else goes to the base class's default decode handling.
            if (!TextUtils.isEmpty(Contents)) {
                Intent MyIntent = new Intent();
                MyIntent.putExtra(kSCANNER_CONTENTS, Contents);
                try {
                    // Only BarcodeFormat.QR_CODE sets the flag to true; a CODE_128 or EAN_13
                    // result, for example, sends false.
                    if (rawResult.getBarcodeFormat() == BarcodeFormat.QR_CODE)
                        MyIntent.putExtra(kSCANNER_ISQRCODE, true);
                    else
                        MyIntent.putExtra(kSCANNER_ISQRCODE, false);
                } catch (Exception ignored) {
                    // If reading the format throws, the flag falls back to false so the decoded
                    // text is still returned.
                    MyIntent.putExtra(kSCANNER_ISQRCODE, false);
                }
                // RESULT_OK plus finish() delivers the Intent to the caller's activity-result
                // handler and closes the camera screen.
                setResult(RESULT_OK, MyIntent);
                finish();
            } else {
                super.handleDecode(rawResult, barcode, scaleFactor);
            }
        } catch(Exception ex) {
            cApplicationData.LogExceptionInGoogleAnalytics(TAG, "onCreate()", this, ex);
        }
    }



	/**
	 * Sync break events are accepted and dropped.
	 */
	@Override
	public void onMessageQueueSyncBreak(cMessageQueueItem MQItem) {
		//Not used
	}
	@Override
	public boolean AllowUpdates() {
		// Always answers false when the sync process asks this listener whether updates are
		// allowed.
		return false;
	}
	/**
	 * Sync start, progress and completion callbacks are no-ops, so a sync that runs while the
	 * scanner is open does not change this screen or its result.
	 */
	@Override
	public void onMessageQueueSyncUpdatesStart(int iSize) {}
	@Override
	public void onMessageQueueSyncUpdatesProgress(int iRemaining,
                                                  int iTotalItems, int iTotalNoComplete) {}
	@Override
	public void onMessageQueueSyncUpdatesComplete(boolean bSuccess, String msg, ArrayList<cTasksItem> tasksItems) {}


}
