/*
 * Drives the backup and extract actions from the Backup button and the options menu on the fresh
 * device folders that DeviceTest prepares. Each test waits for the worker thread to finish, then
 * compares what was written under external storage's timezone folder, or the alert or toast text.
 * finishWork takes the progress dialog opened by the last click, so it must be called straight
 * after that click.
 */
package com.pellezo.timezonefixer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Backup of the installed files and extract of the bundled ones to external storage. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest extends DeviceTest {

	/** Waits until the worker that the last action started has dismissed its progress dialog. */
	private static void finishWork() throws InterruptedException {
		// The dialog is captured before idling because the worker's result alert becomes the
		// latest dialog once shown, and waiting on that alert instead would never end.
		Dialog progress = ShadowDialog.getLatestDialog();
		idleUntil(() -> !progress.isShowing());
	}

	private static String alertMessage() {
		// Result alerts are expected as the result string, a newline, then the folder that was
		// written or tried.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void backupCopiesSystemFilesFromButtonAndMenu() throws Exception {
		// The backup folder is named after the version read from the installed tzdata header, here
		// 2013d, so the files land in timezone/2013d.
		writeZoneFile(SYSTEM_DIR, OLD_VERSION);
		Files.write(SYSTEM_DIR.resolve("zone.tab"), "IN\t+2232+08822\tAsia/Kolkata\n".getBytes());
		main activity = startMain();
		Path folder = timezoneFolder(OLD_VERSION);

		activity.findViewById(R.id.btnBackup).performClick();
		finishWork();
		// Both files must be copied byte for byte.
		for (String name : new String[] {"tzdata", "zone.tab"}) {
			assertArrayEquals(Files.readAllBytes(SYSTEM_DIR.resolve(name)), Files.readAllBytes(folder.resolve(name)));
		}
		assertEquals(string(R.string.alertBackupSuccess) + "\n" + folder, alertMessage());

		// The folder is removed first so the menu path has to write it again; otherwise the check
		// below would pass on the button's copy.
		delete(folder);
		shadowOf(activity).clickMenuItem(R.id.menuitemBackup);
		finishWork();
		assertArrayEquals(Files.readAllBytes(SYSTEM_DIR.resolve("tzdata")), Files.readAllBytes(folder.resolve("tzdata")));
	}

	@Test
	public void backupWithNothingToCopyFails() throws Exception {
		// An empty system folder has no tzdata to read a version from, so the backup falls back to
		// a folder named unknown and reports failure.
		Files.createDirectories(SYSTEM_DIR);
		main activity = startMain();

		activity.findViewById(R.id.btnBackup).performClick();
		finishWork();

		assertEquals(string(R.string.alertBackupFailed) + "\n" + timezoneFolder("unknown"), alertMessage());
	}

	@Test
	public void extractWritesBundledFile() throws Exception {
		main activity = startMain();

		shadowOf(activity).clickMenuItem(R.id.menuitemExtract);
		finishWork();

		// Extract names its folder after the bundled version, 2025b, not the installed one.
		Path folder = timezoneFolder("2025b");
		assertArrayEquals(bundledTzdata(), Files.readAllBytes(folder.resolve("tzdata")));
		assertEquals(string(R.string.alertExtractSuccess) + "\n" + folder, alertMessage());
	}

	@Test
	public void noSdCardGivesToast() throws Exception {
		writeZoneFile(SYSTEM_DIR, OLD_VERSION);
		main activity = startMain();
		// Storage is removed only after start, so the screen still loads and each menu item must
		// answer with a toast instead of writing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		for (int item : new int[] {R.id.menuitemBackup, R.id.menuitemExtract}) {
			// Reset so the second item cannot pass on the toast the first item left behind.
			ShadowToast.reset();
			shadowOf(activity).clickMenuItem(item);
			finishWork();
			assertEquals(string(R.string.alertNoSDCard), ShadowToast.getTextOfLatestToast());
		}
	}
}
