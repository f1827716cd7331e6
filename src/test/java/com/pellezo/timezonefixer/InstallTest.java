/*
 * Covers Start, the confirmation dialog, and installing the bundled tzdata into the system and
 * data folders as root, with su and mount state kept as files under STUB_STATE. install blanks the
 * status line and waits until it is filled again, which happens only when the screen is refreshed
 * after the last installer's callback. alerts gathers every result message shown in the test so
 * far, so later checks in a test also see earlier alerts. Tests check the copied bytes, the
 * write-probe file being gone, /system left read-only, the debug log and the status line.
 */
package com.pellezo.timezonefixer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start, the confirmation dialog, then installing as root or declining. */
@RunWith(RobolectricTestRunner.class)
public class InstallTest extends DeviceTest {

	/** Clicks Start and the given button of the confirmation dialog (layout cry). */
	private static void confirm(main activity, int button) {
		activity.findViewById(R.id.btnStart).performClick();
		// The confirmation uses a custom layout, so its message is read from tbCryMessage, not
		// from the dialog's own message.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(string(R.string.alertCry), ((TextView) dialog.findViewById(R.id.tbCryMessage)).getText().toString());
		dialog.getButton(button).performClick();
		// One idle runs what the click posted, such as finishing the activity on decline or
		// starting the worker.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Confirms the install and waits until the last installer's callback has refreshed the screen. */
	private static void install(main activity) throws InterruptedException {
		TextView status = activity.findViewById(R.id.tbStatus);
		// Without blanking, the old status text would meet the length condition at once and the
		// test would not wait for the install.
		status.setText("");
		confirm(activity, AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> status.length() > 0);
	}

	/** The messages of the alerts shown so far; progress dialogs and the confirmation left out. */
	private static List<String> alerts() {
		// ProgressDialog is a kind of AlertDialog, so it is filtered out by type; alerts with an
		// empty message are dropped too.
		return ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog))
				.map(d -> String.valueOf(shadowOf((AlertDialog) d).getMessage()))
				.filter(m -> !m.isEmpty())
				.collect(Collectors.toList());
	}

	private static String mountedSystem() throws Exception {
		Path state = STUB_STATE.resolve("mount.system");
		// With no recorded mount state, /system counts as never remounted, that is read-only.
		return Files.exists(state) ? new String(Files.readAllBytes(state)).trim() : "ro";
	}

	@Test
	public void installsIntoSystemAndData() throws Exception {
		writeZoneFile(SYSTEM_DIR, OLD_VERSION);
		// An empty data folder is enough for the install to also write tzdata there.
		Files.createDirectories(DATA_DIR);
		main activity = startMain();

		install(activity);

		assertArrayEquals(bundledTzdata(), Files.readAllBytes(SYSTEM_DIR.resolve("tzdata")));
		assertArrayEquals(bundledTzdata(), Files.readAllBytes(DATA_DIR.resolve("tzdata")));
		// The probe file used to test write access must be removed from both folders afterwards.
		assertFalse(Files.exists(SYSTEM_DIR.resolve("test.file")));
		assertFalse(Files.exists(DATA_DIR.resolve("test.file")));
		assertEquals("ro", mountedSystem());
		assertEquals(List.of(string(R.string.alertInstalledApp)), alerts());
		// After install the data file holds the bundled 2025b, so the refreshed status shows that
		// version with the latest text.
		assertEquals("2025b " + string(R.string.latestText), text(activity, R.id.tbStatus));
	}

	@Test
	public void refusedRootCopiesNothing() throws Exception {
		writeZoneFile(SYSTEM_DIR, OLD_VERSION);
		// The su.refuse marker makes the root request fail, so nothing is copied and the status
		// keeps 2013d.
		Files.createFile(STUB_STATE.resolve("su.refuse"));
		main activity = startMain();

		install(activity);

		assertTrue(alerts().contains(string(R.string.alertRootRequired)));
		assertFalse(alerts().contains(string(R.string.alertInstalledApp)));
		assertEquals(OLD_VERSION, text(activity, R.id.tbStatus));
	}

	@Test
	public void failedProbeWritesDebugLogAndStillInstallsData() throws Exception {
		// Only the data folder exists, so writing the probe into the system folder fails; the
		// alert carries code 1 and the log file's path.
		writeZoneFile(DATA_DIR, OLD_VERSION);
		main activity = startMain();
		Path log = timezoneFolder("debuglog");

		install(activity);

		String logLine = string(R.string.lbLogFile) + log.toAbsolutePath();
		assertTrue(alerts().contains(string(R.string.alertNoRights) + " 1\n" + logLine));
		String written = new String(Files.readAllBytes(log));
		// The log holds the shell command that redirects into the system probe file and the
		// remount back to read-only.
		assertTrue(written, written.contains("> " + FileInstaller.TGT_PathSystem + "test.file"));
		assertTrue(written, written.contains("mount -o remount,ro /dev/block/mtdblock1 /system"));
		assertEquals("ro", mountedSystem());
		assertArrayEquals(bundledTzdata(), Files.readAllBytes(DATA_DIR.resolve("tzdata")));

		// On an HTC device the same failure shows a separate message that has no code.
		ShadowBuild.setManufacturer("htc");
		install(activity);
		assertTrue(alerts().contains(string(R.string.alertNoRightsHTC) + "\n" + logLine));

		// With storage removed the debug log cannot be written, and the install ends in the
		// no-SD-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		install(activity);
		assertEquals(string(R.string.alertNoSDCard), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dataFolderThatCannotHoldFilesGivesCode11() throws Exception {
		writeZoneFile(SYSTEM_DIR, OLD_VERSION);
		Files.createDirectories(DATA_DIR.getParent());
		// DATA_DIR is made a plain file, so nothing can be created inside it; this gives code 11
		// while the system copy still succeeds.
		Files.createFile(DATA_DIR);
		main activity = startMain();

		install(activity);

		assertTrue(alerts().toString(), alerts().stream().anyMatch(a -> a.startsWith(string(R.string.alertNoRights) + " 11\n")));
		assertArrayEquals(bundledTzdata(), Files.readAllBytes(SYSTEM_DIR.resolve("tzdata")));
	}

	@Test
	public void declineClosesWithoutCopying() throws Exception {
		writeZoneFile(SYSTEM_DIR, OLD_VERSION);
		main activity = startMain();

		confirm(activity, AlertDialog.BUTTON_NEGATIVE);

		assertTrue(activity.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// writeZoneFile wrote "tzdata" (6 characters) and then the version, so characters 6 to 11
		// are the five characters 2013d, showing the file is untouched.
		assertEquals(OLD_VERSION, new String(Files.readAllBytes(SYSTEM_DIR.resolve("tzdata"))).substring(6, 11));
	}
}
