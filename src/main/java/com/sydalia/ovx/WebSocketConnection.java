package com.sydalia.ovx;

import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;
import com.sydalia.stack.OVXLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketConnection {

	private String logTag = "WebConnections";
	/**
	 * Sent with the socket handshake. It is declared above socketClient because field initializers
	 * run in order, and the client reads this list when it is built.
	 */
	List<BasicNameValuePair> headers = Arrays.asList(new BasicNameValuePair("Cookie", "session=abcd"));
	OVXView ovxView;
	/**
	 * Only the listener callbacks set this flag, and sendData checks it, so any send made before
	 * onConnect is dropped.
	 */
	protected boolean mConnected;
	
	
	 public WebSocketConnection(OVXView ovx_instance) {

		 ovxView  =ovx_instance;
	}
	
	
	

	/**
	 * Built during construction, before the constructor body assigns ovxView; the callbacks read
	 * ovxView only when they fire, which needs connect() first. If the domain lookup returns null,
	 * the concatenation yields the host text null.
	 */
	WebSocketClient socketClient = new WebSocketClient(
			URI.create("wss://" + fetchOpxDomain()+ "/msgpipe"),
			new WebSocketClient.Listener() {
				@Override
				public void onConnect() {
					mConnected= true;
					OVXView.sendRegistration(OVXView.preferences.getString("Authentication_Id", ""));
					Log.d(logTag, "Connected!");
				}

				@Override
				public void onMessage(String message) {
					// The raw message may carry the API key, so only its length is logged here
					Log.d(logTag, String.format("Got string message! %s", message.length()));
					
					
					try {
						JSONObject json =new JSONObject(message);
						
						// The key is removed before the text is logged or handed on, so listeners
						// and any echoed reply get the message without it.
						json.remove("ovxApiKey");
						String after_removing=json.toString();
						Log.d("INDUS", "string message after removing:"+after_removing);
						// A message without fromid throws JSONException here and is dropped once
						// the stack trace is printed.
						String fromId=json.getString("fromid");
						
						if(fromId.equals("SERVER")){
							
							
							// The type test runs on the raw text, so REGISTER appearing anywhere
							// in a server message marks it as a registration reply.
							if(message.contains("REGISTER")){
								
								OVXLog.d("INDUS","Register Response:"+after_removing);
								ovxView.opx_registered = true;
							
								if(ovxView.callListener!=null && ovxView.opx_registered){			
									ovxView.callListener.opxConnectionReady();
								}
							}else{
								
								OVXLog.d("INDUS","Application message:"+after_removing);
								if(ovxView.callListener!=null){
									ovxView.callListener.opxDidReceiveMessage(after_removing);
								}
							}
						}else{
							
							if(message.contains("MSG_REQUEST")){
								
								OVXLog.d("INDUS","Receiving Message:"+after_removing);
								
								if(ovxView.callListener!=null){
									ovxView.callListener.opxDidReceiveMessage(after_removing);
								}
								
								// The echo replaces every MSG_REQUEST occurrence in the whole JSON
								// text, not only the type field, and goes through sendData, so it
								// is skipped if the socket has closed meanwhile.
								sendData(after_removing.replace("MSG_REQUEST","MSG_RESPONSE"));
								
								
							}else if(message.contains("MSG_RESPONSE")){
								
								if(ovxView.callListener!=null){
									ovxView.callListener.opxDidReceiveMessage(after_removing);
								}
							}
						}
						
										
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onMessage(byte[] data) {
					// Binary frames are only logged; toString on the array prints its reference,
					// not its contents.
					Log.d(logTag, String.format("Got binary message! %s",
							data.toString()));
				}

				@Override
				public void onDisconnect(int code, String reason) {
					
					// Both flags are cleared before the listener is told, so a listener that
					// checks them sees the closed state.
					mConnected=false;
					ovxView.opx_registered=false;
					if(ovxView.callListener!=null){
						ovxView.callListener.opxConnectionClosed(code,reason);
					}
					Log.d(logTag,
							String.format("Disconnected! Code: %d Reason: %s",
									code, reason));
				}

				@Override
				public void onError(Exception error) {
					
					mConnected=false;
					ovxView.opx_registered=false;
					if(ovxView.callListener!=null){
					ovxView.callListener.opxConnectionFailed(error.getMessage());
					}
					Log.e(logTag, "Error!" + error);
				}
			}, this.headers);

	//Connect request to opx server 
	final void connect() {
		
		 // Only opens the socket; registration happens later, in onConnect.
		 socketClient.connect();
		 
		
	}
	
	final void sendData(final String message){
		
		Log.d("INDUS", "sendData");
		if (mConnected) {
			Log.d("INDUS", "sendData -- socket connected");
			socketClient.send(message);
		}
	}
	
	//Disconnect request to opx server 
	final void disconnect() {
		
			// opx_registered is cleared at once, while mConnected stays true until the
			// onDisconnect callback arrives.
			socketClient.disconnect();
			ovxView.opx_registered=false;
			
	}

	//fetch the opx domain from the server
	private static String fetchOpxDomain(){
		String opxServerDomain = null;
		 HttpClient httpclient = new DefaultHttpClient();
		 String URI = "https://api.example/opx/getOPXDomain.php";

		 try {
			
			 OVXLog.d("INDUS", "URI:::::"+URI);
			 HttpResponse response = httpclient.execute(new HttpGet(URI));
			 StatusLine statusLine = response.getStatusLine();
			 if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				 OVXLog.d("INDUS", "http Request sent for active participants");

				 ByteArrayOutputStream out = new ByteArrayOutputStream();
				 response.getEntity().writeTo(out);
				 out.close();
				 opxServerDomain = out.toString();

			 } else{
				 //Closes the connection.
				 response.getEntity().getContent().close();
				 throw new IOException(statusLine.getReasonPhrase());
			 }
		 } catch (IllegalArgumentException e) {
			 OVXLog.e("INDUS", "Exception:"+e.getMessage());
		 } catch (ClientProtocolException e) {
			 OVXLog.e("INDUS", "Exception:"+e.getMessage());
		 } catch (IOException e) {
			 OVXLog.e("INDUS", "Exception:"+e.getMessage());
		 }
		 
		 
		return opxServerDomain;
	}

	
}
