/*
 * Lifecycle states of Recorder. toString gives lowercase names that appear in checkState's
 * warnings.
 */
package com.telretra.recorder;

public enum RecorderState {
	IDEL,
	PREPAREING,
	PREPARED,
	STARTED,
	STOPPED,
	END,
	ERROR;
	
    /**
     * Returns a lowercase name, for example idle for IDEL.
     */
    public String toString() {
        String string = null;
        switch (this) {
        case IDEL:
            string = "idle";
            break;
        case PREPAREING:
            string = "prepareing";
            break;
        case PREPARED:
            string = "prepared";
            break;
        case STARTED:
            string = "started";
            break;
        case STOPPED:
            string = "stopped";
            break;
        case END:
            string = "end";
            break;
        case ERROR:
            string = "error";
            break;
        }
        return string;
    }
}
