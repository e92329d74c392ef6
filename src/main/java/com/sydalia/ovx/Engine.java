/*
 * Loads the native libraries, creates the single engine instance, and shows or cancels status-bar
 * notifications for calls, messages, content sharing and chat. On the first getInstance call the
 * bundled .so files are copied into the app's data directory and loaded, picking the armv7-a build
 * when isCpuNeon() is true. The base engine is then initialized, the images are prepared and the
 * instance is built; with a voice profile, the codecs are narrowed to PCMU by default. The
 * notification methods share the base class's notification manager and started flag. The refresh
 * and cancel variants first check whether a matching session is still active.
 */
package com.sydalia.ovx;

import android.app.Notification;
import android.util.Log;
import android.widget.ProgressBar;

import com.sydalia.stack.NgnApplication;
import com.sydalia.stack.NgnEngine;
import com.sydalia.stack.OVXLog;
import com.sydalia.stack.media.NgnMediaType;
import com.sydalia.stack.sip.NgnAVSession;
import com.sydalia.stack.sip.NgnMsrpSession;
import com.sydalia.stack.utils.NgnConfigurationEntry;
import com.sydalia.stack.utils.NgnPredicate;
import com.sydalia.tinyWRAP.SipStack;
import com.sydalia.tinyWRAP.tdav_codec_id_t;
import com.sydalia.utils.AndroidUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;

import unnamed.RemoteVideoView;

public class Engine extends NgnEngine {
	private static final String tag = Engine.class.getCanonicalName();
	private static final String loungeName = "Lounge";
	
	private static final int avCallNotifId = 19833892;
    private static final int smsNotifId = 19833893;
    private static final int appNotifId = 19833894;
    private static final int contentShareNotifId = 19833895;
    private static final int chatNotifId = 19833896;
    
    /**
     * loadFiles reads from this directory, while copySoFilesToData writes under parentActivity's
     * package name, so both must name the same package for the loads to find the copied files.
     */
    private static final String dataDir = String.format("/data/data/%s", OVXView.package_name);
    
    private static final String nativeLibDir = dataDir;
    
    /**
     * Set to true only at the end of the first getInstance call that builds the instance; nothing
     * here resets it.
     */
    protected static boolean initialized;
    
    private static ProgressBar progressBar;
    
    public static void loadFiles() 
    {
    	// System.load throws UnsatisfiedLinkError if a file is missing, so copySoFilesToData must
    	// have run first; the utils library is loaded before tinyWRAP.
    	System.load(String.format("%s/%s", nativeLibDir, "libutils_armv5te.so"));
		OVXLog.d(tag, "CPU_Feature="+AndroidUtils.getCpuFeatures());
		if (NgnApplication.isCpuNeon()) {
			OVXLog.d(tag, "isCpuNeon()=YES");
			System.load(String.format("%s/%s", nativeLibDir, "libtinyWRAP_armv7-a.so"));
		}
    	else {
    		OVXLog.d(tag, "isCpuNeon()=NO");
    		System.load(String.format("%s/%s", nativeLibDir, "libtinyWRAP_armv5te.so"));
    	}
		
		// The base engine is initialized only after both libraries are loaded.
		NgnEngine.initialize();
    }
    
    /**
     * Creates a task that copies the native libraries to the data directory and loads them.
     * @return the task
     */
    public static TimerTask getCopyLoadFilesTask() {
    	// The task copies and then loads, in the same order as getInstance, but it does not create
    	// the engine instance.
    	return new TimerTask() {
			
			@Override
			public void run() {
				copySoFilesToData();
				Engine.loadFiles();
			} 
    	};
    }
    
    /**
     * Each library is copied only when its target file is absent, so a file left by an earlier run
     * is reused as is. Any exception is logged, and the remaining libraries in the array are then
     * not attempted.
     */
    public static void copySoFilesToData() {
		OVXLog.d("SDK_LOG", "copying so files ");
    	try {
    		// The resource names have no extension; the target file adds ".so", which is the name
    		// loadFiles expects.
    		String[] filesNamesToCopy  =  new String[3];
    		filesNamesToCopy[0] = "libtinyWRAP_armv5te";
    		filesNamesToCopy[1] = "libtinyWRAP_armv7-a";
    		filesNamesToCopy[2] = "libutils_armv5te";
    		for (int i = 0; i < filesNamesToCopy.length; i++) {
	    		File copy = new File("/data/data/" + OVXView.parentActivity.getPackageName() + "/"+filesNamesToCopy[i] +".so");
	
		    	if (!copy.exists()) {
		    		// the libraries are bundled as class loader resources
		    		InputStream  inputStream =OVXView.class.getClassLoader().
		    		getResourceAsStream("com/sydalia/ovx/"+filesNamesToCopy[i]);
				    // copied under another name first, so that a failed copy is never taken for the library
				    File part = new File(copy.getPath() + ".part");
				    OutputStream out=new FileOutputStream(part);
				    // A 1 MiB buffer, so a library of a few megabytes takes only a few reads.
				    byte buf[]=new byte[1024*1024];
				    int len;
				    // read returns -1 at end of stream, which ends the loop.
				    while((len=inputStream.read(buf))>0)
				    out.write(buf,0,len);
				    out.close();
				    inputStream.close();
				    // The rename runs only after both streams are closed, so the final name
				    // appears only once the whole file has been written.
				    part.renameTo(copy);
				    OVXLog.d("SDK_LOG", "referenced resource:::"+copy.getAbsoluteFile().toString()+"  size of file:::"+copy.length());
		    	}
	    	}
		    
    	} catch (Exception e) {
    		Log.e("SDK_LOG", "EXCEPTION on retrieveing resource" + e);
    	}
    }
    
    
    public static NgnEngine getInstance(){
    	
    	OVXLog.d("SDK_LOG", "inside getInstance()");
    	
    	// sInstance comes from the base class; the native setup below runs only while it is null.
    	if(sInstance == null){
    		OVXLog.d("SDK_LOG", "getInstance()");
    		copySoFilesToData();
    		OVXLog.d("SDK_LOG", "in getInstance() -- copySoFilesToData();");
    		loadFiles();
    		OVXLog.d("SDK_LOG", "in getInstance() -- loadFiles();;");
    		RemoteVideoView.extractAnimImage();
    		OVXView.prepareCountdownImage();
    		// Assigned before configureCodecs, which reads the configuration through
    		// NgnEngine.getInstance().
    		sInstance = new Engine();
    		OVXView.configureVideoQuality(true);
    		initialized = true;
    		if(OVXView.ovx_instance.voiceProfile){
    			configureCodecs();
    			OVXLog.d("SDK_LOG", " setting audio only codec ");
    		}
    	}
    	else OVXLog.d("SDK_LOG", "in getInstance() sInstance already initialized");
    			
    	return sInstance;
	}
    
