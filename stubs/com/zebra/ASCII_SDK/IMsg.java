// Stand-in for the Zebra RFID ASCII_SDK message type (anything the reader sends). The reader sends
// one message a line, in the form the stand-in's commands go out (Command.toString()): the kind, then
// its fields, e.g. "Response_TagData{EPCId=E2003412, RSSI=-52, memoryBankData=1234ABCD}" (bank data
// only for a read), "Notification_BatteryEvent{Level=80, Charging=false, Cause=Charger is Connected}",
// "Notification{notificationType=STOPOPERATION}". Values hold no ", " and do not end in "}".
package com.zebra.ASCII_SDK;

import java.util.HashMap;
import java.util.Map;

public interface IMsg {
    /** The message a line from the reader holds, or null for a line of another kind. */
    static IMsg parse(String line) {
        int open = line.indexOf('{');
        if (open < 0 || !line.endsWith("}")) {
            return null;
        }
        Map<String, String> fields = new HashMap<>();
        for (String field : line.substring(open + 1, line.length() - 1).split(", ")) {
            int equals = field.indexOf('=');
            if (equals > 0) {
                fields.put(field.substring(0, equals), field.substring(equals + 1));
            }
        }
        switch (line.substring(0, open)) {
            case "Response_TagData":
                Response_TagData tag = new Response_TagData();
                tag.EPCId = fields.get("EPCId");
                tag.RSSI = Short.parseShort(fields.get("RSSI"));
                if (fields.containsKey("memoryBankData")) {
                    Response_TagData.TagAccessOperation read = new Response_TagData.TagAccessOperation();
                    read.memoryBankData = fields.get("memoryBankData");
                    tag.tagAcessOprations = new Response_TagData.TagAccessOperation[]{read};
                }
                return tag;
            case "Notification_BatteryEvent":
                Notification_BatteryEvent battery = new Notification_BatteryEvent();
                battery.Level = Integer.parseInt(fields.get("Level"));
                battery.Charging = Boolean.parseBoolean(fields.get("Charging"));
                battery.Cause = fields.get("Cause");
                return battery;
            case "Notification":
                return new Notification(NOTIFICATION_TYPE.valueOf(fields.get("notificationType")));
            default:
                return null;
        }
    }
}
