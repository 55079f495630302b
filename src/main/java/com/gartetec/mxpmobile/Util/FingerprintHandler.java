/*
 * Receives the results of a fingerprint scan for a FingerprintActivity and shows them in that
 * activity's errorText view. startAuth starts the scan only when the fingerprint permission is
 * granted and otherwise returns with no callback at all. Errors and help messages are only
 * displayed; each failed match uses one of four tries, and when none remain the activity is
 * finished with a failure. A success is shown in the primary dark color and reported to the
 * activity one second later. The context passed in must be that activity, since it is cast to it.
 */
package com.gartetec.mxpmobile.Util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gartetec.mxpmobile.Activity.FingerprintActivity;
import com.gartetec.mxpmobile.R;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback 
{

    private Context context;
    /**
     * Counts down on failed matches only; errors and help messages do not use a try.
     */
    private int triesLeft;
    
    public FingerprintHandler(Context mContext) 
    {
        context = mContext;
        triesLeft = 4;
    }
    
    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) 
    {
        CancellationSignal cancellationSignal = new CancellationSignal();

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) 
        {
            return;
        }
        // With a null handler the callbacks below arrive on the main thread.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) 
    {
        String msg = "Fingerprint Authentication error\n" + errString;
        update(msg, false);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) 
    {
        String msg = "Fingerprint Authentication help\n" + helpString;
        update(msg, false);
    }

    @Override
    public void onAuthenticationFailed() 
    {
        // Example: the first failure shows 3 tries left, and the fourth reaches zero and ends the
        // authentication.
        triesLeft--;
        if (triesLeft == 0) 
        {
            // No more tries
            FingerprintActivity activity = (FingerprintActivity)context;
            activity.finishAuthentication(false, "Authentication Unsuccessful");
        }
        else 
        {
            String msg = String.format("Fingerprint Authentication Failed.\n(%d tries left)", triesLeft);
            update(msg, false);
        }
    }
    
    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) 
    {
        update("Authentication successful", true);
        // Wait 1 sec before returning
        new Handler().postDelayed(new Runnable() 
        {
            

            @Override
            public void run()
            {
                FingerprintActivity activity = (FingerprintActivity)context;
                activity.finishAuthentication(true, "Authentication Successful");
            }
        }, 1000);
    }

    /**
     * Only success changes the text color, so later messages keep whatever color the view already
     * has.
     */
    private void update(String message, Boolean success) 
    {
        TextView tv = ((Activity)context).findViewById(R.id.errorText);
        tv.setText(message);
        if (success) 
        {
            tv.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        }
    }

}
