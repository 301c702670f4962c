package com.bramelia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.fm1039.assistant.wz.R;
import com.fm1039.assistant.zb.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandIns;

/**
 * Plays the host's part for tests and the start: the stand-in servers, the main looper with the app's background
 * tasks, and the activities that one screen starts for another.
 */
public final class Host {

	static {
		StandIns.start();
	}

	private Host() {
	}

	/** Runs the main looper until the condition holds while background tasks finish; fails after 20 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the app's clock run on by the given time, running what falls due. */
	public static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Starts the screen that `from` started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		if (intent == null) {
			throw new AssertionError("no screen started from " + from.getClass().getSimpleName());
		}
		shadowOf(from).getNextStartedActivity();
		return (T) Robolectric.buildActivity(classOf(intent), intent).setup().get();
	}

	/** Hands the result of a finished screen back to the one that started it for a result. */
	public static void result(Activity child, Activity parent) {
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		ShadowActivity c = shadowOf(child);
		shadowOf(parent).receiveResult(started != null ? started.intent : child.getIntent(), c.getResultCode(),
				c.getResultIntent());
	}

	/** Launches the app from its launcher: the main screen, its splash, and the auto-login that follows. */
	public static MmsPlayerActivity launch() {
		MmsPlayerActivity main = Robolectric.buildActivity(MmsPlayerActivity.class).setup().get();
		Intent splash = shadowOf((Activity) main).peekNextStartedActivityForResult().intent;
		Activity front = Robolectric.buildActivity(classOf(splash), splash).setup().get();
		waitFor("the splash to end", () -> {
			pass(500);
			return front.isFinishing();
		});
		result(front, main);
		return main;
	}

	/** Logs in from the main screen's login button as a user would; returns once the main screen shows the user. */
	public static void login(MmsPlayerActivity main, String name, String password) {
		main.findViewById(R.id.button_login).performClick();
		LoginActivity login = next(main);
		((EditText) login.findViewById(R.id.edit_username)).setText(name);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
		login.findViewById(R.id.button_login_big).performClick();
		waitFor("the login", login::isFinishing);
		result(login, main);
	}

	/** The text of the latest toast. */
	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
