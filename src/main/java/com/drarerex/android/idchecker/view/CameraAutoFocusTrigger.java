/*
 * Calls an AutoFocusable's onAutoFocusTriggered either when the device tilts or on a fixed timer.
 * In accelerometer mode, a sensor listener turns readings into three angles rounded to degrees. It
 * fires when any angle moves 5 or more from the previous reading, at most once per sensor
 * interval. It uses the rotation-matrix orientation when a magnetometer exists, and tilt from
 * gravity alone otherwise. In timer mode, a TimerTask fires at a fixed rate. start and stop set up
 * or tear down the chosen source; setMethod and setTimerInterval restart it if it was running.
 * stop discards the Timer, so start rebuilds it.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Timer;
import java.util.TimerTask;

public class CameraAutoFocusTrigger
{
	public static final int METHOD_ACCELEROMETER = 1;
	public static final int METHOD_TIMER = 2;
	
	public static final long SENSOR_DEFAULT_INTERVAL = 1000;
	public static final long TIMER_DEFAULT_INTERVAL = 5000;
	
	private Context mContext;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private Sensor mMagneticField;
	private SensorEventListener mSensorEventListener;
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * 3x3 rotation and inclination matrices filled by SensorManager.getRotationMatrix.
	 */
	private float[] MATRIX_R;
	private float[] MATRIX_I;
	private float[] mAccelerometerValues;
	private float[] mMagneticFieldValues;
	/**
	 * Previous rounded angles in degrees; each new reading is compared with it and then replaces
	 * it.
	 */
	private float[] mOrientation;
	/**
	 * Set by a magnetic event and cleared once used, so orientation is computed once per magnetic
	 * reading and never on accelerometer events alone.
	 */
	private boolean mIsReady;

	private AutoFocusable mAutoFocusable;
	private int mMethod;
	/**
	 * Last firing time in milliseconds, shared by both tilt paths for rate limiting.
	 */
	private long mLastSensorTrigger;
	private long mSensorInterval;
	private long mTimerInterval;
	
	/**
	 * Kept by start and stop so setMethod and setTimerInterval know whether to restart.
	 */
	private boolean mIsTriggeringProcessRunning;
	
	public CameraAutoFocusTrigger(Context context)
	{
		this(context, null);
	}
	
	public CameraAutoFocusTrigger(Context context, AutoFocusable autoFocusable)
	{
		this(context, autoFocusable, METHOD_ACCELEROMETER);
	}
	
	public CameraAutoFocusTrigger(Context context, AutoFocusable autoFocusable, int method)
	{
		mContext = context;
		MATRIX_R = new float[9];
		MATRIX_I = new float[9];
		mAccelerometerValues = new float[3];
		mMagneticFieldValues = new float[3];
		mOrientation = new float[3];
		mAutoFocusable = autoFocusable;
		// Starts on the accelerometer; setMethod acts only on METHOD_ACCELEROMETER and
		// METHOD_TIMER, so any other value keeps the current method.
		mMethod = METHOD_ACCELEROMETER;
		mLastSensorTrigger = 0;
		mSensorInterval = SENSOR_DEFAULT_INTERVAL;
		mTimerInterval = TIMER_DEFAULT_INTERVAL;
		
		// Needs a non-null context, since initSensor asks it for the sensor service.
		initSensor();
		initTimer();
		// Nothing is running yet, so this only stores a valid method; its stop call also discards
		// the timer just built, and start rebuilds it.
		setMethod(method);
	}
	
	public void startTriggeringAutoFocus()
	{
		mIsTriggeringProcessRunning = true;
		
		// Any method other than the timer uses the sensors.
		if (mMethod != METHOD_TIMER)
		{
			if (mSensorManager == null || mAccelerometer == null)
			{
				initSensor();
			}

			mSensorManager.registerListener(mSensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
			mSensorManager.registerListener(mSensorEventListener, mMagneticField, SensorManager.SENSOR_DELAY_UI);
		}
		else
		{
			if (mTimer == null)
			{
				initTimer();
			}
			
			// With the default 5000 ms, the first call comes at 2500 ms and then every 5000 ms.
			mTimer.scheduleAtFixedRate(mTimerTask, mTimerInterval / 2, mTimerInterval);
		}
	}
	
	public void stopTriggeringAutoFocus()
	{
		mIsTriggeringProcessRunning = false;
		
		if (mSensorManager != null && mSensorEventListener != null)
		{
			mSensorManager.unregisterListener(mSensorEventListener);
		}
		
		if (mTimerTask != null)
		{
			mTimerTask.cancel();
			mTimerTask = null;
		}
		
		if (mTimer != null)
		{
			// A cancelled Timer cannot schedule again, so it is dropped and start builds a fresh
			// one.
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	public void destroy()
	{
		stopTriggeringAutoFocus();
		
		mContext = null;
		mSensorManager = null;
		mAccelerometer = null;
		mMagneticField = null;
		mAutoFocusable = null;
	}
	
	public int getMethod()
	{
		return mMethod;
	}

	public void setMethod(int method)
	{
		switch (method)
		{
			case METHOD_ACCELEROMETER:
			case METHOD_TIMER:
				// Captured before stop clears the flag, so a running trigger is restarted under
				// the new method.
				boolean wasRunning = mIsTriggeringProcessRunning;
				stopTriggeringAutoFocus();
				mMethod = method;
				
				if (wasRunning)
				{
					startTriggeringAutoFocus();
				}
				break;
		}
	}

	public long getSensorInterval()
	{
		return mSensorInterval;
	}

	public void setSensorInterval(long sensorInterval)
	{
		// Takes effect on the next sensor event; no restart is needed.
		mSensorInterval = sensorInterval;
	}

	public long getTimerInterval()
	{
		return mTimerInterval;
	}

	public void setTimerInterval(long timerInterval)
	{
		mTimerInterval = timerInterval;
		
		if (mMethod == METHOD_TIMER && mIsTriggeringProcessRunning)
		{
			// A TimerTask can be scheduled only once, so a fresh timer and task are built before
			// rescheduling at the new rate.
			initTimer();
			startTriggeringAutoFocus();
		}
	}

	public AutoFocusable getAutoFocusable()
	{
		return mAutoFocusable;
	}
	
	public void setAutoFocusable(AutoFocusable autoFocusable)
	{
		mAutoFocusable = autoFocusable;
	}
	
	private void initSensor()
	{
		mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		initSensorEventListener();
	}
	
    private void initSensorEventListener()
    {
    	// The old listener is unregistered before replacement so it does not keep receiving
    	// events.
    	if (mSensorManager != null && mSensorEventListener != null)
    	{
    		mSensorManager.unregisterListener(mSensorEventListener, mAccelerometer);
    		mSensorManager.unregisterListener(mSensorEventListener, mMagneticField);
    	}
    	
    	mSensorEventListener  = new SensorEventListener()
		{
    		// Raw accelerations are divided by these to give values in units of g.
    		private double mGravityConstantX = SensorManager.GRAVITY_EARTH;
    		private double mGravityConstantY = SensorManager.GRAVITY_EARTH;
    		private double mGravityConstantZ = SensorManager.GRAVITY_EARTH;
    		
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy)
			{}

			@Override
			public void onSensorChanged(SensorEvent event)
			{
				if (mAutoFocusable != null)
				{
					// The branch follows which sensors the device has; without an accelerometer,
					// events are ignored.
					if (mAccelerometer != null && mMagneticField != null)
					{
						tiltDetectionWithAccelerometerAndMagneticField(event);
					}
					else if (mAccelerometer != null)
					{
						tiltDetectionWithAccelerometer(event);
					}
				}
			}
			
			private void tiltDetectionWithAccelerometerAndMagneticField(SensorEvent event)
			{
				final long currentTime = System.currentTimeMillis();
				final Sensor sensor = event.sensor;
				final float[] values = event.values;
				
				if (sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				{
					// Copies are stored so the pair given to getRotationMatrix stays as it was
					// received.
					mAccelerometerValues =  values.clone();
				}
				else if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				{
					mMagneticFieldValues =  values.clone();
					mIsReady  = true;
				}
				
				if (mAccelerometerValues != null && mMagneticFieldValues != null && mIsReady)
				{
					mIsReady = false;
					
					// A false result, for example in free fall, skips the reading without touching
					// the baseline.
					boolean result = SensorManager.getRotationMatrix(MATRIX_R, MATRIX_I, mAccelerometerValues, mMagneticFieldValues);
		
					if (result)
					{
						final float orientation[] = new float[3];
						boolean valueChanged = false;
						
						SensorManager.getOrientation(MATRIX_R, orientation);
						// getOrientation gives azimuth, pitch and roll in radians; each is rounded
						// to whole degrees.
						orientation[0] = Math.round(Math.toDegrees(orientation[0]));
						orientation[1] = Math.round(Math.toDegrees(orientation[1]));
						orientation[2] = Math.round(Math.toDegrees(orientation[2]));
						
						if (mOrientation == null)
						{
							mOrientation = orientation;
							valueChanged = true;
						}
						
						// Any axis moving 5 degrees or more counts; the azimuth is compared the
						// short way round, so a wrap such as 179 to -179 counts as 2.
						if (valueChanged || Math.abs((orientation[0] - mOrientation[0] + 540) % 360 - 180) >= 5) valueChanged = true;
						// Pitch and roll are compared directly; for example, 10 to 14 is 4 and
						// does not count.
						if (valueChanged || Math.abs(orientation[1] - mOrientation[1]) >= 5) valueChanged = true;
						if (valueChanged || Math.abs(orientation[2] - mOrientation[2]) >= 5) valueChanged = true;
						
	    				// Even a large move fires only after the sensor interval: with the default
	    				// 1000 ms, a move 600 ms after the last firing is dropped.
	    				valueChanged = valueChanged && (currentTime - mLastSensorTrigger >= mSensorInterval);
	    				
						if (valueChanged)
						{
							mLastSensorTrigger = currentTime;
							mAutoFocusable.onAutoFocusTriggered();
						}
						
						// The baseline moves on every computed reading, fired or not, so a slow
						// drift under 5 degrees per reading never fires.
						mOrientation = orientation;
					}
				}
			}
			
			private void tiltDetectionWithAccelerometer(SensorEvent event)
			{
				final long currentTime = System.currentTimeMillis();
				final Sensor sensor = event.sensor;
				final float[] values = event.values;
				final float x = values[0], y = values[1], z = values[2];
				
				if (sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				{
					final float orientation[] = new float[3];
					boolean valueChanged = false;
					
					// At rest lying flat, z is about +9.81, so g is about 1 and tiltZ is -90
					// degrees while tiltX and tiltY are 0.
					double gx = -x/mGravityConstantX;
					double gy = -y/mGravityConstantY;
					double gz = -z/mGravityConstantZ;
					double g = Math.sqrt(gx * gx + gy * gy + gz * gz);
					
	                // Dividing by g keeps each asin argument within -1 to 1, and each angle within
	                // -90 to 90 degrees.
	                double tiltX = Math.asin(gx/g);
	                double tiltY = Math.asin(gy/g);
	                double tiltZ = Math.asin(gz/g);
					
	                orientation[0] = Math.round(Math.toDegrees(tiltX));
	                orientation[1] = Math.round(Math.toDegrees(tiltY));
	                orientation[2] = Math.round(Math.toDegrees(tiltZ));
					
					if (mOrientation == null)
					{
						mOrientation = orientation;
						valueChanged = true;
					}
					
					// No wraparound handling is needed here, since asin never leaves the -90 to 90
					// range.
					if (valueChanged || Math.abs(orientation[0] - mOrientation[0]) >= 5) valueChanged = true;
					if (valueChanged || Math.abs(orientation[1] - mOrientation[1]) >= 5) valueChanged = true;
					if (valueChanged || Math.abs(orientation[2] - mOrientation[2]) >= 5) valueChanged = true;
					
    				valueChanged = valueChanged && (currentTime - mLastSensorTrigger >= mSensorInterval);
    				
					if (valueChanged)
					{
						mLastSensorTrigger = currentTime;
						mAutoFocusable.onAutoFocusTriggered();
					}
					
					mOrientation = orientation;
				}
			}
		};
    }
    
    private void initTimer()
    {
    	// The old timer and task are cancelled so they stop firing once replaced.
    	if (mTimer != null && mTimerTask != null)
    	{
    		mTimerTask.cancel();
    		mTimer.cancel();
    	}
    	
    	mTimer = new Timer();
    	mTimerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// This runs on the Timer's own thread, so in timer mode onAutoFocusTriggered is
				// not called on the main thread.
				if (mAutoFocusable != null)
				{
					mAutoFocusable.onAutoFocusTriggered();
				}
			}
		};
    }
}
