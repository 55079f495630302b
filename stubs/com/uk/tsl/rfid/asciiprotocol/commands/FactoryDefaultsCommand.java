// Stand-in for the TSL FactoryDefaultsCommand.
package com.uk.tsl.rfid.asciiprotocol.commands;

public class FactoryDefaultsCommand extends AsciiCommand {
    public static FactoryDefaultsCommand synchronousCommand() {
        return synchronous(new FactoryDefaultsCommand());
    }
}
