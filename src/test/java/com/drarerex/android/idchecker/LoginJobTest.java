/*
 * Drives LoginActivity through the two paths a device takes: first enrolment, where the number
 * panel is shown, the number is submitted and then a PIN is typed, and later logins, where only
 * the PIN is asked. Each test seeds UserPreferences through JobSupport before building the
 * activity, because the panel visibility is checked right after setup(). It then reads the started
 * activity, the latest toast and what the preferences hold afterwards. The enrolment reply and the
 * login result arrive asynchronously, so the tests wait for them instead of reading the screen at
 * once.
 */
package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.CODE_EXPIRED;
import static com.drarerex.android.idchecker.JobSupport.CODE_PERMANENT;
import static com.drarerex.android.idchecker.JobSupport.enrollFreshDevice;
import static com.drarerex.android.idchecker.JobSupport.preferences;
import static com.drarerex.android.idchecker.JobSupport.storeActivation;
import static com.drarerex.android.idchecker.JobSupport.storeLogin;
import static com.drarerex.android.idchecker.JobSupport.typePin;
import static com.drarerex.android.idchecker.JobSupport.waitForStartedActivity;
import static com.drarerex.android.idchecker.JobSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.drarerex.android.idchecker.data.EnrollUser;
import com.drarerex.android.idchecker.preference.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 and 4: enrolment of this device, and login with its PIN. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest
{
	/**
	 * The number typed during enrolment, compared afterwards with the stored one; PIN is shared by
	 * every test except the one about a leading zero.
	 */
	private static final String NUMBER = "0687654321";
	private static final String PIN = "24680";

	@Test
	public void enrolmentStoresIdsNumberAndPinAndOpensMainMenu() throws Exception
	{
		// Seeds an activation with the permanent code so the enrolment is accepted; the refused
		// test seeds CODE_EXPIRED instead.
		storeActivation(CODE_PERMANENT, true);
		// a PIN that begins with 0 keeps its 0
		enrol("04726");
		// The main menu only starts after the enrolment reply, so the test waits for the started
		// activity instead of reading it once.
		assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());

		UserPreferences preferences = preferences();
		// The user id is checked exactly, while the mobile id is only checked to be above 0, the
		// value the refused test expects when nothing was stored.
		assertEquals(1001, preferences.getUserId());
		assertTrue(preferences.getMobileId() > 0);
		assertEquals(NUMBER, preferences.getMobileNumber());
		// Compared as text: stored as a number, 04726 would come back as 4726.
		assertEquals("04726", preferences.getPIN());
	}

	@Test
	public void refusedEnrolmentShowsToastAndStays() throws Exception
	{
		storeActivation(CODE_EXPIRED, true);
		LoginActivity login = enrol(PIN);
		// A refusal starts nothing, so the toast text is the signal to wait for before checking
		// that nothing changed.
		waitUntil(() -> login.getString(R.string.notification_enroll_nok_text).equals(ShadowToast.getTextOfLatestToast()));

		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(login.isFinishing());
		// 0 shows that the refused enrolment stored no mobile id.
		assertEquals(0, preferences().getMobileId());
	}

	@Test
	public void rightPinLogsInToMainMenu() throws Exception
	{
		EnrollUser user = enrollFreshDevice(PIN);
		storeLogin(user.mobileIDField, user.phoneNumberField, PIN);
		// earlier mistypes are forgotten once the PIN is right
		UserPreferences stored = preferences();
		// Two earlier mistypes, so a correct PIN must reset the counter to 0 rather than leave it
		// at 2.
		stored.setFailedLoginCounter(2);
		stored.write();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With a stored login the number panel is hidden from the start and only the PIN pad
		// remains.
		assertEquals(View.GONE, login.findViewById(R.id.mobile_input).getVisibility());
		typePin(login, R.id.pin_input, PIN);
		assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
		assertEquals(user.mobileIDField, preferences().getMobileId());
		assertEquals(0, preferences().getFailedLoginCounter());
	}

	@Test
	public void wrongPinIsCountedAndTheSixthResetsToActivation() throws Exception
	{
		EnrollUser user = enrollFreshDevice(PIN);
		storeLogin(user.mobileIDField, user.phoneNumberField, PIN);
		UserPreferences stored = preferences();
		// Four earlier failures: the next wrong PIN makes five and is only counted, the one after
		// makes six and resets the device.
		stored.setFailedLoginCounter(4);
		stored.write();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		typePin(login, R.id.pin_input, "13579");
		waitUntil(() -> login.getString(R.string.notification_login_nok_text).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, preferences().getFailedLoginCounter());
		// The typed digits are cleared after a wrong PIN, so the next attempt starts from an empty
		// field.
		assertEquals("", ((EditText) login.findViewById(R.id.text_pin_code)).getText().toString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		typePin(login, R.id.pin_input, "13579");
		// The sixth failure sends the user back to QR activation, clears the stored QR code and
		// puts the counter back to 0.
		assertEquals(ActivateQRCodeLandscapeActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
		assertEquals("", preferences().getQRCode());
		assertEquals(0, preferences().getFailedLoginCounter());
	}

	/** Opens login with nothing enrolled, submits the number, then types the PIN. */
	private static LoginActivity enrol(String pin)
	{
		// Only valid when no login is stored: it asserts the number panel is visible first.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View mobileInput = login.findViewById(R.id.mobile_input);
		assertEquals(View.VISIBLE, mobileInput.getVisibility());
		((EditText) login.findViewById(R.id.text_mobile_phone)).setText(NUMBER);
		// Submitting the number must hide the number panel before the PIN can be typed; the assert
		// after it fails if the number is refused.
		login.findViewById(R.id.button_submit).performClick();
		assertEquals(View.GONE, mobileInput.getVisibility());
		typePin(login, R.id.pin_input, pin);
		return login;
	}
}
