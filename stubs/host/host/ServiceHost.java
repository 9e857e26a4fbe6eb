/*
 * The system's part for one of the app's own services, which Robolectric records but does not
 * run: it creates the service on its first bind or start, hands its binder to each client, passes
 * startService to onStartCommand, calls onUnbind when the last client leaves (onRebind when one
 * comes back and onUnbind asked for it), and destroys the service once it is neither started nor
 * bound, as the device's activity manager does. Device.waitFor runs pump() between its steps.
 */
package host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class ServiceHost {

	private final Class<? extends Service> mClass;
	private final ComponentName mName;
	private final Intent mIntent;
	private ServiceController<? extends Service> mController;
	private IBinder mBinder;
	private boolean mBound;
	private boolean mRebind;
	private boolean mStarted;
	private int mStartId;
	private final Set<ServiceConnection> mClients = new LinkedHashSet<ServiceConnection>();

	public ServiceHost(Class<? extends Service> cls) {
		Application app = RuntimeEnvironment.getApplication();
		mClass = cls;
		mName = new ComponentName(app, cls);
		mIntent = new Intent().setComponent(mName);
		// Robolectric then only records the binds, and leaves the callbacks to pump()
		shadowOf(app).declareComponentUnbindable(mName);
	}

	boolean serves(Class<?> cls) {
		return mClass == cls;
	}

	/**
	 * The running instance, or null.
	 */
	public Service service() {
		return mController == null ? null : mController.get();
	}

	private Service create() {
		if (mController == null) {
			mController = Robolectric.buildService(mClass, mIntent).create();
			mBinder = null;
			mBound = false;
			mStarted = false;
		}
		return mController.get();
	}

	public void pump() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		List<ServiceConnection> bound = new ArrayList<ServiceConnection>(app.getBoundServiceConnections());
		for (ServiceConnection c : bound) {
			if (mClients.add(c)) {
				Service s = create();
				if (!mBound) {
					mBinder = s.onBind(mIntent);
					mBound = true;
				} else if (mClients.size() == 1 && mRebind) {
					s.onRebind(mIntent);
				}
				c.onServiceConnected(mName, mBinder);
			}
		}
		if (mClients.retainAll(bound) && mClients.isEmpty() && mController != null) {
			mRebind = service().onUnbind(mIntent);
		}
		Intent start;
		while ((start = app.getNextStartedService()) != null) {
			if (mName.equals(start.getComponent())) {
				create();
				mStarted = true;
				service().onStartCommand(start, 0, ++mStartId);
			}
		}
		// Only stopSelf ends the started state here; a client's stopService is not acted on,
		// whereas the device's activity manager stops the service.
		if (mController != null) {
			ShadowService shadow = Shadow.extract(service());
			if (shadow.isStoppedBySelf()) {
				ReflectionHelpers.setField(shadow, "selfStopped", false);
				mStarted = false;
			}
			if (!mStarted && mClients.isEmpty()) {
				mController.destroy();
				mController = null;
			}
		}
	}
}
