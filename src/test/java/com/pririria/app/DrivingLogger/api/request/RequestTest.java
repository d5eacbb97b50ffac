/*
 * Checks that Request and TrafficRequest give false, null or 0 when the server refuses a call or
 * gives no usable answer. The cases are unknown pids, an empty radar id, a second registration of
 * a user name that is already taken, and a wrong password for verification and for upload.
 */
package com.pririria.app.DrivingLogger.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.pririria.app.DrivingLoggerCN.AppTest;

import java.io.File;

import org.junit.Test;

public class RequestTest extends AppTest {
	@Test
	public void refusedOrUnreadableAnswersGiveNoResult() throws Exception {
		assertFalse(Request.getAppLogin("unknown"));
		assertFalse(TrafficRequest.getTrafficLogin("unknown", "-1"));
		assertFalse(TrafficRequest.sendReport("25.0", "121.5"));
		assertNull(TrafficRequest.requestTrafficJam(25.0, 121.5, 1500));
		assertNull(TrafficRequest.requestAll(25.0, 121.5, 3000, 1500, 3000));
		assertNull(TrafficRequest.getRadar(""));

		String pid = signUp();
		assertFalse(Request.sendUserReg("unknown", "driver" + pid, "secret1"));
		// The result of this first registration is not checked; it only takes the user name, so
		// that the next call must fail.
		Request.sendUserReg(pid, "driver" + pid, "secret1");
		assertFalse(Request.sendUserReg(pid, "driver" + pid, "other12"));
		assertFalse(Request.sendVerifyUser("driver" + pid, "other12"));
		// An empty temporary file is enough, because the wrong password must be refused before any
		// content matters.
		File track = File.createTempFile("track", ".xml");
		assertEquals(0, Request.uploadFile(pid, "driver" + pid, "other12", "2020-01-01 10:00:00", track));
	}
}
