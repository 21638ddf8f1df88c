/*
 * Hosts cAccountAuthenticator as a bound service. onCreate builds the authenticator with the
 * service as its context, and onBind returns the authenticator's binder so the system's account
 * calls reach it. Verbose log lines are written only when that level is enabled for the tag.
 */
package uk.co.ixnenex.innovise.portertrac.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class cAccountAuthenticatorService extends Service {
    //*************************************************
    // Constants
    //*************************************************
    // Log statement tag
    private static final String TAG = "AccAuthService";

    //*************************************************
    // member attributes
    //*************************************************

    private cAccountAuthenticator moAuthenticator;


    //*************************************************
    // Overridden service methods
    //*************************************************

    @Override
    public void onCreate() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Authentication Service started.");
        }
        moAuthenticator = new cAccountAuthenticator(this);
    }


    @Override
    public void onDestroy() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Authentication Service stopped.");
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "getBinder() ... returning cAccountAuthenticator binder");
        }
        // onCreate runs before onBind, so moAuthenticator is already set when its binder is
        // returned here.
        return moAuthenticator.getIBinder();
    }
}
