/*
 * Runs the launcher and then the game the way a device would, for a manual run or for the tests.
 * The tests call launch and startGame directly.
 */
package com.veldalor.clientprobe;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.AndroidCAStoreProvider;

/**
 * Starts the app under Robolectric, doing the device's part: the launcher intent, the wait for
 * the extraction, and the start of GameActivity from the Intent that the launcher sent. Run it
 * with: mvn -q test -Dtest=LaunchApp [-Dtest_map=true]
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
	@Test
	public void start() throws InterruptedException {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// Reads the JVM system property set by -Dtest_map=true, not an environment variable.
		if (Boolean.getBoolean("test_map")) {
			launch.putExtra("test_map", true);
		}
		LauncherActivity launcher = launch(launch);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog means preparation failed, so its text is printed and the game is not started.
		if (dialog != null) {
			System.out.println(shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
			return;
		}
		ViewGroup content = launcher.findViewById(android.R.id.content);
		System.out.println(((TextView) content.getChildAt(0)).getText());
		startGame(shadowOf(launcher).getNextStartedActivity());
	}

	/** Starts LauncherActivity, waits for its extraction thread and runs what it posted. */
	static LauncherActivity launch(Intent intent) throws InterruptedException {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
		// Waits for the thread named "game-assets" if it is still alive. A thread that has already
		// ended is not listed, and nothing waits.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("game-assets".equals(thread.getName())) {
				thread.join();
			}
		}
		// Runs the main-thread tasks that the extraction posted. The dialog or the start of
		// GameActivity only happens there.
		shadowOf(Looper.getMainLooper()).idle();
		return launcher;
	}

	/** Installs the CA store as the device's platform would, then starts GameActivity. */
	static GameActivity startGame(Intent intent) {
		// addProvider does nothing if a provider with the same name is already installed, so
		// repeated starts in one JVM keep the first one.
		Security.addProvider(new AndroidCAStoreProvider());
		return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
	}
}
