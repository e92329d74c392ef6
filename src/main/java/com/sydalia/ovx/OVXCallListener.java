package com.sydalia.ovx;

/*****************************************************
* <p><b>OVXCallListener </b> is a public Interface 
*  which provide various callbacks. User application need to provide 
*   the implementation of this Inferface. <code></code>  object 
*  of Class that implemented <code>OVXCallListener</code> should be 
*  passed to the <code>OVXView.init</code> method
*
*****************************************************/
public interface OVXCallListener {
    /**
     * This callback can be used to notify the user about the start of the call.
     * This is invoked when the call starts successfully.
     */
	public void callStarted();
    /**
     * This callback can be used to notify the user about the failure of the call. 
     * This callback is invoked in user is busy with another call and trying to call someone.
     */
	public void callFailed();
    /**
     * This callback can be used to notify the user about the end of the call.
     * This is invoked when call ends successfully.
     */
	public void callEnded();
    /**This callback can be used to notify the user about the termination of the call.
     */
    public void callTerminated(String reason);
    /**
     * This callback can be used to send data to caller from receiver
     */
	public void ovxReceivedData(String data);
	public void recordedCallStart();	
	public void recordedCallStop(String url);
    /**
     * This callback can be used to notify the user about a notification event.
     * @param method *  method type
     * @param message * json message
     */
    public void onNotificationEvent(String method, String message);
	public void opxConnectionReady();
	public void opxConnectionFailed(String cause);
	public void opxConnectionClosed(int code, String cause);
	public void opxAuthenticationFailed(String cause);
	public void opxDidReceiveMessage(String message);
}
