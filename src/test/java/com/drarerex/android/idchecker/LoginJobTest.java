package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.CODE_EXPIRED;
import static com.drarerex.android.idchecker.JobSupport.CODE_PERMANENT;
import static com.drarerex.android.idchecker.JobSupport.preferences;
import static com.drarerex.android.idchecker.JobSupport.storeActivation;
import static com.drarerex.android.idchecker.JobSupport.waitForStartedActivity;
import static com.drarerex.android.idchecker.JobSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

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
	private static final String NUMBER = "0687654321";
	private static final String PIN = "24680";

	@Test
	public void enrolmentStoresIdsNumberAndPinAndOpensMainMenu() throws Exception
	{
		storeActivation(CODE_PERMANENT, true);
		enrol(PIN);
		assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());

		UserPreferences preferences = preferences();
		assertEquals(1001, preferences.getUserId());
		assertTrue(preferences.getMobileId() > 0);
		assertEquals(NUMBER, preferences.getMobileNumber());
		assertEquals(PIN, preferences.getPIN());
	}

	@Test
	public void refusedEnrolmentShowsToastAndStays() throws Exception
	{
		storeActivation(CODE_EXPIRED, true);
		LoginActivity login = enrol(PIN);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(login.getString(R.string.notification_enroll_nok_text), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(login.isFinishing());
		assertEquals(0, preferences().getMobileId());
	}

	@Test
	public void rightPinLogsInToMainMenu() throws Exception
	{
		storeActivation(CODE_PERMANENT, true);
		enrol(PIN);
		waitForStartedActivity();
		long mobileId = preferences().getMobileId();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(View.GONE, login.findViewById(R.id.mobile_input).getVisibility());
		typePin(login, PIN);
		assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
		assertEquals(mobileId, preferences().getMobileId());
	}

	@Test
	public void wrongPinIsCountedAndTheSixthResetsToActivation() throws Exception
	{
		storeActivation(CODE_PERMANENT, true);
		enrol(PIN);
		waitForStartedActivity();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		for (int failures = 1; failures <= 5; failures++)
		{
			typePin(login, "13579");
			int counted = failures;
			waitUntil(() -> preferences().getFailedLoginCounter() == counted);
			assertEquals(login.getString(R.string.notification_login_nok_text), ShadowToast.getTextOfLatestToast());
			assertEquals("", ((EditText) login.findViewById(R.id.text_pin_code)).getText().toString());
			assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}

		typePin(login, "13579");
		assertEquals(ActivateQRCodeLandscapeActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
		assertEquals("", preferences().getQRCode());
		assertEquals(0, preferences().getFailedLoginCounter());
	}

	/** Opens login with nothing enrolled, submits the number, then types the PIN. */
	private static LoginActivity enrol(String pin)
	{
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View mobileInput = login.findViewById(R.id.mobile_input);
		assertEquals(View.VISIBLE, mobileInput.getVisibility());
		((EditText) login.findViewById(R.id.text_mobile_phone)).setText(NUMBER);
		login.findViewById(R.id.button_submit).performClick();
		assertEquals(View.GONE, mobileInput.getVisibility());
		typePin(login, pin);
		return login;
	}

	private static void typePin(LoginActivity login, String pin)
	{
		EditText text = (EditText) login.findViewById(R.id.text_pin_code);
		for (char digit : pin.toCharArray())
		{
			text.append(String.valueOf(digit));
		}
	}
}
