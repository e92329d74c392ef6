/*
 * Ends a running call when Wi-Fi broadcasts arrive. While an OVXView instance exists, it ignores
 * the first three broadcasts this receiver instance sees. After that, on a network state change or
 * a Wi-Fi state change with a call on, it clears the web views, exits the call and reports the
 * termination to the call listener. Any exception is logged rather than thrown.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydalia.ovx.OVXView;
import com.sydalia.stack.OVXLog;

public final class NetworkChangeReceiver extends BroadcastReceiver
{

    /**
     * Broadcasts skipped so far; the count only grows while an OVXView instance exists.
     */
    int firstEventCount=0;
	Context appContext;
	
	@Override
	public final void onReceive(final Context context, final Intent intent) 
	{
		String action=intent.getAction();
		
	
		try {
			appContext=context;
			// Without an OVXView instance nothing is skipped or ended; only the connected extra is
			// read.
			if(OVXView.ovx_instance!=null)
			{	
				
				// ignore the first few broadcasts delivered on registration
				if(firstEventCount < 3){
					OVXLog.d("INDUS", "First time value:"+firstEventCount );
					firstEventCount++;
					return;
				}
				
				if(action.equals("android.net.wifi.STATE_CHANGE")){
					OVXLog.d("INDUS", "n/w  Connection changed");
					if(OVXView.ovx_instance.isCallOn())
					{
						OVXView.ovx_instance.clearWebViews();
						OVXLog.d("INDUS", "call is on ... ending call");
						OVXView.ovx_instance.exitCall();
						
						OVXView.ovx_instance.callListener.callTerminated("Call Session Terminated Due To Bad Network Conditions");
					}	
				}
				
				else if(!action.equals("android.net.wifi.supplicant.CONNECTION_CHANGE") && action.equals("android.net.wifi.WIFI_STATE_CHANGED")){					
					
					// Reached only when the action is WIFI_STATE_CHANGED, since the first test is
					// then always true.
					OVXLog.d("INDUS", "wifi Connection lost");
					if(OVXView.ovx_instance.isCallOn())
					{						
						OVXView.ovx_instance.clearWebViews();
						OVXLog.d("INDUS", "call is on ... ending call");
						OVXView.ovx_instance.exitCall();
						OVXView.ovx_instance.callListener.callTerminated("Call Session Terminated Due To Bad Network Conditions");
						
					}
				}
				
			}
			
			boolean connected = intent.getBooleanExtra("connected", false);			
			
			if (connected) {
				OVXLog.d("INDUS", "New connection obtained");					
			}
		}catch (Exception e) {
				OVXLog.e("INDUS", "wifi error:"+e);
		}
	}
}
