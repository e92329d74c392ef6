/*
 * Sends one of several HTTP requests to the video-screen service on a background thread, then acts
 * on the reply on the UI thread. The static OVXView.http_action picks the request and also picks
 * how the reply is handled, so callers must set it before execute. doInBackground builds the URL
 * and body from the execute arguments and from OVXView.ovx_instance. processResponse turns a 200
 * reply into its body text and anything else into null. onPostExecute updates ovx_instance, places
 * a SIP call, notifies the call listener or ends the call, and after create_screen it starts a
 * second task for add_layer.
 */
package com.sydalia.ovx;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.sydalia.stack.OVXLog;
import com.sydalia.stack.media.NgnMediaType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class HttpRequestTaskPhone extends AsyncTask<String, String, String> 
{
	/**
	 * Only the SDK-handler layer-switch branch assigns this; it holds the form post that is sent
	 * there.
	 */
	private HttpPost switchPost;
        /**
         * Built in onPostExecute from recordingFileName when a recording stops, and handed to the
         * call listener.
         */
        private String recordedUrl;
        /**
         * Copied from ovx_instance.file_name only when that is non-null, so on a fresh task a null
         * file_name leaves this null and no recorded URL is built later.
         */
        private String recordingFileName;
        /**
         * Set from uri[1] by the start_call branch.
         */
        public String username;
        /**
         * Host used by every signed https request; the recording request goes elsewhere.
         */
        private String apiHost="api.videoservice.example";
        /**
         * uri[0] of a recording request; onPostExecute compares it with "recordstart" to tell
         * start from stop.
         */
        private String recordAction;
        /**
         * Kept from the background step so onPostExecute can pass it to showLoginCodeDialog.
         */
        private String loginUser;
        /**
         * Client id from uri[3] of a dial-out add_layer; onPostExecute uses it as the key when it
         * stores the new layer in paramMap.
         */
        private String dialOutKey;
        /**
         * Runs off the UI thread and returns the reply body, or null on any failure. What uri
         * holds depends on http_action: the new layer id (or a base URL and buddy), a URL and
         * user, an extension, user and token, a template and layout, a record action, or session,
         * screen, XML body and dial-out client id.
         */
        @SuppressWarnings("deprecation")
		@Override
	protected String doInBackground(String... uri) 
		{
		    // A new client is made for each task, so no connection state is shared between
		    // requests.
		    HttpClient httpclient = new DefaultHttpClient();      
		    HttpResponse response = null;
		    // Raises the worker thread's priority for the length of the request.
		    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		    try 
		    {
		        // All three switch actions send the same request here; only onPostExecute treats
		        // them differently.
		        if (OVXView.http_action.equals("switch_layer_from_sdk") || OVXView.http_action.equals("switch_layer_normal") || OVXView.http_action.equals("switch_layer_from_app")) 
		        {		            
		            // Without the SDK handler, a signed XML request goes to the service host; with
		            // it, a form post goes to the caller-supplied URL in uri[0].
		            if(!OVXView.ovx_instance.use_sdk_handler)
		            {
		            	String apikey=OVXView.ovx_instance.getApiKey();                        
		            	// The signature is computed over this exact URL, so every query parameter
		            	// must be added before getAuthSignature is called.
		            	String switch_layer_url="https://"+apiHost+"/v1/ocScreen/screen.layer.switch?api_key="+apikey+"&clientId="+OVXView.ovx_instance.getOvxUserId()+"&sessionId="+OVXView.ovx_instance.session_id+"&screenId="+OVXView.ovx_instance.screen_id;
						// The signature is URL-encoded as ISO-8859-1 and any encoded line feed is
						// removed before it is appended as the last parameter.
						switch_layer_url=switch_layer_url+"&signature="+URLEncoder.encode(OVXView.ovx_instance.getAuthSignature(switch_layer_url), "ISO-8859-1").replaceAll("%0A", "");
		            	HttpPost post = new HttpPost(switch_layer_url);		                  
		            	try
		            	{	            		
		            		// The old layer comes from ovx_instance.layerId and the new layer from
		            		// uri[0]; both are XML-escaped because they sit inside attribute
		            		// quotes.
		            		String request="<ovxRequest><switch  layerId='"+xmlEscape(OVXView.ovx_instance.layerId)+"'><new layerId='"+xmlEscape(uri[0])+"' /></switch></ovxRequest>";
		                    post.setHeader("Content-type", "application/xml");
		                    post.setEntity(new ByteArrayEntity(request.getBytes()));
		                    // If execute throws, the empty catches leave response null, so
		                    // processResponse returns null and onPostExecute resets state and
		                    // exits the call.
		                    response = httpclient.execute(post);
		                    OVXLog.d("INDUS", "Switch layer request sent with get params:apikey:"+apikey+"---screenid:"+OVXView.ovx_instance.screen_id+"-- session id:"+OVXView.ovx_instance.session_id+" --- and post xml entity:"+request);
		            	} catch (ClientProtocolException e) 
		            	{	                
		                } catch (IOException e) 
		                {	               
		                }
		            }
		            else
		            {
		            //http post
		            	
		            	switchPost = new HttpPost(uri[0]+"?buddy="+uri[1]+"&apikey="+OVXView.ovx_instance.getApiKey()+"&action=switch&fid="+URLEncoder.encode(OVXView.ovx_instance.getOvxUserId())+"&access_token="+OVXView.ovx_instance.getApiKey()+"&groupid="+URLEncoder.encode(OVXView.ovx_instance.getOvxGroupId()) +"&screenid="+OVXView.ovx_instance.screen_id);
		            		            	
		            	OVXLog.d("INDUS","URI:::::"+uri[0]+"?buddy="+uri[1]+"&apikey="+OVXView.ovx_instance.getApiKey()+"&action=switch&fid="+OVXView.ovx_instance.getOvxUserId()+"&access_token="+OVXView.ovx_instance.getApiKey()+"&groupid="+URLEncoder.encode(OVXView.ovx_instance.call_id) +"&screenid="+OVXView.ovx_instance.screen_id);
			            // The capacity of 2 is only a starting size; the list grows to seven
			            // pairs.
			            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		                nameValuePairs.add(new BasicNameValuePair("apikey", OVXView.ovx_instance.getApiKey()));
			            nameValuePairs.add(new BasicNameValuePair("action", "switch"));
			            // The same values go both in the query string and in this form body; the
			            // body's groupid is taken from call_id.
			            nameValuePairs.add(new BasicNameValuePair("fid", OVXView.ovx_instance.getOvxUserId()));			            			          
			            nameValuePairs.add(new BasicNameValuePair("buddy", uri[1]));
			            nameValuePairs.add(new BasicNameValuePair("access_token", OVXView.ovx_instance.getApiKey()));
			            nameValuePairs.add(new BasicNameValuePair("groupid", OVXView.ovx_instance.call_id ));
			            nameValuePairs.add(new BasicNameValuePair("screenid", OVXView.ovx_instance.screen_id ));
			            // The form body is encoded as UTF-8.
			            switchPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			            response = httpclient.execute(switchPost);
			            OVXLog.d("INDUS", "Switch layer request sent with post params:"+"apikey:"+OVXView.ovx_instance.getApiKey()+"--"+"action:switch --fid:"+URLEncoder.encode(OVXView.ovx_instance.getOvxUserId())+" ---buddy:"+uri[1]+" --access_token:"+OVXView.ovx_instance.getApiKey()+" ---groupid:"+URLEncoder.encode(OVXView.ovx_instance.getOvxGroupId())+" ---screenid:"+OVXView.ovx_instance.screen_id);
		            }		            
		        }
		        else
		        {
		        	// start_call sends a plain GET to the full URL in uri[0]; onPostExecute parses
		        	// the text reply as a SIP address.
		        	if (OVXView.http_action.equals("start_call")) 
		            {
		        		username=uri[1];
		        		OVXLog.d("INDUS","URI:::::"+uri[0]);
			          	HttpGet httpget = new HttpGet(uri[0]);
			            response = httpclient.execute(httpget);
		            }
		        	else if(OVXView.http_action.equals("login_authenticate"))
		        	{
		        		// uri[0] picks the service path, for example "send" would give
		        		// /service.send, uri[1] is the user and uri[2] is the token placed in the
		        		// content element.
		        		String extension =uri[0];
		        		 loginUser=uri[1];
		        		String authtoken=uri[2];
		        			// The user is URL-encoded first and then XML-escaped when it is placed
		        			// in the request body.
		        			String encodedloginUser = URLEncoder.encode(loginUser);
		        			OVXLog.d("INDUS","Encoded_name:"+encodedloginUser);
		        			String apikey=OVXView.ovx_instance.getApiKey();                        
		                	// The signature covers only api_key and clientId, the whole query
		                	// before it is appended.
		                	String auth_url="https://"+apiHost+"/v1/ovxService/service."+extension+"?api_key="+apikey+"&clientId="+OVXView.ovx_instance.getOvxUserId();
		                	String auth_sig="&signature="+URLEncoder.encode(OVXView.ovx_instance.getAuthSignature(auth_url), "ISO-8859-1").replaceAll("%0A", "");
		                	auth_url=auth_url+auth_sig;
					HttpPost post = new HttpPost(auth_url);
					OVXLog.d("INDUS","---- Auth Prepared url:"+ auth_url);
		        		try {
		        			String request ="<ovxServiceRequest><template type='OPX_AUTHENTICATION'/><to>"+xmlEscape(encodedloginUser)+"</to><content>"+xmlEscape(authtoken)+"</content></ovxServiceRequest>";
		        			OVXLog.d("INDUS","---- Auth Data url:"+ request);
		                	post.setHeader("Content-type", "application/xml");
		    			post.setEntity(new ByteArrayEntity(request.getBytes()));
					response = httpclient.execute(post);
				} catch (ClientProtocolException e) 
		            	{	                
		                } catch (IOException e) 
		                {	               
		                }
		        	}
		        	else if(OVXView.http_action.equals("modify_layer")) 
		            {
		        		// The template is escaped into an attribute, but the layout is placed
		        		// unescaped inside newLayout, so any markup it holds becomes part of the
		        		// request.
		        		String template = uri[0];
		        		String layout = uri[1];
		        		String apikey=OVXView.ovx_instance.getApiKey();                        
		            	String modify_layer_url="https://"+apiHost+"/v1/ocScreen/screen.layout?api_key="+apikey+"&clientId="+OVXView.ovx_instance.getOvxUserId()+"&sessionId="+OVXView.ovx_instance.session_id+"&screenId="+OVXView.ovx_instance.screen_id;
						modify_layer_url=modify_layer_url+"&signature="+URLEncoder.encode(OVXView.ovx_instance.getAuthSignature(modify_layer_url), "ISO-8859-1").replaceAll("%0A", "");
		            	OVXLog.d("INDUS","Request url:" +modify_layer_url);
		                  HttpPost post = new HttpPost(modify_layer_url);		                  
		            	try
		            	{	            		
		            		String request="<ovxRequest><layout template='"+xmlEscape(template)+"'><newLayout>"+layout+"</newLayout></layout></ovxRequest>";
		                    post.setHeader("Content-type", "application/xml");
		                    post.setEntity(new ByteArrayEntity(request.getBytes()));
		                    response = httpclient.execute(post);
		                    OVXLog.d("INDUS", "Modify layer request sent with get params:apikey:"+apikey+"---screenid:"+OVXView.ovx_instance.screen_id+"-- session id:"+OVXView.ovx_instance.session_id+" --- and post xml entity:"+request);
		            	} catch (ClientProtocolException e) 
		            	{	                
		                } catch (IOException e) 
		                {	               
		                }		           
		            }
		        	else if(OVXView.http_action.equals("recording"))
		        	{
		        		// The recording request is unsigned plain HTTP with the screen id, file
		        		// name and action in the query.
		        		String screenid=OVXView.ovx_instance.screen_id;
		        		// Only a non-null file name replaces the field, so a null file_name leaves
		        		// the field as it was.
		        		if(OVXView.ovx_instance.file_name!=null)
		        		{
		        			recordingFileName=OVXView.ovx_instance.file_name; 
		        		}		        		
		        		recordAction=uri[0];		        					
		        		String record_url="http://videoservice.example/ovxBcast/record.php?screenId="+screenid+"&filename="+recordingFileName+"&action="+recordAction;
		        		OVXLog.d("INDUS",record_url);
		            	HttpPost httpget = new HttpPost(record_url);
		        		response = httpclient.execute(httpget);		        			        		
		        	}
		        	else	if(OVXView.http_action.equals("create_screen"))
		        	{
		        		 String apikey=OVXView.ovx_instance.getApiKey();                        
		            	// The group id goes into usrGrpName, and the signature is then computed
		            	// over this URL.
		            	String create_screen_url="https://"+apiHost+"/v1/ocScreen/session.create?api_key="+apikey+"&clientId="+OVXView.ovx_instance.getOvxUserId()+"&usrGrpName="+OVXView.ovx_instance.getOvxGroupId();
		            	create_screen_url=create_screen_url+"&signature="+URLEncoder.encode(OVXView.ovx_instance.getAuthSignature(create_screen_url), "ISO-8859-1").replaceAll("%0A", "");
		        		HttpPost post = new HttpPost(create_screen_url);
		        		OVXLog.d("INDUS","---- voice profile"+OVXView.ovx_instance.voiceProfile+"  create_screen url request:"+ create_screen_url);
		        		try
		        		{
		        			String device ="Mobile";
		        			// isLargeScreen decides whether the device is reported as Tablet or
		        			// Mobile.
		        			if(OVXView.isLargeScreen()) device = "Tablet";
		        			
		        			// maxLayers is filled from maxAttempts. The device info joins type,
		        			// width, height and model with colons, for example "Android
		        			// Mobile:720:1280:" followed by the model.
		        			String request ="<ovxRequest><createScreen><screenParameters><maxLayers>"+OVXView.ovx_instance.maxAttempts+"</maxLayers><autoLayout>0</autoLayout><resolution>VGA</resolution>"+
		        					"<quality>DYNAMIC</quality><themeId>1</themeId></screenParameters><requireBroadcast><broadcast layerId='0'/></requireBroadcast>"+
		        					"<notificationUrl>http://videoservice.example/notification/handleNotification.php</notificationUrl><clientParameters><version>" +
		        					"2.1.0</version><type>native-android</type><deviceInfo>Android "+device+":"+OVXView.ovx_instance.getScreenWidth()+
		        					":"+OVXView.ovx_instance.getScreenHeight()+":"+Build.MODEL+"</deviceInfo></clientParameters></createScreen></ovxRequest>";		
		        			post.setHeader("Content-type", "application/xml");                    
		        			post.setEntity(new ByteArrayEntity(request.getBytes()));
		        			response = httpclient.execute(post);
		        		}
		        		catch (ClientProtocolException e) 
		        		{		                
		        		} catch (IOException e) 
		        		{		               
		        		}
		        	}
		        	else if(OVXView.http_action.equals("add_layer")) 
		        	{
		        		OVXLog.d("INDUS","sending add layer request");
		        		// uri[0] is the session id, uri[1] the screen id and uri[2] the XML body
		        		// sent as is; uri[3] is read only in dial-out mode.
		        		String sid=uri[0];
		        		String scid=uri[1];
		        		String data=uri[2];
		        		String clientId="";
		        		
		        		// In dial-out mode the layer is added for the client id in uri[3], and
		        		// that id is also kept as dialOutKey for onPostExecute.
		        		if(OVXView.ovx_instance.callMode.equals("dial-out"))
		        		{
		        			clientId=uri[3];
		        			dialOutKey=uri[3];
		        		}
		        		else
		        		{
		        			clientId=OVXView.ovx_instance.getOvxUserId();
		        			// For non-voice calls the thread waits latency_value seconds before
		        			// adding the layer; a value of 3 gives a 3000 ms sleep. An
		        			// interruption lands in the outer catch and leaves response null.
		        			if(!OVXView.ovx_instance.voiceProfile)
		    				{
		        				int time=OVXView.ovx_instance.latency_value*1000;
		        				Thread.currentThread().sleep(time);
		        				OVXLog.d("INDUS","Sleeping for seconds:"+time);	        				
		    				}
		        		}
		        		
		        		String apikey=OVXView.ovx_instance.getApiKey();
		        		String add_layer_url="https://"+apiHost+"/v1/ocScreen/screen.layer.add?"+"api_key="+apikey+"&clientId="+clientId+"&sessionId="+sid+"&screenId="+scid;
		        		add_layer_url=add_layer_url+"&signature="+URLEncoder.encode(OVXView.ovx_instance.getAuthSignature(add_layer_url), "ISO-8859-1").replaceAll("%0A", "");
		        		OVXLog.d("INDUS","add layer url :"+ add_layer_url+" raw data:"+data);
		        		HttpPost post = new HttpPost(add_layer_url);
		        		OVXLog.d("INDUS","add layer url httpost object :"+ post);
		        		try
		        		{
		        			post.setHeader("Content-type", "application/xml");
		        			post.setEntity(new ByteArrayEntity(data.getBytes()));
		        			// A new client replaces the one made at the start, just before this
		        			// request is sent.
		        			httpclient = new DefaultHttpClient();
		                    response = httpclient.execute(post);
		                    OVXLog.d("INDUS","In add layer ovx response object:"+response);
		        		}
		        		catch(ClientProtocolException  e)
		        		{
					    OVXLog.d("INDUS","In add layer ovx response object exception ClientProtocolException");
					    e.printStackTrace();
		        		}
		        		catch(IOException ie)
		        		{
		        			OVXLog.d("INDUS","In add layer ovx response object exception IO");
		        			ie.printStackTrace();	               
		        		}		              
		        	}
		        	else if(OVXView.http_action.equals("delete_layer") && OVXView.ovx_instance.callMode.equals("dial-out")) 
		        	{
		        		OVXLog.d("INDUS","sending delete layer request");
		        		String sid=uri[0];
		        		String scid=uri[1];
		        		String clientId=uri[2];
		        		String layerId=uri[3];
		        		OVXLog.d("INDUS","Delete Layer value :"+layerId);
		        		
		        		String apikey=OVXView.ovx_instance.getApiKey();		        		
		        		// The layer to remove goes in the query string, and the post carries no
		        		// body.
		        		String delete_layer_url="https://"+apiHost+"/v1/ocScreen/screen.layer.delete?"+"api_key="+apikey+"&clientId="+clientId+"&sessionId="+sid+"&screenId="+scid+"&layer="+layerId;
		        		delete_layer_url=delete_layer_url+"&signature="+URLEncoder.encode(OVXView.ovx_instance.getAuthSignature(delete_layer_url), "ISO-8859-1").replaceAll("%0A", "");
		        		OVXLog.d("INDUS","delete layer url :"+ delete_layer_url);
		        		HttpPost post = new HttpPost(delete_layer_url);
		        		OVXLog.d("INDUS","delete layer url httpost object :"+ post);
		        		try
		        		{
		        			httpclient = new DefaultHttpClient();
		                    response = httpclient.execute(post);
		                    OVXLog.d("INDUS","In delete layer ovx response object:"+response);
		        		}
		        		catch(ClientProtocolException  e)
		        		{
					    OVXLog.d("INDUS","In delete layer ovx response object exception ClientProtocolException");
					    e.printStackTrace();
		        		}
		        		catch(IOException ie)
		        		{
		        			OVXLog.d("INDUS","In delete layer ovx response object exception IO");
		        			ie.printStackTrace();	               
		        		}		              
		        	}
		        }		        
		    } 
		    catch (Exception e)
		    {
		    	OVXLog.d("INDUS","In Main ovx response object exception");
		    	e.printStackTrace();
		    }
		    // Runs on every path, so the reply, or null, always reaches onPostExecute through the
		    // task's return value.
		    return processResponse(response);
		}

    /**
     * String.valueOf turns a null into the text "null" before htmlEncode replaces the markup
     * characters with entities.
     */
    private static String xmlEscape(Object value)
    {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Returns null when there is no ovx_instance, no response, a non-200 status or a read error;
     * otherwise it returns the whole body as text.
     */
    public String processResponse(HttpResponse response)
	{
		if(OVXView.ovx_instance==null) return null;
		if (response == null) 
		{
			OVXLog.d("INDUS", "HttpResponse response object is null");
			return null;
		}
    	
    	HttpEntity responseEntity = null;
    	StatusLine  responseStatus = null;
    	
    	try
    	{
    		responseStatus = response.getStatusLine();
    		// Any status other than 200, such as 404, closes the body stream and throws an
    		// IOException with the reason phrase; the catch below logs it and the method returns
    		// null.
    		if (responseStatus.getStatusCode() != HttpStatus.SC_OK) 
    		{
    			OVXLog.d("INDUS","Closing connection");
    			responseEntity = response.getEntity();
    			responseEntity.getContent().close();
    			throw new IOException(responseStatus.getReasonPhrase());
    		}
    		else
    		{
    			responseEntity = response.getEntity();
    			ByteArrayOutputStream bao = new ByteArrayOutputStream();
    			responseEntity.writeTo(bao);
    			bao.close();
    			// toString uses the platform default charset to decode the buffered bytes.
    			String content = bao.toString();
    			OVXLog.d("INDUS","******HttpResponse: "+content);	  
    			return content;
    		}
    	}
    	catch (IllegalArgumentException e){
    		e.printStackTrace();
    	}
    	catch (ClientProtocolException e){
    		e.printStackTrace();
    		OVXLog.e("INDUS", "Exception" +":"+e.getMessage());
    	} 
    	catch (IOException e){
    		e.printStackTrace();
    		OVXLog.e("INDUS", "Exception" +":"+e.getMessage());
    	}
    	return null;
    }

    /**
     * Runs on the UI thread with the value returned by doInBackground and dispatches on
     * OVXView.http_action, which by now is still the action this task was started for unless other
     * code has changed it.
     */
    @Override
    protected void onPostExecute(String result) 
	{
		super.onPostExecute(result);
		OVXLog.d("INDUS", "onPostExecute:"+result);
		// The dial-out layer reply is handled first and always returns here. encodeParam turns the
		// result into the layer id, and if it throws, the mode goes back to dial-in and the call
		// ends.
		if(OVXView.ovx_instance!=null && OVXView.ovx_instance.added_dialoutlayer && OVXView.ovx_instance.callMode.equals("dial-out"))
		{
			try
			{
				OVXView.ovx_instance.dialout_layer=OVXView.encodeParam(result);
			}
			catch(OVXException e)
			{
				e.printStackTrace();
				OVXView.ovx_instance.callMode="dial-in";
				OVXView.ovx_instance.resetState();
				OVXView.ovx_instance.exitCall();
				return;
			}
			OVXLog.d("INDUS","Recent Layer id of Dialout:"+OVXView.ovx_instance.dialout_layer);
			// The mode goes back to dial-in after each dial-out layer is stored, so later
			// add_layer replies take the normal path.
			OVXView.ovx_instance.callMode="dial-in";

			// The map is created on first use and maps each dial-out client id to its layer id, so
			// a repeated client id replaces the earlier layer.
			if(OVXView.ovx_instance.paramMap==null)
			{
				OVXView.ovx_instance.paramMap=new HashMap<String, String>();
			}
			OVXView.ovx_instance.paramMap.put(dialOutKey, OVXView.ovx_instance.dialout_layer);
			OVXLog.d("INDUS", "Get Stored valued:"+OVXView.ovx_instance.paramMap.get(dialOutKey));
			return;
		}
		if(OVXView.ovx_instance==null) return;
		// A null result means the request failed or the status was not 200, and for every other
		// action this ends the call.
		if(result == null)
		{
			OVXView.ovx_instance.resetState();
			OVXView.ovx_instance.exitCall();
			return;
		}
		// A timed-out call request makes this one reply be ignored, and the flag is cleared so the
		// next reply is handled normally.
		if(OVXView.ovx_instance.isCallRequestTimedOut)
		{
			OVXView.ovx_instance.isCallRequestTimedOut=false;
			return;
		}
		// contains matches all three switch actions; only two of them do extra work after clearing
		// isSwitchLayer.
		if(OVXView.http_action.contains("switch_layer"))
		{	
			OVXLog.d("INDUS", "Response on switch layer request = "+result);
			OVXView.ovx_instance.isSwitchLayer=false;
			if(OVXView.http_action.equals("switch_layer_from_app"))
			{
				OVXView.ovx_instance.updateVideoOrientation();
			}
			if(OVXView.http_action.equals("switch_layer_normal"))
			{
				OVXLog.d("INDUS", "switch_layer_normal");
				OVXView.ovx_instance.setLocalPreview(false);
				OVXView.ovx_instance.cancelTimers();
			}
		}
		else	if(OVXView.http_action.equals("recording"))	
		{
			OVXLog.d("INDUS", "Response on Recorded request = "+result);
			if(recordAction!=null)
			{
				// recordstart only notifies the listener; any other action is treated as a stop
				// and reports the file URL.
				if(recordAction.equals("recordstart"))
		    	{
					if(OVXView.ovx_instance.callListener!=null)
						OVXView.ovx_instance.callListener.recordedCallStart();
				}
				else
				{
					if(recordingFileName!=null)
					{
						// The download URL is built from the file name with an .mp4 suffix, so
						// without a file name recordedUrl stays null and the listener is not
						// called.
						recordedUrl="http://dl.videoservice.example/ovxcontent/"+recordingFileName+".mp4";
						
					}
					OVXLog.d("INDUS","Recorded url in sdk:"+recordedUrl);
					
					if(OVXView.ovx_instance.callListener!=null && recordedUrl!=null)
					{
						OVXView.ovx_instance.callListener.recordedCallStop(recordedUrl);
					}
					else
						try {
							// The exception is thrown and caught at once, so it only logs a stack
							// trace.
							throw new OVXException("Recording url not happened");
						} catch (OVXException e) {
							e.printStackTrace();
						}
				}
			}
		}
		else	if(OVXView.http_action.equals("login_authenticate"))	
		{
			try {
				OVXView.ovx_instance.showLoginCodeDialog(loginUser);
			} catch (OVXException e) {
				e.printStackTrace();
			}			
		}
		else if(OVXView.http_action.equals("delete_layer"))	
		{
			OVXLog.d("INDUS", "Deleted Layer Successfully");		
		}
		else	if(OVXView.http_action.equals("modify_layer"))	
		{
			// After the layout changes, the view switches back to layer "0", which starts a new
			// switch_layer_from_sdk request.
			OVXView.ovx_instance.sendLayerSwitch("0","switch_layer_from_sdk");
			OVXView.ovx_instance.setLocalPreview(false);
			OVXView.ovx_instance.cancelTimers();
			OVXLog.d("INDUS", "Response in modifyLayer");			
		}
		else	if(OVXView.http_action.equals("start_call"))
		{
			OVXLog.d("INDUS","Response = "+result+"USERNAME on post execute :"+OVXView.ovx_instance.getOvxUserId());

			// Check the server response
			if ((result == null) || !result.trim().startsWith("sip") )
			{
				// The call has not been correctly setup
				OVXView.ovx_instance.resetState();
				OVXView.ovx_instance.exitCall();
			}
			else
			{
				try
				{
					// The reply is split on colons. For example "sip:12_34_5@srv:5060:a:cid:b"
					// gives protocol "sip", then "12_34_5@srv", then port "5060", a skipped token,
					// call id "cid" and a last skipped token.
					StringTokenizer token = new StringTokenizer(result,":");
					String protocol= token.nextToken();
					// The part before "@" is the full layer id passed to placeSipCall, and the
					// part after it is the SIP server.
					StringTokenizer token_layer = new StringTokenizer(token.nextToken(),"@");
					String layerId = token_layer.nextToken();
					if(layerId == null || layerId.length() == 0)
					{
						OVXView.ovx_instance.resetState();
						OVXView.ovx_instance.exitCall();
						return;
					}
					// At least two underscore-separated parts are needed: the first is taken as
					// the screen id and the last as the layer id, so "12_34_5" gives screen "12"
					// and layer "5".
					String[] ids = layerId.split("_");
					if(ids.length == 0 || ids.length == 1)
					{
						OVXView.ovx_instance.resetState();
						OVXView.ovx_instance.exitCall();
						return;
					}
					OVXView.ovx_instance.screen_id=ids[0];
					String layer_id = ids[ids.length - 1];
					OVXLog.d("INDUS","layerId::::"+layer_id);
					OVXView.ovx_instance.layerId=layer_id;
					String sip_server = token_layer.nextToken();
					String sip_server_port =token.nextToken();							
					OVXView.ovx_instance.sip_server=sip_server;
					OVXView.ovx_instance.sip_server_port=sip_server_port;
					token.nextToken();
					OVXView.ovx_instance.call_id=token.nextToken();
					// This last token must exist; if there is none, nextToken throws and the catch
					// below ends the call.
					token.nextToken();
					// Voice-profile calls are placed as audio only; all others are placed as audio
					// and video.
					if(!OVXView.ovx_instance.voiceProfile)
					{
						// parseInt throws on a non-numeric port, which also ends the call through
						// the catch below.
						OVXView.ovx_instance.placeSipCall(sip_server, Integer.parseInt(sip_server_port), OVXView.ovx_instance.getOvxUserId(), layerId, NgnMediaType.AudioVideo);						
					}
					else
					{
						OVXView.ovx_instance.placeSipCall(sip_server,Integer.parseInt(sip_server_port),OVXView.ovx_instance.getOvxUserId(),layerId,NgnMediaType.Audio);
						OVXLog.d("INDUS", "Making audio call");
					}
				}
				catch(Exception e)
				{
					OVXView.ovx_instance.resetState();
					OVXView.ovx_instance.exitCall();
					OVXLog.e("INDUS", "start call Exception" +":"+e.getMessage());
					e.printStackTrace();
					return;
				}
			}
		}
		else if(OVXView.http_action.equals("create_screen"))
		{
			try
			{				
				OVXLog.d("INDUS","Create Screen Response = "+result);					
				// ParseOVX holds the parsed reply statically, so the getValue calls below read
				// from this response.
				ParseOVX.setXMLData(result);
				String session_id=ParseOVX.getValue("sessionId");
				String screen_id=ParseOVX.getValue("screenId");				
				String errorReason = ParseOVX.getValue("errReason");
				String broadcasturl = ParseOVX.getValue("broadcastUrl");
				int timerVal = 2000;
				String retryTimerVal = ParseOVX.getValue("retryTimerVal");
				// The retry delay defaults to 2000 ms unless the reply gives retryTimerVal, and a
				// non-numeric value sends control to the catch.
				if (retryTimerVal != null) timerVal = Integer.parseInt(retryTimerVal);
				int code =ParseOVX.getRootAttribute("code");
				// Code 7 makes the call be scheduled again after the delay, and startCallFlag is
				// cleared without ending the call.
				if(code == 7)
				{
					OVXLog.d("INDUS","error code 7");
					OVXView.ovx_instance.scheduleCall(timerVal);
					OVXView.ovx_instance.startCallFlag=false;
					return;
				}
				// The broadcast URL is stored before the error check, so it is set even when
				// errReason then ends the call.
				OVXView.ovx_instance.setBroadcastUrl(broadcasturl);
                // Any non-blank errReason ends the call.
                if(errorReason != null && !errorReason.trim().equals(""))
                {
                	OVXView.ovx_instance.resetState();
        			OVXView.ovx_instance.exitCall();
                	OVXLog.e("INDUS", "create screen ERROR REASON:"+ errorReason);
                	return;
                }
                OVXView.ovx_instance.screen_id=screen_id;
                OVXView.ovx_instance.session_id=session_id;																		
				// The client name is escaped because it is placed inside the clientName element.
				String xml="<ovxRequest><add layerType='SIP IN'><src location='sip:user-android@videoservice.example'/></add><clientName>"+xmlEscape(OVXView.ovx_instance.getOvxUserName())+"</clientName><location></location></ovxRequest>";
				// http_action is switched before the new task starts so that both its background
				// step and its onPostExecute take the add_layer branches. The mode is set to
				// dial-in so that no client id in uri[3] is needed.
				OVXView.http_action = "add_layer";
				OVXView.ovx_instance.callMode="dial-in";
				new HttpRequestTaskPhone().execute(session_id, screen_id, xml);								
			}
			catch(Exception e)
			{
				OVXView.ovx_instance.resetState();
				OVXView.ovx_instance.exitCall();
				OVXLog.e("INDUS", "create screen"+":"+e);
			}
		}
		else if(OVXView.http_action.equals("add_layer"))
		{
			try
			{				
				OVXLog.d("INDUS","Add Layer Response = "+result);
				// A dial-out reply that reaches here is ignored; the reply that adds a dial-out
				// layer is handled at the top of this method.
				if(OVXView.ovx_instance.callMode.equals("dial-out"))
					return;
				ParseOVX.setXMLData(result);
				String layerurl=ParseOVX.getValue("layerUrl");				
				// Unlike start_call, layerUrl is expected without a "sip" prefix. For example
				// "12_34_5@srv:5060" gives layer "12_34_5", server "srv" and port "5060". A
				// missing layerUrl throws and ends the call through the catch.
				StringTokenizer token = new StringTokenizer(layerurl, ":");
				String sip_call =token.nextToken();
				StringTokenizer token_layer = new StringTokenizer(sip_call,"@");
				String layerId = token_layer.nextToken();
				if(layerId == null || layerId.length() == 0)
				{
					OVXView.ovx_instance.resetState();
					OVXView.ovx_instance.exitCall();
					return;
				}
				String[] ids = layerId.split("_");
				// As in start_call, fewer than two underscore-separated parts ends the call before
				// any SIP call is placed.
				if(ids.length == 0 || ids.length == 1)
				{
					OVXView.ovx_instance.resetState();
					OVXView.ovx_instance.exitCall();
					return;
				}
				OVXView.ovx_instance.screen_id=ids[0];
				String layer_id = ids[ids.length - 1];
				OVXLog.d("INDUS","layerId::::"+layer_id);
				OVXView.ovx_instance.layerId=layer_id;
				String sip_server = token_layer.nextToken();
				String sip_server_port =token.nextToken();							
				OVXView.ovx_instance.sip_server=sip_server;
				OVXView.ovx_instance.sip_server_port=sip_server_port;
				if(!OVXView.ovx_instance.voiceProfile)
					OVXView.ovx_instance.placeSipCall(sip_server, Integer.parseInt(sip_server_port), OVXView.ovx_instance.getOvxUserId(), layerId, NgnMediaType.AudioVideo);
				else
					OVXView.ovx_instance.placeSipCall(sip_server,Integer.parseInt(sip_server_port),OVXView.ovx_instance.getOvxUserId(),layerId,NgnMediaType.Audio);
			}
			catch(Exception e)
			{
				OVXView.ovx_instance.resetState();
				OVXView.ovx_instance.exitCall();
				OVXLog.e("INDUS", "add layer"+":"+e);
			}
		}
    }
}
