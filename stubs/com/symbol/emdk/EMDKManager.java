// Stand-in for Zebra's EMDK manager, the handheld's EMDK service: opening always succeeds and the
// listener gets onOpened on the main thread, as the service's bind would deliver it.
package com.symbol.emdk;

import android.content.Context;
import android.os.Handler;

public class EMDKManager {

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    public enum FEATURE_TYPE { PROFILE }

    private ProfileManager profileManager;

    private EMDKManager(Context context) {
        profileManager = new ProfileManager(context);
    }

    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        EMDKManager manager = new EMDKManager(context);
        new Handler(context.getMainLooper()).post(() -> listener.onOpened(manager));
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }

    /** The feature's manager, or null once released. */
    public Object getInstance(FEATURE_TYPE type) {
        return type == FEATURE_TYPE.PROFILE ? profileManager : null;
    }

    public void release() {
        profileManager = null;
    }
}
