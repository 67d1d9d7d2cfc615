package com.drarerex.android.idchecker;

import static com.drarerex.android.idchecker.JobSupport.waitForStartedActivity;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the start shows the version and routes by what is stored. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest
{
	@Test
	public void startWithNothingStoredOpensActivation() throws Exception
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("v1.0", ((TextView) splash.findViewById(R.id.text_version_number)).getText().toString());

		Intent next = waitForStartedActivity();
		assertEquals(ActivateQRCodeLandscapeActivity.class.getName(), next.getComponent().getClassName());
	}
}
