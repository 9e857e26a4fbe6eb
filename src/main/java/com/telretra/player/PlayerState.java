package com.telretra.player;

public enum PlayerState {
	/**
	 * <br>{@link android.media.MediaPlayer#MediaPlayer() new<br>}
	 * <br>
	 * <br>- after reset
	 */
	IDEL,
	/**
	 * <br>{@link android.media.MediaPlayer#setDataSource(Context x, Uri x) setDataSource<br>}
	 * <br>
	 * <br>- in idle
	 */
	INITIALIZED,
	/**
	 * BUFFERING state
	 */
	PREPAREING,
	/**
	 * READY state
	 */
	PREPARED,
	/**
	 * <br>{@link android.media.MediaPlayer#start start<br>}
	 * <br>
	 * <br>- in prepared, after stop, playback complete
	 */
	STARTED,
	/**
	 * <br>{@link android.media.MediaPlayer#pause pause<br>}
	 * <br>
	 * <br>- in started
	 */
	PAUSED,
	/**
	 * <br>{@link android.media.MediaPlayer#stop stop<br>}
	 * <br>
	 * <br>- in prepared, stopped, paused
	 */
	STOPPED,
	/**
	 * COMPLETED, END and ERROR have no transition notes of their own; END and ERROR are terminal
	 * in the sense that only reset or release lead out of them.
	 */
	COMPLETED,
	END,
	ERROR;
	
    /**
     * Each constant maps to a fixed lowercase word, and the misspelled names keep their spelling
     * in the text, so IDEL prints "idle" but PREPAREING prints "prepareing".
     */
    public String toString() {
        String string = null;
        switch (this) {
        case IDEL:
            string = "idle";
            break;
        case INITIALIZED:
            string = "initialized";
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
        case PAUSED:
            string = "paused";
            break;
        case STOPPED:
            string = "stopped";
            break;
        case COMPLETED:
            string = "completed";
            break;
        case END:
            string = "end";
            break;
        case ERROR:
            string = "error";
            break;
        }
        // The switch covers every constant, so this never returns null unless a constant is added
        // without a case.
        return string;
    }
}
