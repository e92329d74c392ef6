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
	
	public static WebView data_connect_webview;
	
	public NodeWeb(Context context) 
	    { 
	            super(context.getApplicationContext()); 
	            data_connect_webview = this;
	            
	            if(Build.VERSION.SDK_INT <11){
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
	            super(context.getApplicationContext(), attr); 
	            if(Build.VERSION.SDK_INT <11){
	            	setWebViewClient(new ActivityWebViewClient((Activity) context));
	            }
	            else{
	            	 setWebViewClient(new CallWebViewClient((Activity) context)); 
	            }
	    } 
	    
	    public NodeWeb(Context context, AttributeSet attr, int defStyle) 
	    { 
	        super(context.getApplicationContext(), attr, defStyle);
	        if(Build.VERSION.SDK_INT <11){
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
				result.confirm();
				return true;
			}
		}
	    
	    static final class ActivityWebViewClient extends WebViewClient 
	    { 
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
		         
		        	if (url.startsWith("message") || (parse_uri.getHost().equals("service.example") && OVXView.ovx_instance.isCallOn() )   ) {
		        		OVXLog.d("SDK_LOG", "URL Host:"+parse_uri.getEncodedQuery());
		        		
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
	        
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon){
	        	try
	        	{
	        		Uri parse_uri = Uri.parse(url);
		        	OVXLog.d("SDK_LOG", "data_connect_webview-onPageStarted:"+url);
		        	
		        	if(parse_uri.getHost() == null || 
		        			(!url.startsWith("message") && 
		        				(!parse_uri.getHost().equals("service.example")  ))) return;
		        	if(OVXView.ovx_instance.isCallOn()){
		        		handleNodeMessage(parse_uri.getEncodedQuery());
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
	
	static void handleNodeMessage(String data){
		// wrap the query in a URL so its parameters can be read
		Uri message = Uri.parse("http://dummyserver.com?"+data);
		
		String message_type = message.getQueryParameter("type");	
		String message_data = message.getQueryParameter("data");
		String message_sender = message.getQueryParameter("sender");
		OVXLog.d("SDK_LOG", "Received message from ac_server:"+data);
		
		try
		{
			String content_decode = URLDecoder.decode(data);
			
			if(message_type.equals("control")){
				
				if(!OVXView.ovx_instance.voiceProfile){
					OVXView.ovx_instance.setToken(message_data);
					OVXView.ovx_instance.setSessionId(message_data);
					OVXView.ovx_instance.updateViewOnStatusChange2(message_data);
				}
			}
			else if(message_type.equals("chat")){
				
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
					OVXView.ovx_instance.callListener.ovxReceivedData(data);
				}
			}
		} 
		catch(OVXException e)
		{
			e.printStackTrace();
		} 
	}
}
