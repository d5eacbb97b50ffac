/*
 * Exercises the FileManagement activity, which lists videos, photos and tracks on tabs, through
 * its row widgets and buttons. Each action is checked both on disk and in the adapter's count. A
 * leading "l" on a video name marks it locked and a leading "u" on a track marks it uploaded; rows
 * show the name without the marker, while opening still uses the real file. open() creates empty
 * files before the activity is built, so they appear in the first listing.
 */
package com.pririria.app.DrivingLoggerCN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririria.app.DrivingLogger.api.FileManager;
import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.request.Request;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class FileManagementTest extends AppTest {
	private FileManagement activity;

	private void open(String... files) throws Exception {
		for (String file : files)
			new File(FileManager.file_path + file).createNewFile();
		activity = Robolectric.buildActivity(FileManagement.class).setup().get();
	}

	/** The row view of the shown tab whose name is given. */
	private View row(String name) {
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			// Passing a null convertView asks for a new row rather than a reused one, so a row
			// must be fetched again after the list changes.
			View row = activity.getListAdapter().getView(i, null, activity.getListView());
			if (((TextView) row.findViewById(R.id.TextView_FileName)).getText().toString().equals(name))
				return row;
		}
		// The error names the missing row, so a failure shows which file dropped out of the list.
		throw new AssertionError("no row " + name);
	}

	private void tap(View row, int id) {
		row.findViewById(id).performClick();
		idle();
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String[] files(String type) {
		String[] files = FileManager.getFileList(type);
		Arrays.sort(files);
		return files;
	}

	private void opens(String name, String type, String file) {
		tap(row(name), R.id.View_FileItem);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(type, intent.getType());
		// Only the end of the path is compared, because the full path starts with the storage
		// root.
		assertTrue(intent.getData().getPath().endsWith(file));
	}

	@Test
	public void filesOpenLockAndDelete() throws Exception {
		open("video/2020-01-01 10_00_00.3gp", "video/l2020-01-02 10_00_00.3gp", "video/2020-01-03 10_00_00.3gp",
				"photo/2020-01-01 10_00_00.jpeg", "path/2020-01-01 10_00_00.xml");
		// The row shows the name without the "l", but the intent must open the locked file under
		// its real name.
		opens("2020-01-02 10_00_00.3gp", "video/*", "video/l2020-01-02 10_00_00.3gp");
		// Locking an unlocked video renames it with an "l" prefix; waitFor polls until the renamed
		// file exists.
		tap(row("2020-01-01 10_00_00.3gp"), R.id.ImageView_Lock);
		waitFor(() -> new File(FileManager.file_path + "video/l2020-01-01 10_00_00.3gp").exists());
		tap(row("2020-01-03 10_00_00.3gp"), R.id.ImageView_Delete);
		confirm();
		// After the delete is confirmed, two of the three videos remain.
		waitFor(() -> files("video").length == 2);
		assertEquals(2, activity.getListAdapter().getCount());

		activity.findViewById(R.id.ImageTab_Photo).performClick();
		opens("2020-01-01 10_00_00.jpeg", "image/*", "photo/2020-01-01 10_00_00.jpeg");
		activity.findViewById(R.id.ImageTab_Car).performClick();
		opens("2020-01-01 10_00_00.xml", "text/*", "path/2020-01-01 10_00_00.xml");

		activity.findViewById(R.id.ImageTab_Video).performClick();
		// Tapping the lock on a file that is now locked removes its "l" prefix again.
		tap(row("2020-01-01 10_00_00.3gp"), R.id.ImageView_Lock);
		waitFor(() -> files("video")[0].equals("2020-01-01 10_00_00.3gp"));
		// Clearing the unlocked videos deletes every video without the "l" prefix, so only
		// l2020-01-02 remains.
		activity.findViewById(R.id.Button_CleearNonLock).performClick();
		confirm();
		assertArrayEquals(new String[] { "l2020-01-02 10_00_00.3gp" }, files("video"));
		assertEquals(1, activity.getListAdapter().getCount());
		// Delete all also removes locked videos, leaving both the folder and the list empty.
		activity.findViewById(R.id.Button_DeleteAll).performClick();
		confirm();
		assertEquals(0, files("video").length);
		assertEquals(0, activity.getListAdapter().getCount());
	}

	@Test
	public void namesHoldingTheMarkerLettersInsideKeepTheirRows() throws Exception {
		// "hall" holds an "l" and "route" holds a "u", and neither must be taken for a marker:
		// each row must show the full name and open its own file.
		open("video/hall 2020-01-01.3gp", "path/route 2020-01-01.xml");
		opens("hall 2020-01-01.3gp", "video/*", "video/hall 2020-01-01.3gp");
		activity.findViewById(R.id.ImageTab_Car).performClick();
		opens("route 2020-01-01.xml", "text/*", "path/route 2020-01-01.xml");
	}

	@Test
	public void pathIsUploadedFromTheListAndShownAsUploaded() throws Exception {
		String pid = signUp();
		Request.sendUserReg(pid, "driver" + pid, "secret1");
		MyPreference.saveUser(app, "driver" + pid, "secret1");
		open("path/2020-01-01 10_00_00.xml");
		activity.findViewById(R.id.ImageTab_Car).performClick();
		// On the track tab this widget uploads the file after confirmation; the file must gain a
		// "u" prefix, and the row's icon must change to file_item_upload.
		tap(row("2020-01-01 10_00_00.xml"), R.id.ImageView_Lock);
		confirm();
		waitFor(() -> files("path")[0].startsWith("u"));
		waitFor(() -> shadowOf(((ImageView) row("2020-01-01 10_00_00.xml").findViewById(R.id.ImageView_Lock))
				.getDrawable()).getCreatedFromResId() == R.drawable.file_item_upload);
	}
}
