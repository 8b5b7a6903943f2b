/*
 * Stand-in for the Android host's part that Robolectric leaves out: it creates the service that
 * an activity binds and starts, hands its binder to bindService, delivers its starts, and opens
 * the activity that another one started.
 */
package com.gartavio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Host {
    /** Creates the service and registers its binder for the bindService calls to come. */
    public static <T extends Service> T serve(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    /** Delivers each recorded startService to the service, then runs what that posted. */
    public static void deliverStarts(Service service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(i, 0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates, starts and resumes the activity that the given one started last. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(c, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }
}
