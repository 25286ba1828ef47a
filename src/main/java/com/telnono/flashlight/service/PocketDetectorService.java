package com.telnono.flashlight.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.telnono.flashlight.util.ObjectFactory;

/**
 * Pocket mode of the shake service (started by SFlashLightService when the "pocket_mode"
 * preference is on): while the proximity sensor reports something near, as in a pocket, the shake
 * detector is stopped so the light is not switched by walking; it starts again when clear.
 */
public class PocketDetectorService extends Service implements SensorEventListener {

	private SensorManager sensorManager;

	@Override
	public void onCreate() {
		super.onCreate();
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (proximity != null) {
			sensorManager.registerListener(this, proximity, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.values[0] < event.sensor.getMaximumRange()) {
			ObjectFactory.getInstance().getShakeDetector(getApplicationContext()).stop();
		} else {
			ObjectFactory.getInstance().getShakeDetector(getApplicationContext()).start();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sensorManager.unregisterListener(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
