/*
 * Stand-in for the device's media scanner: a scanned file is added to the media store stand-in,
 * and the listener hears of it.
 */
package host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			MediaScannerConnection.OnScanCompletedListener callback) {
		for (String path : paths) {
			MediaStoreStandIn.scanFile(path);
			if (callback != null) {
				// Reports a file URI; the device's media scanner reports the file's content URI in
				// the media store.
				callback.onScanCompleted(path, Uri.fromFile(new java.io.File(path)));
			}
		}
	}
}
