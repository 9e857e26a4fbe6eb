package com.dalladex;

/**
 * Lifecycle hooks for the whole application rather than for single activities; DallaDexApplication
 * supplies the implementation.
 */
public interface ApplicationCallbacks {
	
	void onApplicationStart();
	
	void onApplicationResume();
	
	void onApplicationStop();
	
	void onApplicationCrash(Throwable t);
}
