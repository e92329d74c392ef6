/*
 * Base of the SDK tests: resets the static state the SDK keeps between tests, builds the example
 * activity and takes its OVXView. It also offers helpers that run the main looper, poll for a
 * condition and read the host's event log. Tests follow the SDK through startCall, awaitEvent and
 * saw. endHost ends any call and OPX connection so the next test starts without them.
 */
package com.sydalia.ovx;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.sydalia.ovx.example.ExampleActivity;
import com.sydalia.stack.NgnApplication;
import com.sydalia.stack.NgnEngine;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Runs each test with the example activity as the SDK's host, against the stand-in servers. */
@RunWith(ExampleHost.Runner.class)
public abstract class ExampleHost {
	/** Takes org.apache.http from httpclient whole: android-all's few classes of it don't fit it. */
	public static final class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			// doNotAcquirePackage makes the sandbox class loader leave these classes to its parent
			// loader instead of loading them itself.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http.").build();
		}
	}

	protected ExampleActivity host;
	protected OVXView view;

	@Before
	public void startHost() throws Exception {
		// the SDK's singletons outlive a test's application: start each test from a new one
		Field engine = NgnEngine.class.getDeclaredField("sInstance");
		// Clearing NgnEngine.sInstance by reflection makes the next getInstance build a new engine
		// against this test's application context.
		engine.setAccessible(true);
		engine.set(null, null);
		// The static call flag would otherwise carry over from the previous test.
		OVXView.callInProgress = false;
		host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		Engine.initialized = false;
		view = host.ovxView;
		view.latency_value = 0;
	}

	@After
	public void endHost() {
		// Ends any call and OPX connection, then idles so the work they post runs before the next
		// test.
		view.exitCall();
		OPXMessaging.disconnect();
		idle();
	}

	/**
	 * Advances the main looper's clock by 50 ms and runs the tasks that fall due in that time.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * Checks the condition, then runs the looper and sleeps about 20 ms between checks, failing
	 * after 20 seconds. A condition that turns true on the third check returns after two rounds.
	 */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Matches a substring of the event log, so "callTerminated" also matches a longer line that
	 * contains it.
	 */
	boolean saw(String event) {
		return host.events.getText().toString().contains(event);
	}

	void awaitEvent(String event) throws InterruptedException {
		await(event, () -> saw(event));
	}

	void startCall() throws InterruptedException {
		host.callButton.performClick();
		awaitEvent("callStarted");
	}

	/**
	 * Counts the notifications that the shadow NotificationManager holds right now.
	 */
	int notifications() {
		NotificationManager manager = (NotificationManager) NgnApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).size();
	}
}
