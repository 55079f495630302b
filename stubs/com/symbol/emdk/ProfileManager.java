// Stand-in for Zebra's EMDK ProfileManager: the handheld applies the named profile of the app's
// EMDK configuration, assets/EMDKConfig.xml; here a profile that the file holds is applied (kept in
// applied, for a run to read) and answered SUCCESS, any other name FAILURE.
package com.symbol.emdk;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class ProfileManager {

    public enum PROFILE_FLAG { SET }

    /** The names of the profiles applied so far, in order. */
    public static final List<String> applied = Collections.synchronizedList(new ArrayList<>());

    private final Context context;

    ProfileManager(Context context) {
        this.context = context;
    }

    /**
     * flag and extraData are ignored in this stub; EMDK applies extraData as changes to the named
     * profile's settings.
     */
    public EMDKResults processProfile(String profileName, PROFILE_FLAG flag, String[] extraData) {
        try (InputStream config = context.getAssets().open("EMDKConfig.xml")) {
            NodeList parms = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config).getElementsByTagName("parm");
            for (int i = 0; i < parms.getLength(); i++) {
                Element parm = (Element) parms.item(i);
                if (parm.getAttribute("name").equals("ProfileName") && parm.getAttribute("value").equals(profileName)) {
                    applied.add(profileName);
                    return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS);
                }
            }
        } catch (Exception e) {
            // no configuration, or one that doesn't parse: no profile to apply
        }
        return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE);
    }
}
