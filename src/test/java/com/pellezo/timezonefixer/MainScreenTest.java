/*
 * Starts the main screen over prepared zone files and checks the header, the bundled version
 * label, the installed version status, whether Start is enabled, the error view and the current
 * time zone line.
 */
package com.pellezo.timezonefixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.nio.file.Files;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main screen as its host starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends DeviceTest {

	@Test
	public void showsInstalledAndBundledVersions() throws Exception {
		writeZoneFile(SYSTEM_DIR, OLD_VERSION);
		main activity = startMain();

		assertEquals("Timezone Fixer v.1.0", text(activity, R.id.tb1));
		assertEquals(string(R.string.mlLbPackageState) + " 2025b", text(activity, R.id.lbCanBeUpdated));
		// The installed 2013d is older than the bundled file, so the status shows the bare version
		// with no latest text.
		assertEquals(OLD_VERSION, text(activity, R.id.tbStatus));
		assertTrue(activity.findViewById(R.id.btnStart).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.tbError).getVisibility());
	}

	@Test
	public void dataZoneFileComesFirstAndIsMarkedLatest() throws Exception {
		writeZoneFile(SYSTEM_DIR, OLD_VERSION);
		Files.createDirectories(DATA_DIR);
		// The data copy holds the bundled bytes, so the status reads 2025b from data instead of
		// 2013d from system and marks it latest.
		Files.write(DATA_DIR.resolve("tzdata"), bundledTzdata());

		assertEquals("2025b " + string(R.string.latestText), text(startMain(), R.id.tbStatus));
	}

	@Test
	public void noZoneFileDisablesStart() {
		// With no zone file in either folder the status reads not found, Start is disabled and the
		// error view shows.
		main activity = startMain();

		assertEquals(string(R.string.notfoundText), text(activity, R.id.tbStatus));
		assertFalse(activity.findViewById(R.id.btnStart).isEnabled());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tbError).getVisibility());
	}

	@Test
	public void currentZoneShowsSignedOffset() {
		// The default zone is shared by the whole JVM, so it is restored in finally to keep other
		// tests unaffected.
		TimeZone saved = TimeZone.getDefault();
		try {
			// Kolkata is UTC+5:30 and Marquesas UTC-9:30, shown with sign, hours and minutes; a
			// zero offset is shown as a bare 0.
			String[][] cases = {
				{"Asia/Kolkata", "Asia/Kolkata (+5:30)"},
				{"Pacific/Marquesas", "Pacific/Marquesas (-9:30)"},
				{"UTC", "UTC (0)"},
			};
			for (String[] c : cases) {
				TimeZone.setDefault(TimeZone.getTimeZone(c[0]));
				// A new activity is started for each case because the zone line is filled when the
				// screen starts.
				assertEquals(c[1], text(startMain(), R.id.tbCurrentTimezone));
			}
		} finally {
			TimeZone.setDefault(saved);
		}
	}
}
