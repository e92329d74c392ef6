/*
 * Timer task that waits up to sixty seconds for the view's pending call request to finish. If the
 * wait times out, is interrupted, or the request threw, it marks the call as timed out, exits the
 * call, resets the view state and logs the exception.
 */
package com.sydalia.ovx;

import com.sydalia.stack.OVXLog;

import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class CallRequestTimeoutTask extends TimerTask {
    
    private final OVXView view;
    
    CallRequestTimeoutTask(OVXView view) {
        this.view = view;
    }

    public final void run() {
        
        try {
            // This blocks the timer's single thread, so other tasks scheduled on the same Timer
            // wait until it returns.
            view.callRequestTask.get(60L, TimeUnit.SECONDS);
        } 
        catch (InterruptedException ie) {
            view.isCallRequestTimedOut = true;
            view.exitCall();
            view.resetState();
            OVXLog.e("INDUS","Exception:" + ie.getMessage());
        }
        catch (ExecutionException ee) {
            view.isCallRequestTimedOut = true;
            view.exitCall();
            view.resetState();
            OVXLog.e("INDUS","Exception:" + ee.getMessage());
        }
        catch (TimeoutException te) {
            view.isCallRequestTimedOut = true;
            view.exitCall();
            view.resetState();
            OVXLog.e("INDUS","Exception:" + te.getMessage());
        }
    }
}
