/*
 * Lets the user drag and pinch-resize a remote video window. While a gesture runs, the live video
 * container is detached and a rounded placeholder image is drawn at offsetX, offsetY and
 * scaleFactor instead. When the finger lifts after a drag or scale, placeVideoViews rebuilds the
 * remote and local preview views at the new place and size and copies that geometry to the OVXView
 * instance. The placeholder comes from the path in OVXView.remote_animURL, which extractAnimImage
 * fills by copying a bundled resource. offsetX, offsetY and remoteVideoView are static, so every
 * instance shares them.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.sydalia.ovx.OVXView;
import com.sydalia.stack.OVXLog;
import com.sydalia.stack.sip.NgnAVSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

public final class RemoteVideoView extends FrameLayout{
	
	private FrameLayout rootView;

    private static final int INVALID_POINTER_ID = -1;
	/**
	 * Left edge of the placeholder in this view's coordinates (offsetY is the top edge). Being
	 * static, each new instance's constructor overwrites it for all instances.
	 */
	public static float offsetX;
	public static float offsetY;

    private float lastTouchX;
    private float lastTouchY;
    
    private Drawable imageDrawable;
    private ScaleGestureDetector scaleDetector;
    /**
     * View returned by the session's consumer preview; replaced each time placeVideoViews runs and
     * shared across instances.
     */
    public static View remoteVideoView;
    protected RelativeLayout videoContainer;
    private FrameLayout parentLayout;
    private FrameLayout.LayoutParams layoutParams;
    
    /**
     * Id of the finger that drives dragging; reset to INVALID_POINTER_ID on up and cancel.
     */
    private int activePointerId = INVALID_POINTER_ID;

    private float lastDownX,lastDownY;
    public float zoomLevel;
    /**
     * Multiplier on the placeholder's unscaled bounds; pinch scaling keeps it within 0.1 to 10
     * before the screen limits apply, and fitVideoToScreen sets it outright.
     */
    public float scaleFactor = 1.f;
    /**
     * True from a down event until a drag passes the threshold or scaling starts; on up, true
     * means the gesture counts as a tap, false means the video must be rebuilt.
     */
    private boolean clickPending;
    private boolean moved;
    private Timer timer;
    private Activity activity;
    private boolean zoomOnDoubleTap;
    private boolean menuOnDoubleTap;
    private String imageUrl;
    private File imageFile;
    private boolean bitmapLoaded=false;
    private boolean touchIdle;
    /**
     * True while videoContainer sits in its original parent; each detach step checks it so the
     * container is removed only once.
     */
    private boolean videoAttached;
    /**
     * Unscaled placeholder size in pixels: the constructor's float width and height, truncated to
     * int.
     */
    private int viewWidth;
    private int viewHeight;
    
    private NgnAVSession avSession;
    public View localPreviewView;
    	
	/**
	 * The context must be an Activity, since it is cast and later used for display size and
	 * resources. w and h fix the placeholder size and x1, y1 its start position; vidCon must be a
	 * RelativeLayout and pLayout a FrameLayout.
	 */
	public RemoteVideoView(Context context,float w, float h,float x1,float y1,View vidCon,View localPreview, View pLayout,boolean zoomOnDoubleTap, boolean menuOnDoubleTap ) {
	
		super(context);
		
		// FrameLayout is a ViewGroup, which skips onDraw by default; without this the placeholder
		// would never be drawn.
		setWillNotDraw(false);
		
		activity =(Activity)context;   
		
	    if(OVXView.remote_animURL!=null){
	    	OVXLog.d("INDUS", "Creating drawable from image:"+OVXView.remote_animURL);
	    }
	    this.viewHeight=(int)h;
	    this.viewWidth=(int)w;
	  
	    this.zoomOnDoubleTap=zoomOnDoubleTap;
	    this.menuOnDoubleTap=menuOnDoubleTap;
	    this.offsetX=x1;
	    this.offsetY=y1;
	    
	    scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

	    rootView=this;
		// imageDrawable is still null here, so the constructor always builds the placeholder.
		if (imageDrawable == null) {
	    	OVXLog.d("INDUS"," ovx_instance:"+OVXView.ovx_instance );
		   	Bitmap bmpSource;
			// If the image at remote_animURL cannot be decoded, a blank transparent bitmap of the
			// view size is used, so the drawable always exists.
			if(null==(bmpSource=BitmapFactory.decodeFile(OVXView.remote_animURL))) {		
		    	bmpSource = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_8888);  
			}		
			
			bmpSource=createRoundedBitmap( bmpSource,  Color.LTGRAY,0.0f ,5.0f, this.activity);
			imageDrawable = new BitmapDrawable(this.getResources(), bmpSource); 
			OVXLog.d("INDUS", "Using image for gesture --- animurl:"+OVXView.remote_animURL+"bmpSource in remoteView:"+bmpSource);
	    }
	    // The bounds stay at the unscaled size; scaling happens only through the canvas in onDraw
	    // and through scaleFactor in size calculations.
	    imageDrawable.setBounds(0, 0, this.viewWidth, this.viewHeight); 		
	    this.videoContainer=(RelativeLayout)vidCon;
	    this.parentLayout=(FrameLayout)pLayout; 
	    touchIdle=true;
	    this.videoAttached=true;
	    localPreviewView=localPreview;
		}
	
	/**
	 * Returns a new bitmap of the same size: the source clipped to a rounded rectangle, then
	 * outlined by a light-gray stroke. With the callers' corner radius of 0, the shape is a plain
	 * rectangle.
	 */
	private static Bitmap createRoundedBitmap(Bitmap bitmap, int color, float cornerRadiusDp, float borderSizeDp, Context context) {
        // Convert dp sizes to pixels and create empty bitmap
        int borderSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderSizeDp, context.getResources().getDisplayMetrics());
        int cornerRadiusPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cornerRadiusDp, context.getResources().getDisplayMetrics());
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        

        final Paint border = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        // Fill canvas with color (instead border)
        border.setAntiAlias(true);
        border.setColor(Color.LTGRAY);
        border.setStyle(Style.FILL);

        // Draw transparent background
        canvas.drawARGB(0, 0, 0, 0);

        // Draw canvas region with colored rectangle (border)
        canvas.drawRoundRect(rectF, cornerRadiusPx, cornerRadiusPx, border);

        // Draw original bitmap inside the filled region
        border.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // With SRC_IN, the source pixels are kept only where the fill was drawn, which clips the
        // image to the rounded shape.
        canvas.drawBitmap(bitmap, rect, rect, border);

        // Draw the border stroke around the bitmap
        border.setColor(Color.LTGRAY);
        border.setStyle(Style.STROKE);
        // The stroke is centered on the bitmap edge, so only half of it shows. At a density of 2,
        // 5 dp becomes 10 px, and about 5 px of border are visible inside.
        border.setStrokeWidth(borderSizePx);
        canvas.drawRoundRect(rectF, cornerRadiusPx, cornerRadiusPx, border);

        return output;
    }
	
	/**
	 * Points OVXView.remote_animURL at an image file in the app's data directory. An existing file
	 * is reused as is; otherwise the bundled resource is copied there first.
	 * OVXView.parentActivity must already be set.
	 */
	public  static void extractAnimImage(){
		InputStream is;
		try {
				
				File outFile = new File("/data/data/"+OVXView.parentActivity.getPackageName()+"/ovx_countdown_static.png");
				if(outFile.exists()){
			    OVXView.remote_animURL=outFile.getAbsoluteFile().toString();
			    return;
			    }
			    
		     	
			 	is = OVXView.class.getClassLoader().getResourceAsStream("com/sydalia/ovx/ovx_countdown_static.png");
			 	// copied under another name first, so that a failed copy is never taken for the image
			 	File part = new File(outFile.getPath() + ".part");
			 	OutputStream out= new FileOutputStream(part);
			 	byte buf[]=new byte[1024*1024];
			 int len;
			 // read returns -1 at the end of the stream, which ends the loop; data is copied in
			 // chunks of up to 1 MB.
			 while((len=is.read(buf))>0)
			    out.write(buf,0,len);
			 out.close();
			 is.close();
			 part.renameTo(outFile);
			 OVXLog.d("INDUS", "referenced resource:::"+outFile.getAbsoluteFile().toString()+"  size of file:::"+outFile.length());
			 
			 OVXView.remote_animURL=outFile.getAbsoluteFile().toString();
			    
		     outFile.getAbsoluteFile().canExecute();
		     outFile.getAbsoluteFile().canRead();
		     outFile.getAbsoluteFile().canWrite();
		     
		     OVXLog.d("INDUS", "Image Loaded");
		     
		} catch (Exception e) {
			
			// Any failure, including a missing resource that leaves the stream null, is only
			// logged. If it happens before the assignment, remote_animURL keeps its earlier value.
			OVXLog.e("INDUS","EXCEPTION on retrieveing resource"+e);
		} 
	}
	
	
	
	final Handler handler = new Handler();
	/**
	 * Rebuilds the video views at the scaled size last computed in onTouchEvent. Drags, double-tap
	 * zoom and drag-end each remove it from the handler before acting.
	 */
	Runnable singleTapRunnable = new Runnable() {	
	    @Override
	    public final void run() {
	    	
	    		OVXLog.d("INDUS", "recreatevideo on single tap ");
	    		placeVideoViews(scaledWidth,scaledHeight);	    		
	    }
	};
	
	/**
	 * Tap-ups counted toward a double tap; reset to 0 after a double tap and to 1 when the second
	 * tap comes too late.
	 */
	int tapCount=0;
	long lastTapTime, lastDuration;
	 /**
	  * Every event goes to the scale detector first. Then the scaled placeholder size is
	  * recomputed from the drawable bounds: 320 by 240 at scaleFactor 1.5 gives 480 by 360.
	  * Returning true keeps the rest of the gesture coming to this view.
	  */
	 @Override
	    public final boolean onTouchEvent(MotionEvent ev) {
		    scaleDetector.onTouchEvent(ev);
		    final int action = ev.getAction();   
		    Rect dirty=new Rect();
		    if(imageDrawable!=null)
		    	imageDrawable.copyBounds(dirty);
		    
		    scaledHeight=(int)(dirty.height() * scaleFactor);
		    scaledWidth=(int)(dirty.width() * scaleFactor);

		    switch (action & MotionEvent.ACTION_MASK) {
			    case MotionEvent.ACTION_DOWN: { 	            	
			            touchIdle=false;
			            clickPending=true;
			            final float x = ev.getX();
				        final float y = ev.getY();
				        lastDownX = x;
				        lastDownY = y;
				        lastTouchX = x;
				        lastTouchY = y;
				        activePointerId = ev.getPointerId(0);
				        // A down more than 30 px outside the placeholder is refused, and returning
				        // false means this view gets no further events of that gesture. With
				        // offsetX 100 and scaledWidth 200, x from 70 to 330 is accepted.
				        if (x < (offsetX - 30.0f) || x > (offsetX + scaledWidth + 30.0f) || y < (offsetY - 30.0f) || y > (offsetY + scaledHeight + 30.0f)) {
				            return false;
				        }	    
			            break;
		        }	 
		        case MotionEvent.ACTION_UP :{	 
		         
		        	// Only a tap, with no drag past the threshold and no scaling, is counted.
		        	// After a drag or scale, the else branch rebuilds the video at the new place
		        	// instead.
		        	if(clickPending)
		        	{
		        		
		        		tapCount++;
		        		// First tap: records its time and notifies the click listener.
		        		if(tapCount==1)
		        		{
		        			lastTapTime=System.currentTimeMillis();
		        			OVXLog.d("INDUS", "in remoteview ---  single tap gesture ");
		        			if(OVXView.ovx_instance.clickListener !=null)
		        				OVXView.ovx_instance.clickListener.onPointerUp(); 
		        			break;
		        		}
		        		
		        		else if(tapCount==2){
		        				
		        			long dur =System.currentTimeMillis()-lastTapTime;
		        			OVXLog.d("INDUS", "in remoteview ---  second click on tap  duration:"+dur);
		        			// Taps more than 1100 ms apart are not a double tap, and the second
		        			// becomes a new first tap. Ups at 0 and 800 ms form a double tap; ups
		        			// at 0 and 1500 ms do not.
		        			if(dur>DOUBLE_TAP_TIMEOUT_MS)
		        				{
		        				OVXLog.d("INDUS", "in remoteview ---  double tap gesture too late");
		        				
		        				if(OVXView.ovx_instance.clickListener !=null)
				        			OVXView.ovx_instance.clickListener.onPointerUp(); 
		        				tapCount=1;
		        				lastTapTime=System.currentTimeMillis();
		        				break;
		        				}
		        			
		        			OVXLog.d("INDUS", "in remoteview ---  double tap gesture ");
			        			// Exactly one of the two flags must be set for a double tap to
			        			// act; with both or neither set, only the count is reset.
			        			if(clickPending && !menuOnDoubleTap && zoomOnDoubleTap){		        		
				        			handler.removeCallbacks(singleTapRunnable);
				        			
				        			// Zoom mode fits the video to the screen, and fitVideoToScreen
				        			// rebuilds the video views itself.
				        			fitVideoToScreen();
				        			if(OVXView.ovx_instance.clickListener !=null)
				        			OVXView.ovx_instance.clickListener.onDoubleClick(); 
				        			tapCount=0;
				        			break;
				        		}
			        			
				        		else if(clickPending && !zoomOnDoubleTap && menuOnDoubleTap){
				        			OVXView.ovx_instance.showOVXMenu();				        			
					        	}  
				        		tapCount=0;
		        		}
		        	
		        	}	else{
		        			// A drag or scale has just ended, so the placeholder's current offsets
		        			// and scaled size become the new video geometry.
		        			handler.removeCallbacks(singleTapRunnable);	        			
		        			placeVideoViews(scaledWidth,scaledHeight); 
		        			
		        	}	
		            activePointerId = INVALID_POINTER_ID;
		            break;
		        }	    
		        
		        case MotionEvent.ACTION_MOVE: {	      
			            // Coordinates come from the active finger, so a second finger joining for
			            // a pinch does not move the placeholder.
			            final int pointerIndex = ev.findPointerIndex(activePointerId);
				        final float x = ev.getX(pointerIndex);
				        final float y = ev.getY(pointerIndex);

				        // While a pinch runs, the offsets stay put and only scaleFactor changes,
				        // in ScaleListener.
				        if(!scaleDetector.isInProgress()){
					       
					        handler.removeCallbacks(singleTapRunnable);
				            // Moves the placeholder by the distance since the last event; the
				            // offsets change even before the drag threshold is passed.
				            final float dx = x - lastTouchX;
				            final float dy = y - lastTouchY;
				            moved=true;
				            offsetX += dx;
				            offsetY += dy;
				            
				            if(clickPending)
				        	{
					            // The threshold is the sum of horizontal and vertical distance
					            // from the down point. Moving 12 px right and 9 px down gives 21,
					            // more than 20, so the drag begins and the live video is hidden.
					            if (Math.abs(ev.getX() - lastDownX) + Math.abs(ev.getY() - lastDownY) > 20) {
					            	// detach the video views while dragging
					            	if(videoAttached){
					            		// Detaching empties the container and removes it from its
					            		// parent. parentLayout then points at this view, where
					            		// placeVideoViews later re-adds the container.
					            		videoContainer.removeAllViews();
								    	parentLayout.removeView(videoContainer);
								    	videoAttached=false;
								    	parentLayout=this;
				            		}	
				            		if(OVXView.ovx_instance.islocalPreview)
				            			localPreviewView.setVisibility(INVISIBLE);
								    if(videoContainer!=null)
								    	videoContainer.setVisibility(GONE);
								    OVXLog.d("INDUS", "setting click_flag to false --- condition1");	                  
					            	clickPending=false;
					            }
				        	}
				            // Redraws the placeholder at the new offsets.
				            invalidate();
				            if(OVXView.ovx_instance.clickListener !=null)
			        			OVXView.ovx_instance.clickListener.onMove(); 
			        	}else{
			        	
			        		// Scaling always counts as movement, so the live video is hidden at
			        		// once, with no distance threshold.
			        		moved=true;
				        
			        		// detach the video views while scaling
				            if(videoAttached){
				            	
			            		videoContainer.removeAllViews();
						    	parentLayout.removeView(videoContainer);
						    	videoAttached=false;
						    	parentLayout=this;
			            	}	
						    
			        		if(OVXView.ovx_instance.islocalPreview)
			        			localPreviewView.setVisibility(INVISIBLE);
						    if(videoContainer!=null)
						    	videoContainer.setVisibility(GONE);
						    OVXLog.d("INDUS", "setting click_flag to false --- condition2");
						    clickPending=false;
						    
						    if(OVXView.ovx_instance.clickListener !=null)
			        			OVXView.ovx_instance.clickListener.onScale();							    
			        	}
				            
				        // Stored in both branches so the next drag step measures from here and
				        // does not jump after a pinch.
				        lastTouchX = x;
				        lastTouchY = y;
			            break;
		        }	
		        
		        case MotionEvent.ACTION_CANCEL: {	            
		            activePointerId = INVALID_POINTER_ID;	            
		            break;
		        }
		        
		        case MotionEvent.ACTION_POINTER_UP: {	            
		            // The index of the lifted pointer is packed into the action bits.
		            final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
		                    MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		            final int pointerId = ev.getPointerId(pointerIndex);
		            // If the lifted finger was driving the drag, the other of the first two
		            // fingers takes over. Its position becomes the new reference, which avoids a
		            // jump on the next move.
		            if (pointerId == activePointerId) {
		                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
		                lastTouchX = ev.getX(newPointerIndex);
		                lastTouchY = ev.getY(newPointerIndex);
		                activePointerId = ev.getPointerId(newPointerIndex);
		            }
		            break;
		        }	    
	        }     
		    return true;
		}	 
	    
    /**
     * Draws only the placeholder: translating and then scaling puts its top-left corner at
     * offsetX, offsetY with its size multiplied by scaleFactor. save and restore keep the
     * transform from leaking into later drawing.
     */
    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);	 
        canvas.save();  
        	activity.getWindowManager().getDefaultDisplay().getWidth();
    		activity.getWindowManager().getDefaultDisplay().getHeight();
        	
        	
        	canvas.translate(offsetX, offsetY);
        	canvas.scale(scaleFactor, scaleFactor);
            imageDrawable.draw(canvas);
         
        canvas.restore();
    }
    
    
	private int scaledHeight;
    private int scaledWidth;

    /**
     * Rebuilds the live video at the given size and the current offsets. The container is detached
     * if still attached, emptied of the old remote and local views, and re-added to parentLayout
     * with fresh views from the AV session. Does nothing while the OVXView instance has video
     * paused.
     */
    synchronized private void placeVideoViews(int scaledWidth,int scaledHeight)
    {	
    	if(OVXView.ovx_instance.video_pause)
    		return;
    		
    		if(videoAttached){
        		videoContainer.removeAllViews();
		    	parentLayout.removeView(videoContainer);
		    	videoAttached=false;
		    	parentLayout=this;
        	}	
		    if(videoContainer!=null){
		    	videoContainer.setVisibility(VISIBLE);
		    	videoContainer.removeView(remoteVideoView);
		    	if(localPreviewView!=null)
		    		videoContainer.removeView(localPreviewView);
		    }
		    // Removed here too so the container has no parent before the addView below, because a
		    // view may have only one parent.
		    parentLayout.removeView(videoContainer);
    		// Asks the session for the remote video view on every rebuild.
    		remoteVideoView=OVXView.avSession.startVideoConsumerPreview();
    		// The container is placed by left and top margins under top-left gravity. The remote
    		// view inside is 5 px smaller each way and centered, which leaves a thin frame around
    		// it.
    		layoutParams = new FrameLayout.LayoutParams(scaledWidth,scaledHeight);
    		rlp = new RelativeLayout.LayoutParams(scaledWidth-5,scaledHeight-5);
    		
    		rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
    		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		rlp.addRule(RelativeLayout.CENTER_VERTICAL);
    		layoutParams.setMargins((int)offsetX, (int)offsetY, 0, 0);
    		layoutParams.gravity=(Gravity.LEFT | Gravity.TOP);
    		
    		
               	
    	// The local preview is shown only when it is enabled and isPacketTimerSet is false.
    	if(OVXView.ovx_instance.islocalPreview && !OVXView.ovx_instance.isPacketTimerSet){
		    
		    localPreviewView=OVXView.avSession.startVideoProducerPreview();
    		OVXLog.d("INDUS", "in remoteview adding localScaleX and localScaleY:"+rlp.width+":"+rlp.height+":"+rlp.width*OVXView.ovx_instance.localScaleX+":"+rlp.height*OVXView.ovx_instance.localScaleY);
    		lrlp = new RelativeLayout.LayoutParams((int)OVXView.ovx_instance.getLocalViewWidth(),(int)OVXView.ovx_instance.getLocalViewHeight());
    		
    		// A local preview wider than 80% of the video gets a 3 px inset. With scaledWidth 400,
    		// a 350 px wide preview passes 320 and takes the padded margins.
    		if(OVXView.ovx_instance.getLocalViewWidth()>0.8*scaledWidth){
    			OVXLog.d("INDUS", "recreatevideo localview with padding");    		
	    		// The stored local position is multiplied by scaleFactor, so the preview keeps its
	    		// place within the resized video.
	    		lrlp.leftMargin=(int)((OVXView.ovx_instance.localX+3)*scaleFactor);
	    		lrlp.topMargin=(int)((OVXView.ovx_instance.localY+3)*scaleFactor);
	    		lrlp.rightMargin=3;
	    		lrlp.bottomMargin=3;
	    		}
    		else{
    			OVXLog.d("INDUS", "recreatevideo localview without padding");    		
	    		lrlp.leftMargin=(int)((OVXView.ovx_instance.localX)*scaleFactor);
	    		lrlp.topMargin=(int)((OVXView.ovx_instance.localY)*scaleFactor);
	    		lrlp.rightMargin=0;
	    		lrlp.bottomMargin=0;
    		}
    		// A view can have only one parent, so it is removed from any current parent before
    		// being added here.
    		if(localPreviewView.getParent()!=null)
    			((ViewManager)localPreviewView.getParent()).removeView(localPreviewView); 
			videoContainer.addView(localPreviewView,lrlp);
			videoContainer.bringChildToFront(localPreviewView);
    		
    	}
    	
    		// The same single-parent rule applies to the remote view.
    		if(remoteVideoView.getParent()!=null)
    			((ViewManager)remoteVideoView.getParent()).removeView(remoteVideoView); 
    	
    		videoContainer.addView(remoteVideoView,rlp);
    		// The container goes back into parentLayout at the new margins; after any detach,
    		// parentLayout is this view.
    		parentLayout.addView(videoContainer,layoutParams); 
    		videoContainer.requestLayout();
    		videoContainer.bringToFront();
		    // All eight corner radii are zero, so the border shape is a plain rectangle.
		    float[] inset=new float[]{0,0,0,0,0,0,0,0};
    		RoundRectShape rr =new RoundRectShape(inset, null, null);
    	    
			BorderDrawable border = new BorderDrawable(rr, 0,Color.LTGRAY,6);
    		videoContainer.setBackgroundDrawable(border);
        
			// Publishes the new pixel offsets and scaled size to the OVXView instance.
			OVXView.ovx_instance.remoteX=offsetX;
			OVXView.ovx_instance.remoteY=offsetY;
			OVXView.ovx_instance.remoteHeight=scaledHeight;
			OVXView.ovx_instance.remoteWidth=scaledWidth;
			
			if(OVXView.ovx_instance.clickListener !=null)
    			OVXView.ovx_instance.clickListener.onPointerUp(); 
			OVXLog.d("INDUS", "remotewidth:"+OVXView.ovx_instance.remoteWidth+"-- remoteHeight:"+OVXView.ovx_instance.remoteHeight);
    	}
    
	/**
	 * Layout params last used for the local preview (lrlp) and the remote view (rlp) in
	 * placeVideoViews.
	 */
	private RelativeLayout.LayoutParams lrlp;
	private RelativeLayout.LayoutParams rlp;
    
    /**
     * Builds the placeholder the same way the constructor does, but only when none exists, then
     * resets its bounds to the unscaled size.
     */
    private void loadGestureImage() {
		if (imageDrawable == null) {
	    	OVXLog.d("INDUS"," ovx_instance:"+OVXView.ovx_instance );
		   	Bitmap bmpSource;
			if(null==(bmpSource=BitmapFactory.decodeFile(OVXView.remote_animURL))) {		
		    	bmpSource = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_8888);  
			}		
			
			bmpSource=createRoundedBitmap( bmpSource,  Color.LTGRAY,0.0f ,5.0f, this.activity);
			imageDrawable = new BitmapDrawable(this.getResources(), bmpSource); 
			OVXLog.d("INDUS", "Using image for gesture --- animurl:"+OVXView.remote_animURL+"bmpSource in remoteView:"+bmpSource);       
		}		
	    imageDrawable.setBounds(0, 0, this.viewWidth, this.viewHeight);
	
	}
    
    /**
     * Always builds a new placeholder drawable from remote_animURL, falling back to a blank
     * bitmap. Unlike the constructor it sets no bounds, so the caller must set them before
     * drawing.
     */
    public final Drawable createGestureDrawable(){
   	 Bitmap bmpSource;
	
	   	
		if(null==(bmpSource=BitmapFactory.decodeFile(OVXView.remote_animURL)))
		 {
			   	
			bmpSource = Bitmap.createBitmap(this.viewWidth, this.viewHeight, Bitmap.Config.ARGB_8888);
		 }
     
		bmpSource=createRoundedBitmap( bmpSource,  Color.LTGRAY,0.0f ,5.0f, this.activity);
		Drawable imgDrawable = new BitmapDrawable(this.getResources(), bmpSource); 
		OVXLog.d("INDUS", "Using image for gesture --- animurl:"+OVXView.remote_animURL+"bmpSource in remoteView:"+bmpSource);       

   	return imgDrawable;
   }
   
    
    /**
     * Puts any view into the video container, first removing it from its current parent because a
     * view can have only one.
     */
    public final void addExternalView(View view, ViewGroup.LayoutParams params){
    	
    	if(view.getParent()!=null)
    		((ViewGroup)view.getParent()).removeView(view); 
    	OVXLog.d("INDUS", "adding external view in remoteView");  
    	videoContainer.addView(view, params);
    	videoContainer.requestLayout();
    }
    
    /**
     * Sizes the video to a 4:3 frame built on a 320 by 240 base. It fills the screen width in
     * portrait or nearly the full height in landscape, is centered, sets scaleFactor to match, and
     * then rebuilds the video views.
     */
    private void fitVideoToScreen(){
		
        
    	int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		
		float widthVariableRatio=screenWidth/(float)320;
		float heightVariableRatio=screenHeight/(float)240;
		OVXLog.d("INDUS", "width variable ratio  :::"+widthVariableRatio);
		OVXLog.d("INDUS", "height variable ratio  :::"+heightVariableRatio);
		
			// Portrait example on a 1080 by 1920 screen: the ratio is 3.375, the height 810, and
			// offsetY is (1920-810)/2 = 555.
			if(activity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){	
		        scaledWidth = screenWidth;
		        scaledHeight = (int)(240*widthVariableRatio);
				offsetY=(int)((screenHeight-scaledHeight)/2);
				offsetX=0;
			}
			else{
				// Landscape example on a 1920 by 1080 screen: the width is 320 times 4.5 = 1440,
				// the height 1069, and offsetX is 240.
				scaledWidth = (int)(320*heightVariableRatio);
		        scaledHeight = (int)(screenHeight*0.99);
				offsetX=(int)((screenWidth-scaledWidth)/2);
				offsetY=0;
			}
    	// scaleFactor follows from the width alone, so the placeholder matches the video width;
    	// viewWidth 320 and scaledWidth 1440 give 4.5.
    	scaleFactor=(float)scaledWidth/(float)viewWidth;
    	invalidate();
    	OVXLog.d("INDUS", "mScaleFactor:"+this.scaleFactor);
    	
    	placeVideoViews(scaledWidth,scaledHeight);
	}

    
    /**
     * Longest gap in milliseconds between two tap-ups that still counts as a double tap.
     */
    static final int DOUBLE_TAP_TIMEOUT_MS=1100;
    
    
