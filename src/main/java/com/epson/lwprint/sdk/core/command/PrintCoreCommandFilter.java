package com.epson.lwprint.sdk.core.command;

/**
 * Converts codes of the printer's status into SDK values. The printer's tape-width code table is
 * hidden data that is not in the project, so no code converts: every code reads as Unknown.
 */
public class PrintCoreCommandFilter
{
    public enum TapeWidth
    {
        /** Tape width not known; LWPrint.getTapeWidthFromStatus accepts -1 */
        Unknown(-1);

        TapeWidth(int value){
            intValue = value;
        }

        public int getIntValue(){
            return intValue;
        }

        private int intValue;
    }

    /**
     * Every code, whether or not the printer uses it, gives Unknown. Callers therefore get -1 from
     * getIntValue.
     */
    public TapeWidth getTapeWidthFromLWStatusTWCode(int twCode)
    {
        return TapeWidth.Unknown;
    }
}
