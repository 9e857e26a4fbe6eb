/*
 * The host's part of the device, for the start command and the tests: the media store stand-in
 * on a folder, the lengths the media player reports, a back camera with its camcorder profile,
 * the app's services (ServiceHost), surfaces for the players' SurfaceViews, and the screen as a
 * PNG. Robolectric leaves these blank.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class Device {

	/** What the media player reports as the length of any media, in ms. */
	public static final int MEDIA_DURATION = 10000;

	private static final List<ServiceHost> sServices = new ArrayList<ServiceHost>();

	private Device() {
	}

	/**
	 * Installs the media store stand-in on the folder and sets the media player, camera and
	 * camcorder profile.
	 */
	public static MediaStoreStandIn setUp(File mediaFolder) {
		// Every source reports a length of MEDIA_DURATION (10000 ms) here, whatever the file
		// holds; a device's media player reports the file's own length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0));
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.THREE_GPP,
						MediaRecorder.VideoEncoder.H264, 4000000, 30, 640, 480, MediaRecorder.AudioEncoder.AMR_NB,
						12200, 8000, 1));
		warmUpImageDecoders();
		sServices.clear();
		Application app = RuntimeEnvironment.getApplication();
		try {
			for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_SERVICES).services) {
				sServices.add(new ServiceHost(Class.forName(info.name).asSubclass(Service.class)));
			}
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		return MediaStoreStandIn.install(mediaFolder);
	}

	/**
	 * Decodes a tiny image once on this thread, so that the native graphics runtime initializes
	 * itself here and not on two of the app's decoding threads at once, which Robolectric's
	 * native runtime does not survive (it aborts, or deadlocks).
	 */
	private static void warmUpImageDecoders() {
		try {
			File jpeg = File.createTempFile("warmup", ".jpg");
			try (FileOutputStream out = new FileOutputStream(jpeg)) {
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			BitmapFactory.decodeFile(jpeg.getAbsolutePath());
			BitmapRegionDecoder.newInstance(jpeg.getAbsolutePath(), false).decodeRegion(new Rect(0, 0, 2, 2), null);
			jpeg.delete();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gives every SurfaceView under root its surface, as the window system would.
	 */
	public static void createSurfaces(View root) {
		if (root instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(root)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback c : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
				// Only surfaceCreated is called here; the window system also calls surfaceChanged
				// with the surface's format and size after surfaceCreated.
				c.surfaceCreated(holder);
			}
		} else if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				createSurfaces(g.getChildAt(i));
			}
		}
	}

	/**
	 * The host of one of the app's services.
	 */
	public static ServiceHost service(Class<? extends Service> cls) {
		for (ServiceHost host : sServices) {
			if (host.serves(cls)) {
				return host;
			}
		}
		throw new IllegalArgumentException(cls + " is not in the manifest");
	}

	/**
	 * Runs the main looper and the app's services until the condition holds, while the app's own
	 * threads work; fails after the timeout.
	 */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			do {
				shadowOf(Looper.getMainLooper()).idle();
				for (ServiceHost host : sServices) {
					host.pump();
				}
			} while (!shadowOf(Looper.getMainLooper()).isIdle());
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Draws the activity's window into a PNG file.
	 */
	public static void screenshot(Activity activity, File png) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
