package com.pririria.app.DrivingLoggerCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;

import com.pririria.app.DrivingLogger.api.MyPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoadingTest extends AppTest {
	private Activity launch() throws Exception {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
	}

	@Test
	public void agreementThenStoredPidOpensMainScreen() throws Exception {
		signUp();
		final Activity loading = launch();
		AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) agreement.findViewById(R.id.CheckBox_Agree)).setChecked(true);
		agreement.findViewById(R.id.Button_Ok).performClick();
		waitFor(() -> loading.isFinishing());
		assertEquals(DrivingLogger.class.getName(),
				shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		assertTrue(MyPreference.getIsAgree(app));
		System.out.println("Start-up reached: DrivingLogger");
	}
}
