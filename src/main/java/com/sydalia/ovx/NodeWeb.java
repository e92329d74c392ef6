/*
 * A WebView whose clients catch navigations to the service host, or URLs starting with "message",
 * and turn their query strings into SDK messages. The catch happens only while a call is on,
 * except that "message" URLs are also caught in shouldOverrideUrlLoading when no call is on. The
 * client is chosen by API level: below Honeycomb the intercept also runs in onPageStarted and
 * stops the load. handleNodeMessage reads the type and data parameters. Control messages update
 * the token, session id and view unless a voice profile is set. Chat messages go to the call
 * listener only when chat is enabled. Other types go to the listener as raw data.
 */
package com.sydalia.ovx;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sydalia.stack.OVXLog;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;

public class NodeWeb extends WebView {
	
	/**
	 * Holds the most recent NodeWeb built with the one-argument constructor; the attribute
	 * constructors leave it unchanged.
	 */
	public static WebView data_connect_webview;
	
	public NodeWeb(Context context) 
	    { 
	            // The WebView gets the application context, while the passed context is cast to
	            // Activity for the client, so a non-Activity context throws ClassCastException.
	            super(context.getApplicationContext()); 
	            data_connect_webview = this;
	            
	            // Only the client below Honeycomb also intercepts in onPageStarted; both
	            // constructors here install the alert-logging chrome client.
	            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
		            setWebViewClient(new ActivityWebViewClient((Activity) context)); 
		            setWebChromeClient(new AlertChromeClient());
	           	}
	            else {
		            setWebViewClient(new CallWebViewClient((Activity) context)); 
		            setWebChromeClient(new AlertChromeClient());
	            }
	    } 

	    public NodeWeb(Context context, AttributeSet attr) 
	    { 
	            // The attribute constructors install no chrome client, so alerts are not routed
	            // through AlertChromeClient.
	            super(context.getApplicationContext(), attr); 
	            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
	            	setWebViewClient(new ActivityWebViewClient((Activity) context));
	            }
	            else{
	            	 setWebViewClient(new CallWebViewClient((Activity) context)); 
	            }
	    } 
	    
	    public NodeWeb(Context context, AttributeSet attr, int defStyle) 
	    { 
	        super(context.getApplicationContext(), attr, defStyle);
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            	setWebViewClient(new ActivityWebViewClient((Activity) context));
            }
            else{
            	 setWebViewClient(new CallWebViewClient((Activity) context)); 
            }
	    } 
	    
	    static final class AlertChromeClient extends WebChromeClient {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				OVXLog.d("LogTag", message);
				// Confirming at once and returning true shows no dialog and lets the script carry
				// on past alert().
				result.confirm();
				return true;
			}
		}
	    
	    static final class ActivityWebViewClient extends WebViewClient 
	    { 
	    	/**
	    	 * Held weakly, so the client does not keep the activity alive.
	    	 */
	    	protected WeakReference<Activity> activityRef; 
	    	
	        public ActivityWebViewClient(Activity activity) { 
	            
	        	OVXLog.d("SDK_LOG","api level:"+android.os.Build.VERSION.SDK_INT);
	        	activityRef = new WeakReference<Activity>(activity); 
	        }
	       
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	try
	        	{
	        		Uri parse_uri = Uri.parse(url);
		        	
		        	OVXLog.d("SDK_LOG", "data_connect_webview-shouldOverrideUrlLoading: "+url);
		         
		        	// A "message" prefix is caught regardless of call state, while the host match
		        	// also needs a call. A URL with no host and no such prefix throws
		        	// NullPointerException at getHost().equals, which is caught and returns false.
		        	if (url.startsWith("message") || (parse_uri.getHost().equals("service.example") && OVXView.ovx_instance.isCallOn() )   ) {
		        		OVXLog.d("SDK_LOG", "URL Host:"+parse_uri.getEncodedQuery());
		        		
		        		// The encoded query, for example "type=chat&data=hi", is passed on and
		        		// parsed by handleNodeMessage.
		        		handleNodeMessage(parse_uri.getEncodedQuery());
		                return true;
		        	}
		        	else 
		        	{
		        		// Returning false lets the WebView load the URL itself.
		        		return false; 
		        	}
	        	}
	        	catch(Exception  e)
	        	{
	        		OVXLog.e("SDK_LOG", "node web error:"+e);
	        		return false;
	        	}
	        }
	        
	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
	        	if(url !=null){
	        		OVXLog.d("SDK_LOG", "data_connect_webview-onpage finished :"+url);
	        	}
	        }
	        
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon){
	        	try
	        	{
	        		Uri parse_uri = Uri.parse(url);
		        	OVXLog.d("SDK_LOG", "data_connect_webview-onPageStarted:"+url);
		        	
		        	// Returns early when the URL has no host, even if it starts with "message",
		        	// and when it matches neither the prefix nor the service host.
		        	if(parse_uri.getHost() == null || 
		        			(!url.startsWith("message") && 
		        				(!parse_uri.getHost().equals("service.example")  ))) return;
		        	if(OVXView.ovx_instance.isCallOn()){
		        		handleNodeMessage(parse_uri.getEncodedQuery());
		        		// The load is stopped only after the message is handled, and only while a
		        		// call is on; otherwise the page keeps loading.
		        		view.stopLoading();
		        	}
		        	
		        }
	        	catch(Exception  e)
	        	{
	        		OVXLog.e("SDK_LOG", "node web error:"+e);
	        	}
	        }
	        
	        @Override
	        public void onReceivedError(WebView view, int errorCode,
	                    String description, String failingUrl) {
	                 super.onReceivedError(view, errorCode, description, failingUrl);
	                 OVXLog.e("SDK_LOG", "onReceivedError url: " + failingUrl);
	        }
	    } 
	    static final class CallWebViewClient extends WebViewClient 
	    { 
	    	protected WeakReference<Activity> activityRef; 
	    	
	    	public CallWebViewClient(Activity activity) { 
	        	activityRef = new WeakReference<Activity>(activity); 
	        }
	       
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	try
	        	{
	        		Uri parse_uri = Uri.parse(url);
		        	
		        	OVXLog.d("SDK_LOG", "data_connect_webview-shouldOverrideUrlLoading:"+url);
		           	
		        	// This client only matches the service host during a call; it has no "message"
		        	// prefix handling and no onPageStarted intercept.
		        	if (parse_uri.getHost().equals("service.example") && OVXView.ovx_instance.isCallOn()) {
		        		handleNodeMessage(parse_uri.getEncodedQuery());
		                return true;
		        	}
		        	else 
		        	{
		        		return false; 
		        	}
	        	}
	        	catch(Exception  e)
	        	{
	        		OVXLog.e("SDK_LOG", "node web error:"+e);
	        		return false;
	        	}
	        }
	        
	        @Override
	        public void onPageFinished(WebView view, String url)
	        {
	        	if(url !=null){
		        	OVXLog.d("SDK_LOG", "data_connect_webview-onpage finished :"+url);
	        	}
	        }
	    } 
	
    public static class MyWebChromeClient extends WebChromeClient {      

        /**
         * The protected constructor limits creation to this package and to subclasses.
         */
        protected MyWebChromeClient() {
        }

        @Override     
        public boolean onJsAlert(WebView view, String url, String message,    	 
                    final JsResult result)     
        {     
        	OVXLog.d("LogTag", message);
            result.confirm();  
            return true;   

        }         

    } 
    
    public static class MyWebViewClient1 extends WebViewClient {
        protected WeakReference<Activity> activityRef;

        public MyWebViewClient1(Activity activity) {
        	OVXLog.d("INDUS","api level:" + Build.VERSION.SDK_INT);
            this.activityRef = new WeakReference<Activity>(activity);            
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	try {
	    		Uri uri = Uri.parse(url);

	    		OVXLog.d("INDUS","data_connect_webview-shouldOverrideUrlLoading: " + url);
			    // Unlike the clients above, this one matches a different host and hands the
			    // encoded query straight to callListener, bypassing handleNodeMessage.
			    if(url.startsWith("message")
			    		|| (uri.getHost().equals("callhost.example") && OVXView.ovx_instance.isCallOn() == true)) {
		    		OVXLog.d("INDUS", "URL Host:" + uri.getEncodedQuery());
		    		if(OVXView.ovx_instance.callListener != null) {
        				OVXView.ovx_instance.callListener.ovxReceivedData(uri.getEncodedQuery());
        			}
	    		
			    	return true;	    		
			    	
			    }
        	
        	} catch (Exception e) {
        		OVXLog.e("INDUS","node web error:" + e);
        	}
			    
	        // Reached for URLs that do not match and after a caught exception, so the WebView
	        // loads them normally.
	        return false;
        }
        
        @Override
		public void onPageFinished(WebView view, String url) 
		{ 
				if (url != null) {   
					OVXLog.d("INDUS","data_connect_webview-onpage finished :" + url);			
				}     				 
		}
        
        @Override
        public void onPageStarted(WebView view,String url,Bitmap favicon){
        	
        	try {
	    		Uri uri = Uri.parse(url);
	    		OVXLog.d("INDUS","data_connect_webview-onPageStarted:" + url);
	    		
	    		if(uri.getHost() != null && 
	    				 (url.startsWith("message") || uri.getHost().equals("callhost.example"))) {
				    if(OVXView.ovx_instance.isCallOn() == true){
				    	if(OVXView.ovx_instance.callListener != null) {
							// getQuery() passes the decoded query here, while
							// shouldOverrideUrlLoading passes the encoded form.
							OVXView.ovx_instance.callListener.ovxReceivedData(uri.getQuery());
						}
				    	
				    	//Stop page loading
				    	view.stopLoading();
				    	
				    }

		    	}
		    
			    return;

        	} catch (Exception e) {
        		OVXLog.e("INDUS","node web error:" + e);
        	}    
        	
        }

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			OVXLog.e("INDUS","onReceivedError url: " + failingUrl);
		}
        
    } 
    
    public static class MyWebViewClient2 extends WebViewClient {
        protected WeakReference<Activity> activityRef;

        public MyWebViewClient2(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);            
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	try {
	    		Uri uri = Uri.parse(url);
	    		OVXLog.d("INDUS","data_connect_webview-shouldOverrideUrlLoading:" + url);
	    		
			    // A null host throws at equals and ends in the catch, so the method falls through
			    // to return false.
			    if(uri.getHost().equals("callhost.example") && OVXView.ovx_instance.isCallOn() == true) {
	    			if(OVXView.ovx_instance.callListener != null) {
	    				OVXView.ovx_instance.callListener.ovxReceivedData(uri.getEncodedQuery());
	    			}
				    
			    	return true;
			    }
        	} catch (Exception e) {
        		OVXLog.e("INDUS","node web error:" + e);
        	}   
			    
	        return false;
        }
        
        @Override
		public void onPageFinished(WebView view, String url) 
		{ 
				if (url != null) {   
					OVXLog.d("INDUS","data_connect_webview-onpage finished :" + url);			
				}     				 
		}
		
        
    } 

	/**
	 * The wrapped query is parsed so that getQueryParameter decodes each value. For example,
	 * "type=control&data=abc" gives type "control" and data "abc", and all three setters below
	 * receive "abc".
	 */
	static void handleNodeMessage(String data){
		// wrap the query in a URL so its parameters can be read
		Uri message = Uri.parse("http://dummyserver.com?"+data);
		
		String message_type = message.getQueryParameter("type");	
		String message_data = message.getQueryParameter("data");
		OVXLog.d("SDK_LOG", "Received message from ac_server:"+data);
		
		try
		{
			String content_decode = URLDecoder.decode(data);
			
			// If the query has no type parameter, message_type is null. The NullPointerException
			// from equals is not an OVXException, so it propagates to the calling client's catch.
			if(message_type.equals("control")){
				
				if(!OVXView.ovx_instance.voiceProfile){
					OVXView.ovx_instance.setToken(message_data);
					OVXView.ovx_instance.setSessionId(message_data);
					OVXView.ovx_instance.updateViewOnStatusChange(message_data);
				}
			}
			else if(message_type.equals("chat")){
				
				// Chat is forwarded only when chat_cond is exactly "enable"; otherwise it is
				// dropped.
				if((OVXView.ovx_instance.chat_cond != null) && (OVXView.ovx_instance.chat_cond.equals("enable"))){
					
	 				if(OVXView.ovx_instance.callListener!=null){
	 					OVXView.ovx_instance.callListener.ovxReceivedData(data);
	 				}
				}
			}
			else{
				
				if(OVXView.ovx_instance.callListener==null){
				}
				else{	
					// Any other type is forwarded as the raw, still-encoded query string.
					OVXView.ovx_instance.callListener.ovxReceivedData(data);
				}
			}
		} 
		catch(OVXException e)
		{
			// Reached when one of the calls in the try throws OVXException; the steps after that
			// call are skipped.
			e.printStackTrace();
		} 
	}
}
