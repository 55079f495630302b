// Stand-in for Zebra's EMDK ProfileManager: the handheld applies the named profile of the app's
// EMDK configuration; here every request is answered SUCCESS.
package com.symbol.emdk;

public class ProfileManager {

    public enum PROFILE_FLAG { SET }

    ProfileManager() {
    }

    public EMDKResults processProfile(String profileName, PROFILE_FLAG flag, String[] extraData) {
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }
}
