/*
 * Checks FileManager.filing against a limit given in megabytes. The video folder is filled with
 * files that are sized without being written. The oldest unlocked videos must be deleted first,
 * names starting with "l" must be kept, and when no room can be made, or storage is gone, filing
 * must return false and report through the listener.
 */
package com.pririria.app.DrivingLogger.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.pririria.app.DrivingLoggerCN.AppTest;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class FileManagerTest extends AppTest {
	private void video(String name, int megabytes) throws Exception {
		try (RandomAccessFile file = new RandomAccessFile(FileManager.file_path + "video/" + name, "rw")) {
			// setLength sets the file's size without writing any bytes; the size is worked out in
			// long so that large sizes cannot overflow int.
			file.setLength(megabytes * 1024L * 1024L);
		}
	}

	@Test
	public void filingDeletesTheOldestUnlockedVideosAndFailsWhenNoneIsLeft() throws Exception {
		video("2020-01-02 09_00_00.3gp", 30);
		video("l2019-01-01 09_00_00.3gp", 30);
		video("2020-01-01 10_00_00.3gp", 30);
		video("2021-05-01 08_00_00.3gp", 30);
		final int[] errors = { 0 };
		FileManager.setListener(new FileManagerListener() {
			public void onFilingError() {
				errors[0]++;
			}
		});
		// 120 MB of video under a 130 MB limit: 50 MB of room takes two deletions
		assertTrue(FileManager.filing(130));
		String[] left = FileManager.getFileList(FileManager.TYPE_VIDEO);
		Arrays.sort(left);
		assertArrayEquals(new String[] { "2021-05-01 08_00_00.3gp", "l2019-01-01 09_00_00.3gp" }, left);
		assertEquals(0, errors[0]);

		// Under a 60 MB limit the unlocked 2021 video is deleted; filing still returns false with
		// one error, and the locked file stays.
		assertFalse(FileManager.filing(60));
		assertArrayEquals(new String[] { "l2019-01-01 09_00_00.3gp" }, FileManager.getFileList(FileManager.TYPE_VIDEO));
		assertEquals(1, errors[0]);
		// Only a locked video is left, so there is nothing that may be deleted.
		assertFalse(FileManager.deleteEarliestFile());

		// the card is pulled and its video folder is gone
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		new File(FileManager.file_path + "video/l2019-01-01 09_00_00.3gp").delete();
		new File(FileManager.file_path + "video").delete();
		// With storage removed and the folder gone, filing fails and reports a second error.
		assertFalse(FileManager.filing(130));
		assertEquals(2, errors[0]);
	}
}
