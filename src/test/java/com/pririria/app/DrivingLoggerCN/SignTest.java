/*
 * One Robolectric test fills in the sign-up screen and presses OK. It then waits for the screen to
 * finish and checks that it started the main DrivingLogger screen, saved a pid and left a token
 * that Request.checkToken accepts.
 */
package com.pririria.app.DrivingLoggerCN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Spinner;

import com.pririria.app.DrivingLogger.api.MyPreference;
import com.pririria.app.DrivingLogger.api.request.Request;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignTest extends AppTest {
	@Test
	public void okRegistersLogsInAndOpensTheMainScreen() throws Exception {
		// Robolectric's telephony shadow is given a device id for the sign-up code to read.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		Sign sign = Robolectric.buildActivity(Sign.class).setup().get();
		sign.findViewById(R.id.ImageButton_Sex).performClick();
		((Spinner) sign.findViewById(R.id.Spinner_Year)).setSelection(2);
		idle();
		sign.findViewById(R.id.ImageButton_Ok).performClick();
		// The test polls for finishing instead of checking at once, because the screen is expected
		// to finish only after the click has returned.
		waitFor(() -> sign.isFinishing());
		assertEquals(DrivingLogger.class.getName(), shadowOf(sign).getNextStartedActivity().getComponent().getClassName());
		assertNotNull(MyPreference.getPid(app));
		assertTrue(Request.checkToken());
	}
}
