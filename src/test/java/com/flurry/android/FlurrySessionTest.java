/*
 * Tests that starting an activity runs the analytics session code. The session installs a crash
 * handler chained to the previous default handler, and it reads, uploads and deletes a saved ad
 * log. Both tests drive this through ConnectActivity, whose base class starts the session in
 * onStart.
 */
package com.flurry.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torvitor.Clevertweeter.AppTestBase;
import com.torvitor.Clevertweeter.ConnectActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class FlurrySessionTest extends AppTestBase {

	@Test
	public void aSessionInstallsTheCrashHandlerWhichPassesCrashesOnWhileEnabled() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		// Clears the CrashHandler singleton so this launch installs a fresh one over the recording
		// handler set below.
		Field instance = CrashHandler.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		List<String> calls = new ArrayList<String>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> calls.add("previous " + e.getMessage()));
		try {
			Robolectric.buildActivity(ConnectActivity.class).setup();
			Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
			CrashHandler.getInstance().customHandler = (thread, e) -> calls.add("custom " + e.getMessage());

			// While enabled, the custom handler runs first and the previous handler still gets the
			// crash; once disabled, only the previous one does.
			installed.uncaughtException(Thread.currentThread(), new RuntimeException("one"));
			CrashHandler.getInstance().setEnabled(false);
			installed.uncaughtException(Thread.currentThread(), new RuntimeException("two"));
			assertEquals(List.of("custom one", "previous one", "previous two"), calls);
		} finally {
			// Restores the real default handler and the singleton so other tests are unaffected.
			Thread.setDefaultUncaughtExceptionHandler(original);
			instance.set(null, null);
		}
	}

	@Test
	public void aSessionLoadsTheSavedAdLogUploadsItAndDeletesIt() throws Exception {
		File adLog = new File(app.getFilesDir(), ".flurryadlog");
		writeAdLog(adLog, 2, "banner", "interstitial");
		Robolectric.buildActivity(ConnectActivity.class).setup();
		settle();
		assertFalse(adLog.exists());
		assertTrue(logged("uploaded 2 ad log entries"));

		// A count of 3 with only one entry makes reading fail; the file is still deleted and the
		// error is logged.
		writeAdLog(adLog, 3, "banner");
		Robolectric.buildActivity(ConnectActivity.class).setup();
		settle();
		assertFalse(adLog.exists());
		assertTrue(logged("Error when loading ad log data: "));
	}

	/**
	 * Ad log layout fed to the session: an int count, then for each entry its name as UTF and a
	 * timestamp as a long.
	 */
	private static void writeAdLog(File file, int count, String... adSpaces) throws Exception {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(count);
		for (String adSpace : adSpaces) {
			out.writeUTF(adSpace);
			out.writeLong(System.currentTimeMillis());
		}
		out.close();
	}

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(FlurryAds.logTag)) {
			if (item.msg.equals(message)) return true;
		}
		return false;
	}
}
