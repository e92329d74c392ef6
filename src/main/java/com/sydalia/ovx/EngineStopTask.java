/*
 * Runnable that asks the engine singleton to stop and logs the result; a failed stop is only
 * logged, not retried.
 */
package com.sydalia.ovx;

import com.sydalia.stack.OVXLog;

final class EngineStopTask implements Runnable {
    
    private final OVXView view;
    
    EngineStopTask(OVXView view) {
        this.view = view;
    }

    public final void run() {
        if(!Engine.getInstance().stop()) {
            OVXLog.e("INDUS","Failed to stop engine");
            return;
        }
        OVXLog.d("INDUS","Engine stopped");
    }
}
