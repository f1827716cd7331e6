/*
 * Inflates the options menu and checks that it holds five items in a fixed order, that only backup
 * and extract are visible, and what their titles say. It also opens the Android 4.3 dialog
 * directly and checks its message and its neutral Close button.
 */
package com.pellezo.timezonefixer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The options menu and the Android 4.3 dialog. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends DeviceTest {

	@Test
	public void menuShowsBackupAndExtractOnly() {
		main activity = startMain();
		// A PopupMenu supplies an empty Menu for onCreateOptionsMenu to inflate into, with no
		// action bar needed.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.btnStart)).getMenu();
		activity.onCreateOptionsMenu(menu);

		assertEquals(5, menu.size());
		int[] ids = {R.id.menuitemBackup, R.id.menuitemExtract, R.id.menuitemUpdateBackup, R.id.menuitemBackupIcu, R.id.menuitemUpdateIcu};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], menu.getItem(i).getItemId());
			// Only the first two items, backup and extract, are visible; the update-backup and
			// both ICU items are hidden.
			assertEquals(i < 2, menu.getItem(i).isVisible());
		}
		assertEquals(string(R.string.mlLbBackupFiles), menu.getItem(0).getTitle().toString());
		assertEquals(string(R.string.mlLbExtractFiles), menu.getItem(1).getTitle().toString());
	}

	@Test
	public void notSupportedOsDialogHasCloseButton() {
		// The dialog is opened directly, so this test does not depend on which OS version the test
		// runner reports.
		startMain().showNotSupportedOsDialog1();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.alertAndroid43), shadowOf(dialog).getMessage().toString());
		assertEquals(string(R.string.close), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
	}
}
