/*
 * Timer task that pushes the stop-video image bytes as a custom blank packet whenever a session
 * exists, and counts each run.
 */
package com.sydalia.ovx;

import com.sydalia.stack.OVXLog;

import java.util.TimerTask;

final class StopVideoBlankPacketTask extends TimerTask {
    
    private final OVXView view;
    
    StopVideoBlankPacketTask(OVXView view) {
        this.view = view;
    }

    public final void run() {
        OVXLog.d("INDUS","Sending Custom Blank Packet ");
        if (OVXView.avSession != null) {
            
            // The image is loaded only while the cached bytes are null, so later runs reuse the
            // stored bytes and length.
            if(view.stopVideoImageBytes == null) {
                view.loadStopVideoImage();
                OVXLog.d("INDUS","bytes are not null");
            }
            
	        OVXView.avSession.pushCustomBlankPacket(view.stopVideoImageBytes, view.bytelength);
        }
               
        // The count goes up on every run, even when there is no session and nothing is sent.
        view.mCustomCountBlankPacket++;
    }
}
