package uk.co.ixnenex.innovise.portertrac;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import portertrac.webservice.cWebServiceStandIn;
import uk.co.ixnenex.innovise.portertrac.database.cDatabaseManager;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cPdaSystemInfoItem;
import uk.co.ixnenex.innovise.portertrac.database.wrapper.cSystemSettingsItem;
import uk.co.ixnenex.innovise.portertrac.process.cFullDatabaseSync;
import uk.co.ixnenex.innovise.portertrac.sync.cSyncAdapter;
import uk.co.ixnenex.innovise.portertrac.sync.cSyncAdapterService;
import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;
import uk.co.ixnenex.sdk.cEigoLogger;

/**
 * What a device gives the app, set up for a test under Robolectric: a fresh process (the app's
 * static state cleared), a device id, a mobile network, granted permissions, a notification
 * sound, and the web service stand-in at the address the settings point to.
 */
public final class cTestHost {

	public static final String kDEVICE_ID = "a1b2c3d4e5f60718";
	public static final String kPREFS = "InnoviseApplicationData";

	private static cWebServiceStandIn moService;

	private cTestHost() {
	}

	/** A new install: nothing saved, the app's statics as a new process has them. */
	public static Application newInstall() {
		restartProcess();
		Application oApp = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(oApp.getContentResolver(), Settings.Secure.ANDROID_ID, kDEVICE_ID);
		shadowOf((TelephonyManager) oApp.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("PorterNet");
		shadowOf(oApp).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
		// the device's default notification sound, which the new-task alert plays, at a volume it is heard at
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(oApp, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
				new ShadowMediaPlayer.MediaInfo());
		((AudioManager) oApp.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		return oApp;
	}

	/** The app's process started again: its statics cleared, what it saved kept. */
	public static void restartProcess() {
		((cMyApp) RuntimeEnvironment.getApplication()).disposeMessageQueueSync();
		mClear(cApplicationData.class, "moApplicationData", null);
		mClear(cApplicationData.class, "mstrDeviceId", null);
		mClear(cApplicationData.class, "mblnHasLogged", true);
		mClear(cDatabaseManager.getInstance(), "moDatabase", null);
		mClear(cDatabaseManager.getInstance(), "moDatabaseHelper", null);
		mClear(cDatabaseManager.getInstance(), "mblnTransaction", false);
		mClear(cServerTime.class, "mblnLoaded", false);
		mClear(cServerTime.class, "mdtmLastRefreshedServerTime", null);
		mClear(cServerTime.class, "mlngServerTimeDiff", 0L);
		mClear(cFullDatabaseSync.class, "mlstEventListeners", new java.util.ArrayList<>());
		mClear(cFullDatabaseSync.class, "mblnSyncIsRunning", false);
		mClear(cSyncAdapter.class, "mdtmLastSyncDate", null);
		mClear(cSyncAdapter.class, "mblnSyncIsRunning", false);
		mClear(cSyncAdapterService.class, "moSyncAdapter", null);
		cPdaSystemInfoItem.Reset();
		cSystemSettingsItem.Reset();
		cEigoLogger.FilesRootDir = null;
	}

	/** A new install whose settings point at the web service stand-in, with no sync timer. */
	public static Application withService() {
		Application oApp = newInstall();
		oApp.getSharedPreferences(kPREFS, Context.MODE_PRIVATE).edit()
				.putString("web-url", newService().getUrl())
				.putInt("database-sync-interval", 0)
				.commit();
		return oApp;
	}

	/** The stand-in that withService started, as it holds what devices sent it. */
	public static cWebServiceStandIn service() {
		return moService;
	}

	/** A new stand-in with the data file shipped in stubs/, in place of the last one. */
	public static cWebServiceStandIn newService() {
		if (moService != null) moService.stop();
		try {
			moService = cWebServiceStandIn.start(0, new File(cWebServiceStandIn.kDEFAULT_DATA_FILE));
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		return moService;
	}

	/** Runs the main looper until the condition holds, letting other threads post to it. */
	public static void idleUntil(java.util.function.BooleanSupplier oCondition) {
		long lngEnd = System.currentTimeMillis() + 20000;
		while (!oCondition.getAsBoolean()) {
			if (System.currentTimeMillis() > lngEnd) throw new AssertionError("timed out");
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				throw new IllegalStateException(ex);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the screen's background task: its activity indicator is hidden when the result is in. */
	public static void waitForBackgroundTask(Activity oActivity) {
		View oIndicator = oActivity.findViewById(R.id.activity_indicator);
		idleUntil(() -> oIndicator.getVisibility() == View.GONE);
	}

	private static void mClear(Object oOwner, String strField, Object oValue) {
		try {
			Class<?> oClass = oOwner instanceof Class ? (Class<?>) oOwner : oOwner.getClass();
			Field oField = oClass.getDeclaredField(strField);
			oField.setAccessible(true);
			oField.set(oOwner instanceof Class ? null : oOwner, oValue);
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
