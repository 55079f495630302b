package com.epson.lwprint.sdk;

import android.content.Context;

import java.util.Map;

/**
 * allows Apps to use a printer with their own {@link LWPrintDraw} implementation.
 */
public class LWPrintForApp extends LWPrint {
	

    /**
     * Constructor.
     * @param context the Context for this class to use
     */
    public LWPrintForApp(Context context) {
    	// The private constructor runs first through super, so the print controller exists and is
    	// linked to this instance before the context is stored.
    	super(context);

    }

    
    
    /**
     * perform print.
     * 
     * @param appController the instance for {@link LWPrintDraw}.
     * @param jobParameters information for print job.
     */
     public void doPrint(LWPrintDraw appController, Map<String,Object> jobParameters) {
		//  setup the callback delegate for returning result to caller
    	_printController.setDrawCallback(appController);
        // Unlike the parent's doPrint, there is no busy check, no null check on jobParameters and
        // no tape-width handling; the app's LWPrintDraw receives the job as given.
        _printController.setDelegate(listener);
        
        // starts printing
        _printController.doPrint(jobParameters);
 	}
    


 }
