/*
 * Runs on the test thread. After idling the main looper, it pops each started service in turn,
 * builds and creates it, and runs its work. It then idles again, so broadcasts and any services it
 * started are handled before the next one.
 */
package com.elrizo.BollywoodSongs2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part that Robolectric leaves out: runs the services the app starts, one after
 * another, delivering the broadcasts between them, until none is left.
 */
final class AppHost {
	private AppHost() {
	}

	@SuppressWarnings("unchecked")
	static void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
			// An IntentService's onStartCommand is skipped here, so FileDownloader's cancel
			// handling never runs. onHandleIntent must be declared by the service class itself,
			// since getDeclaredMethod ignores inherited methods.
			if (controller.get() instanceof IntentService) {
				// the worker thread's part, run here so that each request ends before the next
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(controller.get(), intent);
				controller.destroy();
			} else {
				controller.startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
