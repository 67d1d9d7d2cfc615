/*
 * Turns accelerometer readings, plus magnetic-field readings where that sensor exists, into a
 * boolean tilt status pushed to registered TiltDetectorListeners. The constructor looks up both
 * default sensors and builds one SensorEventListener, and events only arrive between
 * startListeningToSensor and stopListeningToSensor. With both sensors, orientation comes from
 * SensorManager's rotation matrix; with the accelerometer alone, it comes from the angle of the
 * measured acceleration vector. Either way pitch and roll are rounded to whole degrees and checked
 * against fixed bands. Results go out at most once per TILT_DETECTION_INTERVAL milliseconds, and
 * both paths share mLastTiltDetection.
 */
package com.drarerex.android.idchecker.view;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public class TiltDetector {
	
	/**
	 * Minimum milliseconds between two results sent to listeners; events arriving sooner are read
	 * but produce no callback.
	 */
	private static final long TILT_DETECTION_INTERVAL = 100;

	private Context mContext;
	
	private float[] MATRIX_R;
	private float[] MATRIX_I;
	private float[] mAccelerometerValues;
	private float[] mMagneticFieldValues;
	private float[] mOrientation;
	
	/**
	 * Set by each magnetic-field reading and cleared once a rotation matrix is attempted, so the
	 * combined path computes at most one orientation per magnetic reading.
	 */
	private boolean mIsReady;
	
	/**
	 * Starts at 0 so the first qualifying event always passes the interval check.
	 */
	private long mLastTiltDetection;
	
	private Sensor mAccelerometer;
	private Sensor mMagneticField;

	private SensorManager mSensorManager;
	private SensorEventListener mSensorEventListener;
	
	private List<TiltDetectorListener> mTiltDetectorListeners;
	
	public TiltDetector(Context context) {
		mContext = context;
		MATRIX_R = new float[9];
		MATRIX_I = new float[9];
		
		mAccelerometerValues = new float[3];
		mMagneticFieldValues = new float[3];
		mOrientation = new float[3];
		
		mLastTiltDetection = 0;
		
		mTiltDetectorListeners = new ArrayList<TiltDetectorListener>();
		
		initSensor();
	}
	
	public void registerTiltDetectorListener(TiltDetectorListener tiltDetectorListener) {
		// Duplicates are ignored, so each listener gets at most one callback per result.
		if (mTiltDetectorListeners != null && !mTiltDetectorListeners.contains(tiltDetectorListener)) {
			mTiltDetectorListeners.add(tiltDetectorListener);
		}
	}

	public void unregisterTiltDetectorListener(TiltDetectorListener tiltDetectorListener) {
		mTiltDetectorListeners.remove(tiltDetectorListener);
	}

	public void clearTiltDetectorListeners() {
		mTiltDetectorListeners.clear();
	}
	
	public void startListeningToSensor() {
				
		if (mAccelerometer != null) {
			// Both sensors share one listener; a sensor the device lacks is skipped here, and the
			// same null checks pick the mode in onSensorChanged.
			mSensorManager.registerListener(mSensorEventListener, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
		}
		
		if (mMagneticField != null) {
			mSensorManager.registerListener(mSensorEventListener, mMagneticField, SensorManager.SENSOR_DELAY_UI);
		}
	}
	
	public void stopListeningToSensor() {
		
		if (mAccelerometer != null) {
			mSensorManager.unregisterListener(mSensorEventListener, mAccelerometer);
		}
		
		if (mMagneticField != null) {
			mSensorManager.unregisterListener(mSensorEventListener, mMagneticField);
		}
	}
	
	private void initSensor() {
		
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		
		initSensorEventListener();
	}
	
	private void initSensorEventListener() {
		
		// Unregisters any previous listener before replacing it; on the constructor's call the
		// field is still null, so this is skipped.
		if (mSensorManager != null && mSensorEventListener != null) {
			stopListeningToSensor();
		}

		mSensorEventListener = new SensorEventListener() {
			
			private double mGravityConstantX = 9.80665016174316644336d; 
			private double mGravityConstantY = 9.80665016174316644336d; 
			private double mGravityConstantZ = 9.80665016174316644336d; 
	
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				
			}
	
			@Override
			public void onSensorChanged(SensorEvent event) {
				
				// Nothing is processed without listeners, so readings that arrive then don't
				// update the stored values.
				if (mTiltDetectorListeners != null && mTiltDetectorListeners.size() > 0) {
					if (mAccelerometer != null && mMagneticField != null) {
						tiltDetectionWithAccelerometerAndMagneticField(event);
					} else if (mAccelerometer != null) {
						tiltDetectionWithAccelerometer(event);
					}
				}
			}
	
			private void tiltDetectionWithAccelerometerAndMagneticField(SensorEvent event) {
	
				Sensor sensor = event.sensor;
				boolean isTilted = false;
				float[] values = event.values;
				
				if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	
					// Cloned so the stored copy doesn't depend on the event's array after this
					// call; it must stay stable until the matrix is built.
					mAccelerometerValues = values.clone();
					
				} else if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
					
					mMagneticFieldValues = values.clone();
					mIsReady = true;
				}
				
				if (mAccelerometerValues != null && mMagneticFieldValues != null && mIsReady) {

					mIsReady = false;
					
					// getRotationMatrix returns false when the two readings can't give a rotation,
					// and then no result is sent for this event.
					boolean success = SensorManager.getRotationMatrix(MATRIX_R, MATRIX_I, mAccelerometerValues, mMagneticFieldValues);
					long currentTimeMillis = System.currentTimeMillis();
					
					if (success && (currentTimeMillis - mLastTiltDetection) >= TILT_DETECTION_INTERVAL) {
						
						mOrientation = new float[3];
						mLastTiltDetection = currentTimeMillis;
						
						int screenOrientation = mContext.getResources().getConfiguration().orientation;
	
						SensorManager.getOrientation(MATRIX_R, mOrientation);
						// Index 0 is azimuth, 1 pitch and 2 roll; only pitch and roll feed the
						// test below.
						mOrientation[0] = Math.round(Math.toDegrees(mOrientation[0]));
						mOrientation[1] = Math.round(Math.toDegrees(mOrientation[1]));
						mOrientation[2] = Math.round(Math.toDegrees(mOrientation[2]));
	
						if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
							
							// Each angle counts as level if within 30 degrees of 0 or between 70
							// and 110 degrees; e.g. pitch 10 with roll 90 is not tilted, while
							// pitch 45 is tilted whatever the roll.
							if ((Math.abs(mOrientation[1]) <= 30 || (Math.abs(mOrientation[1]) >= 70 && Math.abs(mOrientation[1]) <= 110)) &&
								(Math.abs(mOrientation[2]) <= 30 || (Math.abs(mOrientation[2]) >= 70 && Math.abs(mOrientation[2]) <= 110))) {
								isTilted = false;
							} else {
								isTilted = true;
							}
						} else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
							
							// Same bands as portrait; for any other orientation value isTilted
							// stays false.
							if ((Math.abs(mOrientation[1]) <= 30 || (Math.abs(mOrientation[1]) >= 70 && Math.abs(mOrientation[1]) <= 110)) &&
								(Math.abs(mOrientation[2]) <= 30 || (Math.abs(mOrientation[2]) >= 70 && Math.abs(mOrientation[2]) <= 110))) {
								isTilted = false;
							} else {
								isTilted = true;
							}
						}
						
						for (TiltDetectorListener tiltDetectorListener : mTiltDetectorListeners) {
							tiltDetectorListener.onTiltStatusReturned(isTilted);
						}
					}
				}
			}
			
			private void tiltDetectionWithAccelerometer(SensorEvent event) {
	
				Sensor sensor = event.sensor;
				boolean isTilted = false;
				float[] values = event.values;
				float x = values[0];
				float y = values[1];
				float z = values[2];

				if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
					
					long currentTimeMillis = System.currentTimeMillis();
					
					if (currentTimeMillis - mLastTiltDetection >= TILT_DETECTION_INTERVAL) {
						
						mLastTiltDetection = currentTimeMillis;
						
						int screenOrientation = mContext.getResources().getConfiguration().orientation;
						
						// Only the ratios to totAcc are used below, so the scale of this division
						// cancels out of the angles.
						double accX = (-x) / mGravityConstantX; // g's
						double accY = (-y) / mGravityConstantY; // g's
						double accZ = (-z) / mGravityConstantZ; // g's
						
						double totAcc = Math.sqrt((accX * accX) + (accY * accY) + (accZ * accZ));
					   
						// Each tilt is the angle between an axis and the plane normal to the
						// acceleration; lying flat with readings (0, 0, 9.8) gives totAcc 1, tiltY
						// 0 and tiltZ -90 degrees, both in the level bands, so not tilted.
						double tiltX = Math.asin(accX / totAcc);
						double tiltY = Math.asin(accY / totAcc);
						double tiltZ = Math.asin(accZ / totAcc);
						
						// Written into the shared mOrientation array in place, whereas the
						// combined path allocates a new array.
						mOrientation[0] = Math.round(Math.toDegrees(tiltX));
						mOrientation[1] = Math.round(Math.toDegrees(tiltY));
						mOrientation[2] = Math.round(Math.toDegrees(tiltZ));
						
						if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
							
							if ((Math.abs(mOrientation[1]) <= 30 || (Math.abs(mOrientation[1]) >= 70 && Math.abs(mOrientation[1]) <= 110)) &&
								(Math.abs(mOrientation[2]) <= 30 || (Math.abs(mOrientation[2]) >= 70 && Math.abs(mOrientation[2]) <= 110))) {
								isTilted = false;
							} else {
								isTilted = true;
							}
						} else if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
							
							if ((Math.abs(mOrientation[1]) <= 30 || (Math.abs(mOrientation[1]) >= 70 && Math.abs(mOrientation[1]) <= 110)) &&
								(Math.abs(mOrientation[2]) <= 30 || (Math.abs(mOrientation[2]) >= 70 && Math.abs(mOrientation[2]) <= 110))) {
								isTilted = false;
							} else {
								isTilted = true;
							}
						}
						
						for (TiltDetectorListener tiltDetectorListener : mTiltDetectorListeners) {
							tiltDetectorListener.onTiltStatusReturned(isTilted);
						}
					}
				}
			}
		};
	}
	
	public interface TiltDetectorListener {
		
	    public void onTiltStatusReturned(boolean isTilted);
	}
}
