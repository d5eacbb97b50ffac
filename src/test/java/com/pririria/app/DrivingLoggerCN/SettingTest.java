/*
 * Robolectric tests drive the settings activity and the login and sign-up dialogs it opens, with
 * accounts held by the service that the Request calls reach. The first test is a full round trip.
 * It saves an account and opens Setting from the main DrivingLogger screen. Then it changes
 * quality and auto-upload, replays the lifecycle of going back, starts a recording and checks that
 * the recorder used the new quality. The dialog tests type into fields by id, press the dialog's
 * buttons and then poll with waitFor on the account saved in MyPreference and on whether the
 * dialog is still showing. Tests that register an account build its name from the pid that signUp
 * returns.
 */
package com.pririria.app.DrivingLoggerCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririria.app.DrivingLogger.api.CameraRecoder;
import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.request.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class SettingTest extends AppTest {
	/**
	 * An id that is not in the dialog's own view tree gives null from findViewById, so the test
	 * fails with a NullPointerException instead of typing into a wrong field.
	 */
	private void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	@Test
	public void settingsAreSavedOnLeavingAndUsedByTheNextRecording() throws Exception {
		// The account is registered under this pid and also saved locally. So when the
		// upload-route button is pressed below, the screen is expected to switch auto-upload on,
		// which is checked after leaving, instead of opening the login dialog as it does in the
		// next test.
		String pid = signUp();
		Request.sendUserReg(pid, "driver" + pid, "secret1");
		MyPreference.saveUser(app, "driver" + pid, "secret1");
		ActivityController<DrivingLogger> main = Robolectric.buildActivity(DrivingLogger.class).setup();
		// Robolectric records the activity that the press starts but does not launch it, so main
		// is paused here and Setting is built by hand, in the order Android uses.
		main.get().findViewById(R.id.ImageButton_Setting).performClick();
		main.pause();
		ActivityController<Setting> controller = Robolectric.buildActivity(Setting.class).setup();
		Setting setting = controller.get();
		// Runs queued work so the tip is filled in before it is read. Its arguments 12 and 48 are
		// the 768 minutes of the note below, given as hours and minutes: 12 × 60 + 48 = 768.
		idle();
		// 8192 MB card, a quarter of it: 2048 MB, 768 minutes
		assertEquals(setting.getString(R.string.setting_tip, 12, 48),
				((TextView) setting.findViewById(R.id.TextView_Tip)).getText().toString());
		((Spinner) setting.findViewById(R.id.Spinner_Quality)).setSelection(2);
		// Lets the spinner's selection reach the activity; the recording at the end expects
		// quality index 2 to give 640-pixel-wide video.
		idle();
		setting.findViewById(R.id.ImageButton_UploadRoute).performClick();
		idle();
		setting.findViewById(R.id.ImageButton_About).performClick();
		assertEquals(View.VISIBLE, setting.findViewById(R.id.View_About).getVisibility());
		assertEquals(View.GONE, setting.findViewById(R.id.View_Setting).getVisibility());
		// Back: Android pauses this screen, resumes the main screen, then destroys this one.
		controller.pause();
		main.resume();
		controller.stop().destroy();
		// The main screen's private flag is read by reflection. The test waits for it to turn
		// false after main resumes, before it checks the saved settings or starts recording.
		waitFor(() -> !(Boolean) ReflectionHelpers.getField(main.get(), "isSettingRecord"));
		assertTrue(MyPreference.getAutoUpload(app));
		fix(25.0, 121.5, 0, 10);
		main.get().findViewById(R.id.ImageButton_Video).performClick();
		// The recorder sits two private fields deep, inside the main screen's camera preview.
		// Robolectric's MediaRecorder shadow keeps the video size set on it, so the width shows
		// which quality was used.
		CameraRecoder preview = ReflectionHelpers.getField(main.get(), "mPreview");
		MediaRecorder recorder = ReflectionHelpers.getField(preview, "mRecorder");
		assertEquals(640, shadowOf(recorder).getVideoWidth());
		main.pause().stop().destroy();
	}

	@Test
	public void loginDialogSavesTheAccountAndRefusesAWrongPassword() throws Exception {
		String pid = signUp();
		Request.sendUserReg(pid, "driver" + pid, "secret1");
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		setting.findViewById(R.id.ImageButton_UploadRoute).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertTrue(login.isShowing());
		type(login, R.id.EditText_UserName, "driver" + pid);
		type(login, R.id.EditText_PassWord, "wrong1");
		login.findViewById(R.id.Button_Login).performClick();
		// The login answer is not there when the click returns, so the test polls until an alert
		// exists before it reads the alert's message.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(setting.getString(R.string.account_or_password_incorrect),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A refused login leaves no account saved. The same dialog is then reused for the retry
		// with the right password, after which the test waits until the account is saved and the
		// dialog is closed.
		assertFalse(MyPreference.hasUser(app));
		type(login, R.id.EditText_PassWord, "secret1");
		login.findViewById(R.id.Button_Login).performClick();
		waitFor(() -> MyPreference.hasUser(app) && !login.isShowing());
	}

	@Test
	public void refusedStoredAccountIsDroppedAndLoginAskedAgain() throws Exception {
		// "nobody1" was never registered, so the stored account is refused. tryLogin is then
		// expected to delete it from MyPreference and open the login dialog, which is recognised
		// by its Button_Login.
		MyPreference.saveUser(app, "nobody1", "secret1");
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		DialogLogin.tryLogin(setting);
		waitFor(() -> !MyPreference.hasUser(app) && ShadowDialog.getLatestDialog().findViewById(R.id.Button_Login) != null);
	}

	@Test
	public void signDialogRegistersTheAccount() throws Exception {
		String pid = signUp();
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		new DialogLogin(setting).Show();
		// The sign button in the login dialog opens the sign-up dialog, which becomes the latest
		// dialog and is picked up as such on the next line.
		ShadowDialog.getLatestDialog().findViewById(R.id.Button_Sign).performClick();
		Dialog sign = ShadowDialog.getLatestDialog();
		type(sign, R.id.EditText_UserName, "Rider" + pid);
		type(sign, R.id.EditText_PassWord, "secret1");
		type(sign, R.id.EditText_CheckPassWord, "secret1");
		sign.findViewById(R.id.Button_Sign).performClick();
		waitFor(() -> MyPreference.hasUser(app) && !sign.isShowing());
		assertEquals("Rider" + pid, MyPreference.getUserName(app));
		// Sign-up must both save the account locally and register it with the service; the verify
		// call with the same name and password confirms the second part.
		assertTrue(Request.sendVerifyUser("Rider" + pid, "secret1"));
	}

	@Test
	public void signDialogChecksNameAndPasswords() throws Exception {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		// Each row is a name, a password, the repeated password and the alert message expected. A
		// name or password under six characters, a name starting with a digit, and two passwords
		// that differ are each refused with their own message.
		String[][] cases = { { "abc", "secret1", "secret1", setting.getString(R.string.be_six_char) },
				{ "rider1", "abc", "abc", setting.getString(R.string.be_six_char) },
				{ "1rider", "secret1", "secret1", setting.getString(R.string.start_with_letter) },
				{ "rider1", "secret1", "secret2", setting.getString(R.string.recheck_password) } };
		for (String[] c : cases) {
			new DialogSign(setting).Show();
			Dialog sign = ShadowDialog.getLatestDialog();
			type(sign, R.id.EditText_UserName, c[0]);
			type(sign, R.id.EditText_PassWord, c[1]);
			type(sign, R.id.EditText_CheckPassWord, c[2]);
			// The alert is asserted straight after the click, with no waiting, so these checks are
			// expected to happen during the click itself. The dialog is expected to stay open so
			// the fields can be corrected.
			sign.findViewById(R.id.Button_Sign).performClick();
			assertEquals(c[3], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			assertTrue(sign.isShowing());
		}
	}
}
