/*
 * Plain data holder for a named script, its version bypass conditions and its ResultScript
 * entries.
 */
package com.zallatia.device;

public class MetadataScript {

    public String BypassWhenVersionGreaterOrEqualTo;
    public String BypassWhenVersionLessOrEqualTo;
    public String BypassWhenVersionStringMatch;
    public String Name;
    public String fname;
    public ResultScript[] ResultScripts;
	
}
