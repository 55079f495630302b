/*
 * Requests the EMDK manager for an activity; the manager arrives later through onOpened, which
 * applies a named profile via its profile manager. The stored manager is set in onOpened and
 * cleared in onClosed, so release only has an effect between those two callbacks.
 */
package com.gartetec.mxpmobile.Zebra;

import android.app.Activity;

import com.gartetec.mxpmobile.Util.Logger;
import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.ProfileManager;

public class ZebraEMDK implements EMDKManager.EMDKListener {

    public static final String LOG_TAG = "ZebraEMDK";

    private EMDKManager mEmdkManager = null;

    public ZebraEMDK(Activity activity) {
        try {
            // The manager is not returned here but delivered to onOpened; a failure at this point
            // is logged as a non-Zebra device.
            EMDKManager.getEMDKManager(activity, this);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "Device is not a Zebra Handheld Scanner. " + e.getMessage());
        }
    }

    @Override
    public void onClosed() {
        if (mEmdkManager != null) {
            mEmdkManager = null;
        }
    }

    @Override
    public void onOpened(EMDKManager emdkManager) {
        mEmdkManager = emdkManager;
        ProfileManager profileManager = (ProfileManager) mEmdkManager.getInstance(EMDKManager.FEATURE_TYPE.PROFILE);

        if (profileManager != null) {
            try {
                String[] profileErrors = new String[1];
                EMDKResults results = profileManager.processProfile("MXP Mobile 2", ProfileManager.PROFILE_FLAG.SET, profileErrors);
                // Only an explicit FAILURE status is logged; any other status passes silently.
                if (results.statusCode == EMDKResults.STATUS_CODE.FAILURE) {
                    Logger.e(LOG_TAG, "Failed to set profile.");
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void release() {
        // Does nothing if the manager never opened or was already closed.
        if (mEmdkManager != null) {
            mEmdkManager.release();
        }
    }
}
