// Stand-in for the TSL command that stores the command a single press runs as its USER action.
package com.uk.tsl.rfid.asciiprotocol.commands;

public class SwitchSinglePressUserActionCommand extends AsciiCommand {
    private TransponderCommand actionCommand;

    public static SwitchSinglePressUserActionCommand synchronousCommand() {
        return synchronous(new SwitchSinglePressUserActionCommand());
    }

    public void setActionCommand(TransponderCommand command) {
        actionCommand = command;
        set("actionCommand", command);
    }

    public TransponderCommand getActionCommand() {
        return actionCommand;
    }
}
