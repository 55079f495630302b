// Stand-in for Zebra's EMDK ProfileManager: the handheld applies the named profile of the app's
// EMDK configuration; here every request is applied (kept in applied, for a run to read) and answered SUCCESS.
package com.symbol.emdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileManager {

    public enum PROFILE_FLAG { SET }

    /** The names of the profiles applied so far, in order. */
    public static final List<String> applied = Collections.synchronizedList(new ArrayList<>());

    ProfileManager() {
    }

    public EMDKResults processProfile(String profileName, PROFILE_FLAG flag, String[] extraData) {
        applied.add(profileName);
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
    }
}
