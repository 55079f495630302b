package com.epson.lwprint.sdk.core.command;

/**
 * Operating states a printer reports in its status. The printer's codes for them are hidden data
 * that is not in the project: each state carries -1, which matches no code read from a printer.
 */
public enum PrintCoreStatus
{
    PrintCoreStatusFeeding(-1),
    PrintCoreStatusPrinting(-1);

    PrintCoreStatus(int value){
        intValue = value;
    }

    /**
     * Returns -1 for every state, so no state ever matches a code read from a printer.
     */
    public int getIntValue(){
        return intValue;
    }

    private int intValue;
}