//----------------------------------------------------------------------------------------------------------------------------------------------------------------
//												SCALE DETECTOR
//--------------------------------------------------------------------------------------------------------------------------------------------------------------
    
    
    
    final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    	
        private Matrix matrix=new Matrix(); 
        
        /**
         * Multiplies scaleFactor by the pinch step and clamps it to 0.1 to 10. It then keeps the
         * placeholder within screen limits: in portrait its height may not reach the screen height
         * plus 100 px, and in landscape its width may not reach the screen width plus 100 px. In
         * both cases its height may not fall below 200 px.
         */
        public final boolean onScale(ScaleGestureDetector detector) {
            scaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(0.1f, Math.min(scaleFactor, 10.0f));
            
            
             if(imageDrawable!=null){
        	   Rect dirty=new Rect();
              imageDrawable.copyBounds(dirty);
              // Sizes after this step, taken from the unscaled bounds. At 240 px high and factor
              // 0.5 the height is 120, below 200, so the factor is raised to 200/240, about 0.83.
              int tempDirtyHeight=(int)(dirty.height()*scaleFactor);
              int tempDirtyWidth=(int)(dirty.width()*scaleFactor);
              
                   // Portrait here means the screen is taller than it is wide.
                   if(OVXView.ovx_instance.getScreenHeight()>OVXView.ovx_instance.getScreenWidth())
                  {
                  
	        	    	   if(tempDirtyHeight>=OVXView.ovx_instance.getScreenHeight()+100)
	        	    		   scaleFactor=(OVXView.ovx_instance.getScreenHeight()+100)/dirty.height();
	        	    	else if(tempDirtyHeight<200)
	        	    		scaleFactor=(float)200/dirty.height();
	                }
                  else
	                  if(tempDirtyWidth>=OVXView.ovx_instance.getScreenWidth()+100)
	        	    		scaleFactor=(OVXView.ovx_instance.getScreenWidth()+100)/dirty.width();
	        	    	else if(tempDirtyHeight<200)
	        	    		scaleFactor=(float)200/dirty.height();
        	    }
            // Redraws at the new scale; returning true makes the detector measure the next step
            // from this one.
            invalidate();
            return true;
        }
    }
}
