/*
 * Ties each printer model constant to a fixed integer code, and looks constants up again from that
 * code.
 */
package com.epson.lwprint.sdk.core.command;

public enum PrintCoreModelNumber
{
    PrintCoreModelNumberLW1000P(1000),
    PrintCoreModelNumberLW600P(1001),
    PrintCoreModelNumberOK1000P(1100),
    PrintCoreModelNumberOK600P(1101),
    PrintCoreModelNumberLWPX800(1200),
    PrintCoreModelNumberLWPX400(1201),
    PrintCoreModelNumberLWC410(1300),
    PrintCoreModelNumberLWZ710(1400);

    PrintCoreModelNumber(int value){
        intValue = value;
    }

    public int getIntValue(){
        return intValue;
    }

    /**
     * Overloads the generated valueOf(String). It scans every constant and returns null for a code
     * that none of them carries.
     */
    public static PrintCoreModelNumber valueOf(int value){
        PrintCoreModelNumber[] values = PrintCoreModelNumber.values();
        for(PrintCoreModelNumber v : values){
            if(v.getIntValue() == value){
                return v;
            }
        }
        return null;
    }

    private int intValue;
}
