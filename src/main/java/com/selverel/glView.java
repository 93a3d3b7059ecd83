/*
 * An OpenGL ES 2.0 surface view that acts as its own renderer and forwards touch, pen,
 * accelerometer, surface and pause/resume events to a native engine through JNI. Touch events on
 * the UI thread become per-pointer begin, move and end calls, with y flipped into GL space, and
 * the UI thread then waits on drawWaiter until a frame is drawn. onDrawFrame records the render
 * thread, runs queued runnables once native reports its root view, draws, and requests another
 * frame when native asks. After a frame, the delegate's onRender is posted to the handler, with at
 * most one post pending at a time. Native calls are bracketed by check(), which throws unless
 * jniCheck() returns 3.
 */
package com.selverel;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;

import com.selverel.hairstyles.common.libs.thread.ThreadWaiter;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.thread.OperationQueue;
import com.selverel.utils.DeviceInfo;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class glView extends GLSurfaceView implements GLSurfaceView.Renderer, AccelerometerManager.Listener , SignalManager.SignalListener{

	/**
	 * Handle returned by newJNIState() in the constructor and handed out by getNativeState(); Java
	 * never reads its contents.
	 */
	long nativeState;
	private static String TAG;
	public static native void registerNatives();
	
	native long newJNIState();
	
	
	public interface Delegate{
		
		public void onRender(glView glview);
		public void onRenderBegan(glView glview);
	}
	

	
	/**
	 * registerNatives() runs before any other native call, and oldX/oldY start at -1, meaning no
	 * pointer is down. RENDERMODE_WHEN_DIRTY means frames are drawn only after requestRender().
	 * setEGLConfigChooser(false) asks for a config without a depth buffer.
	 */
	public glView(Context context) {
		super(context);
		handler=new Handler();
		
		registerNatives();
		
		for (int i=0; i<oldX.length; i++){
			oldX[i]=-1;
			oldY[i]=-1;
		}
				
		nativeState=newJNIState();
		if(detectOpenGLES20()==false){
			throw new RuntimeException("opengl does not support 2.x");
		}
		else{
			
			setEGLContextClientVersion(2);
			
			setEGLConfigChooser( false );
			
			setRenderer(this);
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);		
			jniSetPPC(DeviceInfo.ppc());
			
			check();

		}
		
	}

	public void setglViewDelegate(Delegate del){
		this.delegate=del;
	}
	
	
	Delegate delegate;
	
	Thread renderThread;
	
	
	
	
	OperationQueue renderThreadQueue=new OperationQueue();
	
	ThreadWaiter drawWaiter=new ThreadWaiter();
	ThreadWaiter delegateWaiter=new ThreadWaiter();

	/**
	 * Before the first onDrawFrame, renderThread is null and no render is requested, so the
	 * runnable waits in the queue. Queued runnables only run inside onDrawFrame once renderReady
	 * is true.
	 */
	public void postOnRenderThread(Runnable run){
		renderThreadQueue.addOperation(run, 1, true);
		if(renderThread!=null){
			this.requestRender();
		}
	}
	
	public long getNativeState(){
		return nativeState;
	}
	
	/**
	 * Determine if the opengl 2 context is available
	 */
	private boolean detectOpenGLES20() {
		ActivityManager am =
				(ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 is 2.0.
		return (info.reqGlEsVersion >= 0x20000);
	}
	
	@TargetApi(14)
	public int isPen(final MotionEvent event){
		int ret=0;
		boolean penActiveOn=false;
		boolean btnPressed=false;
		
		if(DeviceInfo.getAPILevel()>=14){		
			if(event.getToolType(0)==MotionEvent.TOOL_TYPE_STYLUS){
				penActiveOn=true;	
			}

		}
		else if(DeviceInfo.getAPILevel()>=10){ //deprecated override of the aboves
			int META_STYLUS_ON=0x200;
			int META_STYLUS_BUTTON_ON=0x800;

			if ((event.getMetaState() & META_STYLUS_ON) != 0) {
				penActiveOn = true;
			}
			if (penActiveOn
					&& (event.getMetaState() & META_STYLUS_BUTTON_ON) != 0) {
				btnPressed = true;
			}
			
		}
		if(!btnPressed){
			if(penActiveOn){
				ret=1;
			}
		}
		else{
			ret=2;
		}
		
		return ret;//0 == finger, 1 == pen, 2 == pen btn pressed
	}
	
	
    @Override
	public boolean onKeyDown(int keycode, KeyEvent evt)
    {
    	Log.d(TAG, "got keyDown event "+evt.getAction());
        
        return true;
    }
    
    @Override
    public boolean onKeyPreIme (int keyCode, KeyEvent k){
    	Log.d(TAG, "got keyPreIme "+keyCode);

    	return false;
    }
	
    @Override
    public boolean onGenericMotionEvent  (MotionEvent event){
    	
		Log.d(TAG,"got generic event "+event.getActionMasked());
    	
    	return true;
    }
    
	@Override
	public boolean onTouchEvent(final MotionEvent event){
		boolean processed=true;

		
		
		check();
			
				int penState=isPen(event);
		        // This switch only logs, except for ACTION_CANCEL, which ends all pointers and
		        // returns early.
		        switch(event.getAction()&MotionEvent.ACTION_MASK){


		        case MotionEvent.ACTION_CANCEL:
		        	// A cancelled gesture ends every pointer in native and clears oldX/oldY, then
		        	// returns false.
		        	for (int i = 0; i < event.getPointerCount(); i++) {
		        		int pID = event.getPointerId(i);
		        		// The y value is flipped the same way as for other touches.
		        		jniTouchEnd(event.getX(i), getHeight() - event.getY(i) - 1, 1f, pID, event.getEventTime() / 1000.0);
		        		oldX[pID] = -1;
		        		oldY[pID] = -1;
		        	}
		        	check();
		        	return false;
		        	
		        case MotionEvent.ACTION_DOWN:

		         case MotionEvent.ACTION_POINTER_DOWN:
		        	 Log.d(TAG,"action down");
		         break;

		        case MotionEvent.ACTION_UP:
		         case MotionEvent.ACTION_POINTER_UP:
		        	 Log.d(TAG,"action up");
			         break;
		        case MotionEvent.ACTION_MOVE:
		        	
		        	break;
		         default:
		        	Log.d(TAG,"unknown event "+(event.getAction()&MotionEvent.ACTION_MASK));
		        }
	
		        // For pen input the parent is kept from intercepting the stroke, and native gets
		        // the pressure and pen state before the per-pointer calls.
		        if(penState>0){
		        	
		        	getParent().requestDisallowInterceptTouchEvent(true);
		        	
			        if (penState==2 ){
			        	Log.d(TAG, "button pressed detected");
			        }	        
			        
		            jniUsingPen(event.getPressure(), penState);
					check();
		        	
		        }
		        	
		        if(event.getPointerCount()==0){
		        	Log.d(TAG,"WTF its 0");
		        }
		        // Reads the index of the pointer that changed from the action bits. For example,
		        // action 0x0106 is ACTION_POINTER_UP for pointer index 1. For plain ACTION_DOWN
		        // and ACTION_UP it is 0.
		        int pointerIndex=(event.getAction()&MotionEvent.ACTION_POINTER_ID_MASK)>>MotionEvent.ACTION_POINTER_ID_SHIFT;
		        double time=event.getEventTime();
		        double time2=SystemClock.uptimeMillis();
		        double time3=SystemClock.elapsedRealtime();
		        
				check();
		        
				// For ACTION_MOVE every pointer is reported. For down and up actions only the
				// changing pointer is used, and setting i to the pointer count ends the loop after
				// one pass.
				for ( int i = 0; i < event.getPointerCount(); i++ ) {
					//in hindsight, I don't think I need to call these here and could just put them in each switch
		            float x = event.getX( i ); 
		            float y = event.getY( i ); 
		            int pID = event.getPointerId( i );  
		            int action = event.getAction()&MotionEvent.ACTION_MASK; 

		            if (action==MotionEvent.ACTION_POINTER_UP || action==MotionEvent.ACTION_POINTER_DOWN){
		            	x=event.getX(pointerIndex);
			            y=event.getY(pointerIndex);
			            pID=event.getPointerId(pointerIndex);
			            i=event.getPointerCount();
		            }
		            else if(action==MotionEvent.ACTION_UP || action==MotionEvent.ACTION_DOWN){
		            	x=event.getX();
			            y=event.getY();
			            pID=event.getPointerId(pointerIndex);
			            i=event.getPointerCount();
			        }

		            // Fingers always report pressure 1, and only pen input passes the real
		            // pressure.
		            double pressure=1f;
		            
		            if(penState>0){
		            	pressure=event.getPressure();
		            }
		            
		            
		            // With a height of 800, y 0 becomes 799 and y 799 becomes 0.
		            y=getHeight()-y-1;  //for opengl coordinate space
		            
					switch(action){
					
		            case MotionEvent.ACTION_DOWN:
		            case MotionEvent.ACTION_POINTER_DOWN:	
						jniTouchBegin(x,y,pressure,pID,event.getEventTime()/1000.0);
						check();

						
							// oldX and oldY are indexed by pointer id, so ids must stay below 32,
							// the array length.
							oldX[pID]=x;
							oldY[pID]=y;
		                break;
		            case MotionEvent.ACTION_MOVE:	
		            	// A move is sent only when the position differs from the last one reported
		            	// for that pointer id.
		            	if(oldX[pID]!=x || oldY[pID]!=y){				
		            		jniTouchMoved(x,y,pressure,pID,event.getEventTime()/1000.0);
		            	}

		            	
		            	//line drawn from old coord to new coord in native
						check();

									
							oldX[pID]=x;
							oldY[pID]=y;
		                break;
		                
		            case MotionEvent.ACTION_POINTER_UP:
		            case MotionEvent.ACTION_UP:	

						jniTouchEnd(x,y,pressure,pID,event.getEventTime()/1000.0);
						check();


							// -1 marks the pointer as no longer down.
							oldX[pID]=-1;
							oldY[pID]=-1;						
		                break;
		                default:
		                	Log.d(TAG,"unknown event" +(event.getAction()&MotionEvent.ACTION_MASK));
		                	break;
		                }
					
					
		        }
				check();
				
				if(true){
					// The UI thread requests a frame and then blocks until onDrawFrame calls
					// signalAll or the wait with 1f ends. So the next touch event is not handled
					// until a frame is drawn or the wait times out.
					drawWaiter.lock();
					requestRender();	
					
					drawWaiter.unlockOnSignal(1f);
					
				}
	        	
	        	return processed;

	}
	
	//to prove that we have balanced pushes/pops over the native/java boundary
	public void check() {
		int check=jniCheck();
		
		// Any value other than 3 throws on the calling thread and reports the value.
		if(check!=3){
			throw new RuntimeException("jni imbalance "+check);
		}
		
	}

	/**
	 * True only while onDrawFrame is running.
	 */
	boolean isRendering=false;
	
	public boolean isOnRenderThread(){
		return renderThread!=null && renderThread.equals(Thread.currentThread());
	}
	
	public void onDrawFrame(GL10 unused){

		isRendering=true;
		
		if(renderThread==null);
		renderThread=Thread.currentThread();
		
		if(isOnRenderThread()==false){
			throw new RuntimeException("WTF?? calling onDrawFrame outside of renderthread");
		}
		
		// renderReady latches once jniRootViewCreated() returns 1. Until then the queue is not run
		// and another frame is requested after each draw.
		if(renderReady==false){
			if(jniRootViewCreated()==1){
				renderReady=true;
			}
		}
		
		check();
		if(renderReady){
			renderThreadQueue.runNow();
		}
		
		check();
		
		if(delegate!=null){
			delegate.onRenderBegan(this);
		}
		
		

		
		int result=drawFrame();	
		
		int needsRedraw=getNeedsRedraw();
		// A 1 from either drawFrame() or getNeedsRedraw() requests another frame. For example,
		// max(0, 1) = 1 redraws.
		result=Math.max(result, needsRedraw);
		if(result==1|| renderReady==false){
			//GLSurfaceView automatically continues to draw while initting. Therefore, no need for engine to call invalidate while it's running initializations.
			requestRender();
		}

		

		drawWaiter.signalAll();//wake up any threads that may be waiting for class to render
		
		// The idle flag keeps at most one delegateOnRender post pending. It is cleared here before
		// posting and set again only after the delegate's onRender has run on the handler's
		// thread.
		if(delegateOnRender.isIdle()){
			handler.removeCallbacks(delegateOnRender);
			delegateOnRender.setIdle(false);
			handler.post(delegateOnRender);
		}
		
		
		isRendering=false;
	}
		
	public void initGame(){
	}
	

	
	public int largestSide(){
		// A 720x1280 surface gives 1280.
		return surfaceWidth>surfaceHeight?surfaceWidth:surfaceHeight;
	}
	//IMPORTANT!!!!  This is the only way that I can dispatch events!
	class DelegateOnRender implements Runnable{
		
		/**
		 * Read on the render thread and written on the handler's thread, so access is
		 * synchronized.
		 */
		boolean idle=true;
		
		public synchronized boolean isIdle(){
			return idle;
		}
		
		public synchronized void setIdle(boolean i){
			idle=i;
		}
		
		@Override
		public void run() {//this is done on main thread via handler 
			if(delegate!=null){
				delegate.onRender(glView.this);
			}
			setIdle(true);

		}
	}
		
	DelegateOnRender delegateOnRender=new DelegateOnRender();
	
	

	
	// Called when the surface is resized.
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
    	
    	
    	// Runs on the GL thread. It sets the viewport and stores the size, then tells native the
    	// size as floats before requesting a frame.
    	clearGC();
		GLES20.glViewport(0, 0, width, height);
		surfaceChanged=true;
		surfaceWidth=width;
		surfaceHeight=height;
		
		Log.d(TAG,"Surface size changed "+width+"x"+height);

		//strangely, this should not have to happen more than one time, and may even break something
		initGame();
		clearGC();
		
		jniOnSurfaceChanged(surfaceWidth, surfaceHeight);
		
		requestRender();
    }
    
    public int surfaceWidth;
    public int surfaceHeight;
    
    public boolean surfaceCreated=false;
    public boolean surfaceChanged=false;
    
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
    	
    	
    	// onPause clears this flag, and it is set again when GLSurfaceView recreates the surface.
    	surfaceCreated=true;
    	
    	Log.d(TAG,"Surface created");
    	
    	//strangely, this should not have to happen more than one time, and may even break something
    	initGame();
    	
    	jniOnSurfaceCreated();

    }
    
	    
	/**
	 * lock() creates the condition the first time it is called. await() needs that condition and a
	 * held lock. run() signals one waiter while holding the lock.
	 */
	class PauseRunnable implements Runnable{
		ReentrantLock lock=new ReentrantLock();
		Condition cond;
		public void lock(){
			lock.lock();
			if(cond==null){
				cond=lock.newCondition();
			}
		}
		
		public void unlock(){
			lock.unlock();
		}
		
		public void await(){
			cond.awaitUninterruptibly();
		}
		
		public void run(){
    		lock.lock();
    		cond.signal();
    		lock.unlock();

		}
	}

	PauseRunnable pauseRunner=new PauseRunnable();
	    
    
    //CAREFUL!!!  This could cause deadlocks
    public void onPause(){
    	
    	
    	// Native is paused before super.onPause() stops the GL thread.
    	surfaceCreated=false;
    	surfaceChanged=false;
    	Log.d(TAG,"Pausing surface");
    	
    	jniOnPause();
    	super.onPause();

    }
    
    public void onResume(){
		Log.d(TAG,"Surface resuming");
		// The GL thread is restarted by super.onResume() before native is told to resume.
		super.onResume();
    	jniOnResume();

    }
    
    public void onExit(){
		jniDestroyViews();
    }
    	    
    
    
    public boolean renderReady=false;
   
    private void checkGlError(String op) {
        int error;
        // Throws on the first error found, so the loop body runs at most once.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }
    
    public void clearGC(){
    	// Only asks the VM for a collection. onSurfaceChanged calls it before and after
    	// initGame().
    	System.gc();
    }
    
    //===GENERAL Native Interfacing START====
	
	public native void cinitGame(int w, int h);

	private Handler handler = null;
	Runnable clickFeedBackRunnable = null;



	public void clickFeedback() {
		// The runnable is made once and reused. It is posted to handler, which is bound to the
		// looper of the thread that built this view.
		if(clickFeedBackRunnable==null){
			clickFeedBackRunnable=new Runnable() {
                @Override public void run() {
                    glView.this.playSoundEffect(SoundEffectConstants.CLICK);
                }
            };
		}
		this.handler.post(clickFeedBackRunnable);
	}
	
	@Override
	public void onAccelerationChanged(float x, float y, float z) {
		// Raw accelerometer values go straight to native.
		jniAccelChanged(x, y, z);
	}

	@Override
	public void onShake(float force) {
	}
	
	
	//===GENERAL Native Interfacing END====
 
	public native void jniOnSurfaceChanged(float width, float height);
	public native void jniOnSurfaceCreated();
	public native void jniOnPause();
	public native void jniOnResume();
	public native int jniRootViewCreated();
	public native int drawFrame();
	public native int jniCheck();
	
	public native void jniUsingPen(float pressure, int penState);
	
	public native void jniTouchBegin(float x, float y, double pressure, int pid, double time);
	
	public native void jniTouchMoved(float x, float y, double pressure, int pid, double time);
	
	public native void jniTouchEnd(float x, float y, double pressure, int pid, double time);
	
	public native void jniSetPPC(double ppc);
	
	public native void jniAccelChanged(float x, float y, float z);

	public native void jniDestroyViews();

	public native int getNeedsRedraw();
	
	
	@Override
	public void onSignal(Object signaler, Comparable<?> signalName, Object[] params){
		// Only the signal names "onPause-pre" and "onResume" are acted on. Others are ignored.
		if(signalName.equals("onPause-pre")){
			onPause();
		}
		else if(signalName.equals("onResume")){
			onResume();
		}
	}
	/**
	 * Last reported position for each pointer id, or -1 when that pointer is not down.
	 */
	float[] oldX = new float[32];
    float[] oldY = new float[32];

	static {
        // gnustl_shared, the shared C++ runtime, is loaded before selverel, and both load before
        // any native method is called.
        JNIHelper.smartLoadLibrary("gnustl_shared");
        JNIHelper.smartLoadLibrary("selverel");
        // TAG is set only after both libraries load, and every log call in this class uses it.
        TAG = glView.class.getSimpleName();
    }
}