    static void configureCodecs() {
    	// The default is set before the read, so a stored MEDIA_CODECS value still wins. With
    	// nothing stored, codecIntegerValue equals PCMU's swig value, and that value is what
    	// SipStack receives.
    	NgnConfigurationEntry.DEFAULT_MEDIA_CODECS = tdav_codec_id_t.tdav_codec_id_pcmu.swigValue();
		
		int codecIntegerValue = NgnEngine.getInstance().getConfigurationService().getInt(NgnConfigurationEntry.MEDIA_CODECS,
	            		NgnConfigurationEntry.DEFAULT_MEDIA_CODECS);
        SipStack.setCodecs_2(codecIntegerValue);
    }
    
    @Override
    public boolean start() {
    	return super.start();
    }
    
    @Override
    public boolean stop() {
    	return super.stop();
    }
    
    private void showNotif(int NOTIF_ID, int resId){
        // Before the engine has started, no notification is posted at all.
        if(!mStarted){
            return;
        }

        Notification notif = new Notification(resId, "", System.currentTimeMillis());

        // Posting with an id already in use replaces that notification, so each kind of session
        // keeps one entry.
        mNotifManager.notify(NOTIF_ID, notif);
    }

    public void showAppNotif(int resId, String content){
    	OVXLog.d(tag, "showAppNotif");
        showNotif(appNotifId, resId);
    }

    public void showAVCallNotif(int resId, String content){
        showNotif(avCallNotifId, resId);
    }

    public void cancelAVCallNotif(){
    	// The call notification stays up while any audio/video session is still active.
    	if (!NgnAVSession.hasActiveSession()) {
    		mNotifManager.cancel(avCallNotifId);
    	}
    }

    public void refreshAVCallNotif(int resId){
        // The notification is cancelled when no session is left; otherwise it is posted again with
        // the new icon.
        if (!NgnAVSession.hasActiveSession()) {
            mNotifManager.cancel(avCallNotifId);
            return;
        }

        showNotif(avCallNotifId, resId);
    }

    public void showContentShareNotif(int resId, String content){
        showNotif(contentShareNotifId, resId);
    }
    
    public void cancelContentShareNotif(){
    	// The predicate matches non-null MSRP sessions whose media type is file transfer, so the
    	// notification remains while any such transfer exists.
    	if(!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>(){
            @Override
            public boolean apply(NgnMsrpSession session) {
                return (session != null && NgnMediaType.isFileTransfer(session.getMediaType()));
            }
        })) {
    		mNotifManager.cancel(contentShareNotifId);
    	}
    }
    
    public void refreshContentShareNotif(int resId){
        if(!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>(){
            @Override
            public boolean apply(NgnMsrpSession session) {
                return (session != null && NgnMediaType.isFileTransfer(session.getMediaType()));
            }
        })) {
            mNotifManager.cancel(contentShareNotifId);
            return;
        }

        showNotif(contentShareNotifId, resId);
    }
    
    public void showContentChatNotif(int resId, String content){
        showNotif(chatNotifId, resId);
    }
    
    public void cancelChatNotif(){
    	// The same pattern as content sharing, but matching chat sessions instead.
    	if(!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>(){
            @Override
            public boolean apply(NgnMsrpSession session) {
                return (session != null && NgnMediaType.isChat(session.getMediaType()));
            }
    	})) {
    		mNotifManager.cancel(chatNotifId);
    	}
    }
    
    public void refreshChatNotif(int resId){
        // With no chat session the notification is removed; otherwise it is shown again with
        // resId.
        if(!NgnMsrpSession.hasActiveSession(new NgnPredicate<NgnMsrpSession>(){
            @Override
            public boolean apply(NgnMsrpSession session) {
                return (session != null && NgnMediaType.isChat(session.getMediaType()));
            }
        })) {
            mNotifManager.cancel(chatNotifId);
            return;
        }

        showNotif(chatNotifId, resId);
    }
    
    public void showSMSNotif(int resId, String content){
        showNotif(smsNotifId, resId);
    }
}
