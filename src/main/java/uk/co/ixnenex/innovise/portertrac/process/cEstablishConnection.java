package uk.co.ixnenex.innovise.portertrac.process;

import android.content.Context;
import android.text.TextUtils;

import uk.co.ixnenex.innovise.portertrac.webclient.cServerTime;
import uk.co.ixnenex.innovise.portertrac.webclient.cSetPDAVersionWithLocation;

/**
 * @brief This class checks that server is accessible, and establishes the location of the PDA as well.
 */
public class cEstablishConnection {
    public String Error;

    public cEstablishConnection() {
    }

    /**
     * True only if the server time refresh and then the version and location send both succeed; on
     * false, Error holds the failing step's message.
     */
    public boolean EstablishConnection(Context oContext) throws Exception {
        cServerTime oServerTime = new cServerTime();
        if (oServerTime.Refresh(oContext)) {
            // The server is reachable, so send the PDA version and location
            cSetPDAVersionWithLocation oCallSetServer = new cSetPDAVersionWithLocation();
            if (oCallSetServer.Send(oContext)) {
                return true;
            } else {
                Error = oCallSetServer.Error();
            }
        } else {
            Error = oServerTime.Error();
        }

        // A failing step may give no message; this keeps Error non-empty on every false return.
        if (TextUtils.isEmpty(Error)) {
            Error = "Failed to Establish Connection";
        }

        return false;
    }
}
