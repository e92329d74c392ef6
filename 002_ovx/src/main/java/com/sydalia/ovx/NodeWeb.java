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

/**
 * WebView used as a data channel; page navigations to the call host carry data that is forwarded
 * to the call listener instead of being loaded.
 */
public class NodeWeb extends WebView {
	/**
	 * Holds the last instance built with the one-argument constructor; the other constructors
	 * leave it unchanged.
	 */
	public static WebView data_connect_webview;

    
    public NodeWeb(Context context) {
    	// The WebView is created on the application context, so the Activity is reached only
    	// through the weak reference held by the client.
    	super(context.getApplicationContext());			

    	data_connect_webview = this;  
    	
        //Set client
    	if(Build.VERSION.SDK_INT < 11){
			// The context must be an Activity or this cast throws ClassCastException.
			this.setWebViewClient(new NodeWeb.MyWebViewClient1((Activity)context));
	        this.setWebChromeClient(new MyWebChromeClient());
	    } else {
	    	//Level 11 and above
			this.setWebViewClient(new NodeWeb.MyWebViewClient2((Activity)context));
	        this.setWebChromeClient(new MyWebChromeClient());
	    }    		


		
    }
    
    /**
     * Unlike the one-argument constructor, this one sets no chrome client and does not update
     * data_connect_webview.
     */
    public NodeWeb(Context context, AttributeSet attrs) {
        super(context.getApplicationContext(), attrs);
        
        //Set client
    	if(Build.VERSION.SDK_INT < 11){
			this.setWebViewClient(new NodeWeb.MyWebViewClient1((Activity)context));
	    } else {
	    	//Level 11 and above
			this.setWebViewClient(new NodeWeb.MyWebViewClient2((Activity)context));
	    }    		

        

    }
    
    public NodeWeb(Context context, AttributeSet attrs, int defStyle) {
        super(context.getApplicationContext(), attrs, defStyle);
		         
        //Set client
    	if(Build.VERSION.SDK_INT < 11){
			this.setWebViewClient(new NodeWeb.MyWebViewClient1((Activity)context));
	    } else {
	    	//Level 11 and above
			this.setWebViewClient(new NodeWeb.MyWebViewClient2((Activity)context));
	    }    		

        
    }    
    
    /**
     * Logs JavaScript alerts instead of showing a dialog.
     */
    public static class MyWebChromeClient extends WebChromeClient {      

        protected MyWebChromeClient() {
        }

        @Override     
        public boolean onJsAlert(WebView view, String url, String message,    	 
                    final JsResult result)     
        {     
        	OVXLog.d("LogTag", message);
            // Confirming the result lets the page script continue; returning true suppresses the
            // default alert dialog.
            result.confirm();  
            return true;   

        }         

    } 
    
    /**
     * Client used below API level 11; it also intercepts in onPageStarted, since both hooks are
     * checked here.
     */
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
			    // A "message" URL is intercepted even when no call is on; a callhost.example URL
			    // only during a call.
			    if(url.startsWith("message")
			    		|| (uri.getHost().equals("callhost.example") && OVXView.ovx_instance.isCallOn() == true)) {
		    		OVXLog.d("INDUS", "URL Host:" + uri.getEncodedQuery());
		    		if(OVXView.ovx_instance.callListener != null) {
        				OVXView.ovx_instance.callListener.ovxReceivedData(uri.getEncodedQuery());
        			}
	    		
			    	// Returning true keeps the WebView from navigating to the data URL.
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
        
        @Override
        public void onPageStarted(WebView view,String url,Bitmap favicon){
        	
        	try {
	    		Uri uri = Uri.parse(url);
	    		OVXLog.d("INDUS","data_connect_webview-onPageStarted:" + url);
	    		
	    		// The host null check comes first so that hostless URLs skip the branch without an
	    		// exception.
	    		if(uri.getHost() != null && 
	    				 (url.startsWith("message") || uri.getHost().equals("callhost.example"))) {
				    if(OVXView.ovx_instance.isCallOn() == true){
				    	if(OVXView.ovx_instance.callListener != null) {
							// Unlike shouldOverrideUrlLoading, this passes the decoded query
							// rather than the encoded one.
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
    
    /**
     * Client for API level 11 and above; only callhost.example URLs during a call are intercepted,
     * and "message" URLs load normally.
     */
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
    
    
}
