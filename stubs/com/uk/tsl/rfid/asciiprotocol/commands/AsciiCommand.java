// Part of the TSL asciiprotocol stand-in: base of the commands. Keeps the settings the app made
// (get(name), toString) and the reader's answer (isSuccessful).
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.AsciiResponder;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AsciiCommand implements AsciiResponder {
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private boolean synchronous;
    private boolean successful;
    private boolean captureNonLibraryResponses;

    static <T extends AsciiCommand> T synchronous(T command) {
        ((AsciiCommand) command).synchronous = true;
        return command;
    }

    void set(String name, Object value) {
        settings.put(name, value);
    }

    /** A setting the app made, or null. */
    public Object get(String name) {
        return settings.get(name);
    }

    public boolean isSynchronous() {
        return synchronous;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /** Set by the commander from the reader's answer. */
    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setCaptureNonLibraryResponses(boolean capture) {
        captureNonLibraryResponses = capture;
    }

    public boolean getCaptureNonLibraryResponses() {
        return captureNonLibraryResponses;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + settings;
    }
}
