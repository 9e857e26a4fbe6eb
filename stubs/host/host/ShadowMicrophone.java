/*
 * Stand-in for the device's microphone: Robolectric's MediaRecorder records nothing, so when a
 * recording stops this writes a short plain audio file (a silent AMR-NB stream, one frame per
 * 20 ms recorded) at the recorder's output path. A stop within 20 ms of the start fails.
 */
package host;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

	private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();
	/** An AMR-NB 4.75 kbit/s frame of silence: header byte, then 12 zero bytes. */
	private static final byte[] SILENT_FRAME = new byte[13];
	static {
		SILENT_FRAME[0] = 0x04;
	}

	private long mStarted;

	@Override
	@Implementation
	protected void start() {
		super.start();
		mStarted = SystemClock.uptimeMillis();
	}

	@Override
	@Implementation
	protected void stop() {
		super.stop();
		String path = getOutputPath();
		if (path == null) {
			return;
		}
		long frames = (SystemClock.uptimeMillis() - mStarted) / 20;
		if (frames == 0) {// as on a device, a stop before any audio arrived fails
			throw new RuntimeException("stop failed: no audio recorded");
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			// Always AMR, whatever output format and encoder were set; a device writes the format
			// set on the recorder.
			out.write(AMR_HEADER);
			for (long i = 0; i < frames; i++) {
				out.write(SILENT_FRAME);
			}
		} catch (IOException e) {
			throw new IllegalStateException("microphone could not write " + path, e);
		}
	}
}
