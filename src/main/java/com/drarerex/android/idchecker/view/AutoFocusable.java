/*
 * Callback that CameraAutoFocusTrigger calls whenever it decides the camera should refocus.
 */
package com.drarerex.android.idchecker.view;

public interface AutoFocusable
{
	void onAutoFocusTriggered();
}
