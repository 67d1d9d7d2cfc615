/*
 * Starts SplashActivity under Robolectric with different stored states and checks which screen it
 * opens next, read through waitForStartedActivity. Activation is stored beforehand with
 * storeActivation and the CODE_ constants. After the start, the test reads preferences and the
 * image and upload directories to see what was kept or cleared. The offline case turns the default
 * network off through ConnectivityManager's shadow and drives the panel SplashActivity shows
 * instead.
 */
package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.CODE_EXPIRED;
import static com.drarerex.android.idchecker.JobSupport.CODE_GUEST;
import static com.drarerex.android.idchecker.JobSupport.CODE_PERMANENT;
import static com.drarerex.android.idchecker.JobSupport.preferences;
import static com.drarerex.android.idchecker.JobSupport.storeActivation;
import static com.drarerex.android.idchecker.JobSupport.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarerex.android.idchecker.util.LocalFileUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 1: the start shows the version and routes by what is stored. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest
{
	@Test
	public void startWithNothingStoredOpensActivation() throws Exception
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The version label is already filled once setup returns, before any routing.
		assertEquals("v1.0", ((TextView) splash.findViewById(R.id.text_version_number)).getText().toString());

		// With nothing stored, the start goes to the landscape activation screen.
		Intent next = waitForStartedActivity();
		assertEquals(ActivateQRCodeLandscapeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void startRoutesByStoredActivation() throws Exception
	{
		// A stored permanent code routes to LoginActivity and leaves the English scan id list in
		// preferences.
		storeActivation(CODE_PERMANENT, true);
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(LoginActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
		assertEquals("Passport;P;1,ID card;L;2,Driving licence;L;2", preferences().getScanIdList());

		// A guest code goes straight to CheckIdActivity; each start is a new SplashActivity
		// reading the newly stored state.
		storeActivation(CODE_GUEST, false);
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(CheckIdActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedStoredCodeResetsEverythingAndOpensActivation() throws Exception
	{
		storeActivation(CODE_EXPIRED, true);
		// One file is placed in both the images and upload directories, so the reset can be seen
		// to delete them.
		LocalFileUtils.createDirectories(RuntimeEnvironment.getApplication());
		File image = new File(LocalFileUtils.getImagesDir(RuntimeEnvironment.getApplication()), "side.jpg");
		File upload = new File(LocalFileUtils.getUploadDir(RuntimeEnvironment.getApplication()), "side.jpg");
		image.createNewFile();
		upload.createNewFile();

		Robolectric.buildActivity(SplashActivity.class).setup();
		assertEquals(ActivateQRCodeLandscapeActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
		// Refusal clears the QR code and the permanent flag as well as both files before opening
		// activation.
		assertEquals("", preferences().getQRCode());
		assertFalse(preferences().isPermanentUser());
		assertFalse(image.exists());
		assertFalse(upload.exists());
	}

	@Test
	public void offlineShowsPanelAndTryAgainStartsOnceOnline() throws Exception
	{
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setDefaultNetworkActive(false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The panel is the first child of llnoInternet; its first child holds the message and its
		// third is the try-again control.
		ViewGroup panel = (ViewGroup) ((ViewGroup) splash.findViewById(R.id.llnoInternet)).getChildAt(0);
		assertEquals(splash.getString(R.string.noInternet), ((TextView) panel.getChildAt(0)).getText().toString());

		panel.getChildAt(2).performClick();
		// Tapping try again while still offline, then waiting and idling: no activity starts and
		// llnoInternet still has one child, so no second panel was added.
		Thread.sleep(1500);
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(1, ((ViewGroup) splash.findViewById(R.id.llnoInternet)).getChildCount());

		// With the network active again, the same control starts the normal route to activation.
		shadowOf(connectivity).setDefaultNetworkActive(true);
		panel.getChildAt(2).performClick();
		assertEquals(ActivateQRCodeLandscapeActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
	}
}
