// Part of the Zebra RFID ASCII_SDK stand-in: the settings a command or parameter block carries,
// kept by name so a run can read what the app set (toString shows them).
package com.zebra.ASCII_SDK;

import java.util.LinkedHashMap;
import java.util.Map;

abstract class Params {
    final Map<String, Object> values = new LinkedHashMap<>();

    void set(String name, Object value) {
        values.put(name, value);
    }

    /** A setting the app made, or null. */
    public Object get(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
