/*
 * Runnable that makes sure the engine singleton is started, then sets the view's start-call flag
 * and calls startAVCall with the given URI.
 */
package com.sydalia.ovx;

import com.sydalia.stack.OVXLog;

final class EngineStartTask implements Runnable {
    
    private final OVXView view;
    private final String uri;
    
    EngineStartTask(OVXView view, String uri) {
        this.view = view;
        this.uri = uri;
        
    }

    public final void run() {
        
        Engine engine = (Engine) Engine.getInstance();
        OVXLog.d("INDUS","after calling getInstance()");
        // The engine is started only when it is not already running, so repeated runs do not start
        // it twice.
        if(!engine.isStarted()) {
            OVXLog.d("INDUS","Starting Engine");
            engine.start();
        } else {
            OVXLog.d("INDUS","Engine already started");
        }
        // The flag is set before startAVCall, so it is already true while that call runs.
        view.startCallFlag = true;
        view.startAVCall(uri);
    }

}
