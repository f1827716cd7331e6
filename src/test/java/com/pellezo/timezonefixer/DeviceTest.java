package com.pellezo.timezonefixer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Makes the device's folders on this machine for each test and removes them afterwards, resets the
 * su and mount stand-ins, and lets the worker threads' messages through the main looper.
 */
public abstract class DeviceTest {
	static final Path SYSTEM_DIR = Paths.get(FileInstaller.TGT_PathSystem);
	static final Path DATA_DIR = Paths.get(FileInstaller.TGT_PathData);
	static final Path STUB_STATE = Paths.get(System.getenv("STUB_STATE"));
	static final String OLD_VERSION = "2013d";

	@Before
	public void cleanDevice() throws IOException {
		removeDevice();
		Files.createDirectories(STUB_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void removeDevice() throws IOException {
		for (Path p : new Path[] {SYSTEM_DIR, DATA_DIR, STUB_STATE}) {
			delete(p);
		}
		for (String p : new String[] {"/system/usr/share", "/system/usr", "/system", "/data/misc", "/data"}) {
			new File(p).delete(); // only when empty
		}
	}

	static void delete(Path p) throws IOException {
		if (Files.exists(p)) {
			try (Stream<Path> s = Files.walk(p)) {
				s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}

	/** A zone file in Android's 4.3+ layout whose header names the given version. */
	static void writeZoneFile(Path dir, String version) throws IOException {
		Files.createDirectories(dir);
		Files.write(dir.resolve("tzdata"), ("tzdata" + version + "\0 old zones").getBytes("US-ASCII"));
	}

	static byte[] bundledTzdata() throws IOException {
		return Files.readAllBytes(Paths.get("src/main/assets/tzdata"));
	}

	/** A file or folder under external storage's timezone/, where backup, extract and the debug log write. */
	static Path timezoneFolder(String name) {
		return Environment.getExternalStorageDirectory().toPath().resolve("timezone").resolve(name);
	}

	static main startMain() {
		return Robolectric.buildActivity(main.class).setup().get();
	}

	static String text(main activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Runs the main looper until the condition holds, as the worker threads post back to it. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for the worker", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
