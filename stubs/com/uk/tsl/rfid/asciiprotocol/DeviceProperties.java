// Stand-in for the TSL reader properties; the reader fills them in when the link opens.
package com.uk.tsl.rfid.asciiprotocol;

public class DeviceProperties {
    private int minimumCarrierPower;
    private int maximumCarrierPower;

    public int getMinimumCarrierPower() {
        return minimumCarrierPower;
    }

    public int getMaximumCarrierPower() {
        return maximumCarrierPower;
    }

    public void setCarrierPowerRange(int minimum, int maximum) {
        minimumCarrierPower = minimum;
        maximumCarrierPower = maximum;
    }
}
