/*
 * Abstract timer task that carries the numeric id of the request it times out.
 */
package com.gartetec.mxpmobile.P2P;

import java.util.TimerTask;

public abstract class ClientTimerTask extends TimerTask {
    private int ID;

    ClientTimerTask(int id){
        ID = id;
    }

    public int getID(){
        return ID;
    }
}
