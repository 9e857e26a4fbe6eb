/*
 * The start command (README): starts the stand-ins, has Robolectric launch the launcher activity
 * that the manifest names inside the real DallaDexApplication, and writes the screen to a PNG.
 * Settings: dalladex.media (the media store's folder), dalladex.deviceId (the phone's device id),
 * dalladex.screen (the PNG). Not part of the test run.
 */
package host;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	@Test
	public void start() throws Exception {
		ActivationServer server = ActivationServer.use();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId(System.getProperty("dalladex.deviceId", "860000000000001"));
		Device.setUp(new File(System.getProperty("dalladex.media", "target/media")));

		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		try {
			Device.waitFor(() -> !server.requests.isEmpty(), 5000);
		} catch (AssertionError e) {
			System.out.println("no activation post arrived");
		}
		File png = new File(System.getProperty("dalladex.screen", "target/screen.png"));
		Device.screenshot(activity, png);
		System.out.println("launched " + launcher.getName() + ", screen written to " + png.getAbsolutePath());
		for (String request : server.requests) {
			System.out.println("activation stand-in received: " + request);
		}
		server.stop();
	}
}
