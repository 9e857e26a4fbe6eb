package com.bravatro;

//##################################################################################################
// declare the methods which are implemented in the native module.
//-------------------------------------------------------------------------------------------------
public class DallaDexExe {

	//--------------------------------------------------------------------------------------------------
	// declare the methods in native.
	//--------------------------------------------------------------------------------------------------
	public static native void init();
	/**
	 * Binds this instance to a native context; called once from the constructor, so every instance
	 * owns one context until destroy runs.
	 */
	public         native void context();
	/**
	 * Releases the native context; called from finalize, so release happens only when the
	 * collector reclaims the instance.
	 */
	public         native void destroy();
	public native  int  current();
	public native  int  progress();
	public native  void cancel();
	// create the application to edit the multimedia.
	public native  int  apply(String root, int flags, String[] videos, int[] starts, int[] ends, int[] folders, int[] duration, int[] speeds, int[] volumes, int[] audio_fadein, int[] audio_fadeout, int[] tracks, int[] trim, boolean keep_sound, String[] images, int[] image_duration, int[] image_pan, String target, int quality, boolean always);	
	// extract the image from the video in specified time point.
	public native  int  getpic(String video, String pic, int width, int height, int time, int truncate, int fast);

	//--------------------------------------------------------------------------------------------------
	// initialize this jni dynamic library.
	//--------------------------------------------------------------------------------------------------
	static {
		// load this library.
		try {
			// Loading and init run once per class load, before any instance can call a native
			// method.
			System.loadLibrary("dalladex");
			DallaDexExe.init();
		}
		catch(Exception e) {
			// Only Exception is caught, so a failed load (an Error) still propagates out of class
			// initialization.
			e.printStackTrace();
		}
	}

	//--------------------------------------------------------------------------------------------------
	// constructor to initialize this instance.
	//--------------------------------------------------------------------------------------------------
	public DallaDexExe() {
		// Each instance gets its native context here, before any other native instance method can
		// be used.
		this.context();
	}

	//--------------------------------------------------------------------------------------------------
	// destroy this instance.
	//--------------------------------------------------------------------------------------------------
	@Override
	protected void finalize() {
		// Depends on the collector running finalize; a context is not freed while the instance is
		// still reachable.
		this.destroy();
	}
}
