package com.sydalia.ovx;

public interface OVXCallListener {
	public void callStarted();
	public void callFailed();
	public void callEnded();
	public void callTerminated(String cause);
	public void ovxReceivedData(String data);
	public void recordedCallStart();	
	public void recordedCallStop(String url);
	public void onNotificationEvent(String title, String message);
	public void opxConnectionReady();
	public void opxConnectionFailed(String cause);
	public void opxConnectionClosed(int code, String cause);
	public void opxAuthenticationFailed(String cause);
	public void opxDidReceiveMessage(String message);
}
