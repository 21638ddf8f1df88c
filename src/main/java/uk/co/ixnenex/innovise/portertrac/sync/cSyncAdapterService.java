package uk.co.ixnenex.innovise.portertrac.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Define a Service that returns an IBinder for the sync adapter class, allowing the sync adapter framework to call onPerformSync().
 *
 */
public class cSyncAdapterService extends Service implements OnAccountsUpdateListener {
	private static final String TAG = "SyncService";
	/// Storage for an instance of the sync adapter
	private static cSyncAdapter moSyncAdapter = null;
	/// Object to use as a thread-safe lock
	private static final Object moSyncAdapterLock = new Object();

	/*
	 * Reset the sync adapter instance; it is created in onCreate.
	 */
	public cSyncAdapterService() {
		super();
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Constructor");
        }
		// The adapter reference is static, so clearing it here makes each new service instance
		// create a fresh adapter in onCreate.
		moSyncAdapter = null;
	}

	/*
	 * Create the sync adapter and listen for account changes.
	 */
	@Override
	public void onCreate() {
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
			Log.v(TAG, "onCreate");
		}
		/*
		 * Create the sync adapter as a singleton.
		 */
		synchronized (moSyncAdapterLock) {
			// Created under the lock, so concurrent onCreate calls cannot build two adapters.
			if (moSyncAdapter == null) {
				moSyncAdapter = new cSyncAdapter(getApplicationContext(), true);
			}
		}
		
		// This allows the application to act if someone has removed the account from the Settings > Account manager.
	    AccountManager oAccMan = AccountManager.get(getApplicationContext());
	    // A null handler delivers callbacks on the main thread. Passing false means the listener
	    // is not called at registration.
	    oAccMan.addOnAccountsUpdatedListener(this, null, false);
	}
	/**
	 * Return an object that allows the system to invoke the sync adapter.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// The framework calls onCreate before onBind, so moSyncAdapter is already set here.
		if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onBind");
        }
	    /*
	     * Get the object that allows external processes to call onPerformSync(). The object is created in the base class code when the SyncAdapter constructor is called.
	     */
	    return moSyncAdapter.getSyncAdapterBinder();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// For cleanliness remove the update listener
		AccountManager oAccMan = AccountManager.get(getApplicationContext());
		// Unregistered so the account manager no longer holds this destroyed service as a
		// listener.
		oAccMan.removeOnAccountsUpdatedListener(this);
	}
	@Override
	public void onAccountsUpdated(Account[] accounts) {
		// Nothing is done when the accounts change.
	}
}
