package com.drarerex.android.idchecker;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drarerex.android.idchecker.preference.UserPreferences;
import com.drarerex.android.idchecker.view.PreviewView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the jobs' tests share: waiting for the app's tasks and timers, the stored preferences, and the
 * device's part of the camera (a surface, preview frames, pictures).
 */
final class JobSupport
{
	/** Codes and users in the web service stand-in's data (stubs/server/data.xml). */
	static final String CODE_PERMANENT = "IDC-PERM-1001";
	static final String CODE_PLAIN = "IDC-PLAIN-1002";
	static final String CODE_GUEST = "IDC-GUEST-2001";
	static final String CODE_EXPIRED = "IDC-EXPIRED-1003";

	private JobSupport()
	{
	}

	/** Runs the main looper, and lets real time pass for background tasks, until the condition holds. */
	static void waitUntil(Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 15000;
		while (true)
		{
			ShadowLooper.idleMainLooper();
			if (condition.call())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting");
			}
			Thread.sleep(50);
		}
	}

	/** Waits for the next activity the app starts, and returns its intent. */
	static Intent waitForStartedActivity() throws Exception
	{
		final Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	static UserPreferences preferences()
	{
		return new UserPreferences(RuntimeEnvironment.getApplication());
	}

	/** Stores an activation with the stand-in's settings for the code, as the activation screen does. */
	static UserPreferences storeActivation(String qrCode, boolean permanent)
	{
		UserPreferences preferences = preferences();
		preferences.setQRCode(qrCode);
		preferences.setPermanentUser(permanent);
		preferences.write();
		return preferences;
	}

	/** The device creates the camera view's surface: the view opens the camera and starts its preview. */
	static Camera startSurface(PreviewView view)
	{
		SurfaceView surfaceView = (SurfaceView) view.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.OPAQUE, 640, 480);
		}
		return ReflectionHelpers.getField(view, "mCamera");
	}

	/** The camera delivers a JPEG picture to the callback the app's last takePicture gave it. */
	static void deliverPicture(Camera camera, byte[] jpeg)
	{
		Camera.PictureCallback callback = ReflectionHelpers.getField(camera, "mJpegCallback");
		callback.onPictureTaken(jpeg, camera);
	}
}
