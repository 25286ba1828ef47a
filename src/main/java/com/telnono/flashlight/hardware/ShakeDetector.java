/*
 * Watches the accelerometer for two gestures, chosen per event by the earthquake and shake flags
 * on the shared TorchConstant. Quake detection stamps a start time, spends 0.5 to 3 seconds
 * learning a per-axis baseline spread, then compares each 20-sample window's spread against that
 * baseline plus 4. Shake detection tracks the squared change between samples and counts
 * rise-then-fall cycles; three cycles make one shake. Each notify method calls its listener
 * directly, so the listener must be set before its mode is enabled and start() is called.
 */
package com.telnono.flashlight.hardware;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.telnono.flashlight.ui.home.SoundControl;
import com.telnono.flashlight.util.L;
import com.telnono.flashlight.util.ObjectFactory;
import com.telnono.flashlight.util.SoundEffect;
import com.telnono.flashlight.util.TorchConstant;

/**
 * 用于检测晃动的类
 */
public class ShakeDetector implements SensorEventListener {

	/**
	 * Starting value for peakSpeed; setShakeThreshold lowers peakSpeed from here.
	 */
	private static int BASE_SPEED = 800;

	private int peakSpeed = BASE_SPEED;
	private Context context;
	private SensorManager sensorManager;
	private OnearthquakeLister earthquakeLister;
	private OnShakeListener listenershake;
	private int times;// 在多个轴上摇晃总次数

	/**
	 * checkShake skips samples under 40 ms after the last check, and ignores all samples for 1000
	 * ms after a reported shake.
	 */
	private static final int CHECK_INTERVAL = 40;
	private static final int SHAKING_INTERVAL = 1000;
	/**
	 * Holds a squared displacement (d2), tracking the peak while rising and the trough while
	 * falling.
	 */
	private float distance;
	private float lastX;
	private float lastY;
	private float lastZ;

	private long lastCheckTime = 0;
	private long lastShakingTime = 0;
	private long checkTime = 0;
	/**
	 * True while climbing toward a peak, false while descending toward a trough.
	 */
	private boolean plus = true;

	private int period = 20;

	private int index = 0;

	private float[] quakeX;
	private float[] quakeY;
	private float[] quakeZ;

	private long quakeTime = 0;

	private int shakeThreshold = 100;
	boolean isPlayVoice = false;

	float standardZ = 0;
	float standardX = 0;
	float standardY = 0;

	private float[] standardQuakeZ = new float[20];
	private float[] standardQuakeX = new float[20];
	private float[] standardQuakeY = new float[20];
	private int standardIndex = 0;
	
	/**
	 * Set when a quake is reported; it blocks further quake checks until setStartEarthquake clears
	 * it.
	 */
	boolean isRunningEarth = false;

	private TorchConstant torchConstant;

	public ShakeDetector(Context con) {
		context = con;
		SoundControl.initInstance(context);
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Proximity events reach onSensorChanged but are dropped by its accelerometer type check;
		// stop() unregisters this sensor too.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_NORMAL);

		ObjectFactory mObjectFactory = ObjectFactory.getInstance();
		torchConstant = mObjectFactory.getConstantUtil();

		quakeX = new float[period];
		quakeY = new float[period];
		quakeZ = new float[period];
	}

	/**
	 * 设置监听器
	 */
	public void setEarthquakeLister(OnearthquakeLister lis) {
		this.earthquakeLister = lis;
	}

	public void setListenershake(OnShakeListener listener) {
		this.listenershake = listener;
	}


    public int getShakeThreshold() {
        return shakeThreshold;
    }

    /**
     * Example: threshold 20 gives shakeThreshold 100 and peakSpeed 800 - 600 = 200, so larger
     * thresholds make a smaller peak enough.
     */
    public void setShakeThreshold(int threshold) {
        this.shakeThreshold = threshold+80;
        peakSpeed = BASE_SPEED - shakeThreshold*6;
        Log.e("peak", peakSpeed+",shakeThreshold"+shakeThreshold);
    }

    /**
     * Resets only quake calibration; shake cycle state carries over. Returns false and unregisters
     * everything when there is no accelerometer or registration fails.
     */
    public boolean start() {
		System.out.println("摇晃打开》》》》》》》》");
		quakeTime = 0;
		standardZ = 0;
		standardX = 0;
		standardY = 0;
		standardIndex = 0;
		isPlayVoice = false;
		try {
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor != null) {
				boolean success = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
				if (success){
                    Log.e("shake", "start() success "+success);
                    return true;
                }
			}
		} catch (UnsupportedOperationException ex) {
		}
		stop();
		return false;
	}

	/**
	 * 关闭传感器
	 */
	public void stop() {
		quakeTime = 0;
		standardZ = 0;
		standardX = 0;
		standardY = 0;
		standardIndex = 0;

		isPlayVoice = false;
		Log.i("shake", "sensor stop");
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentTime = System.currentTimeMillis();
		float x = event.values[SensorManager.DATA_X];
		float y = event.values[SensorManager.DATA_Y];
		float z = event.values[SensorManager.DATA_Z];

		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Quake checking goes first; when it is enabled but reports nothing, the shake check
			// still runs if shake is on.
			if (torchConstant.earthquake && !isRunningEarth && checkEarthquake(x, y, z, currentTime)) {
				notifyearthquake();
			} else if (torchConstant.shake) {
				checkShake(x, y, z, currentTime);
			}

		}
	}

	/**
	 * Re-arms quake detection after a report, restarting the 3-second calibration.
	 */
	public void setStartEarthquake(){
		quakeTime = 0;
		standardZ = 0;
		standardX = 0;
		standardY = 0;
		standardIndex = 0;
		isPlayVoice = false;
		isRunningEarth = false;
	}

	/**
	 * Example: {1, 3} has average 2 and returns 1 + 1 = 2.
	 */
	private float computeWave(float[] datas) {
		float wave = 0;
		float average = 0;
		for (int i = 0; i < datas.length; i++) {
			average += datas[i];
		}
		average = average / datas.length;
		for (int i = 0; i < datas.length; i++) {
			wave += (datas[i] - average) * (datas[i] - average);
		}

		return wave;
	}// 计算数组各点相对均值的偏差平方和。

	// check earthquake
	private boolean checkEarthquake(float x, float y, float z, long currentTime) {
		
		// The first sample only stamps the start time; the baseline is gathered between 0.5 and 3
		// seconds after it.
		if (quakeTime == 0) {
			quakeTime = currentTime;
			
			return false;
		}

		if (currentTime - quakeTime < 3 * 1000) {
			if(currentTime - quakeTime > 500){
				calculateStandard(x, y, z);
			}
			return false;
		}

		// The sound plays once per arming, when live quake sampling begins.
		if (!isPlayVoice) {
			isPlayVoice = true;
			SoundControl.playOnce(SoundEffect.SOUND_STAFF);
		}

		if (index < quakeX.length) {
			quakeX[index] = x;
			quakeY[index] = y;
			quakeZ[index] = z;
			index++;
		}
		// The window is cleared after each full evaluation, so windows do not overlap.
		if (index >= quakeZ.length) {
			float varianceZ = computeWave(quakeZ);
			float varianceX = computeWave(quakeX);
			float varianceY = computeWave(quakeY);
			index = 0;

			// Example: with standardZ 1.5, a varianceZ of 6 exceeds 5.5 and triggers; calibration
			// state is cleared so the next detection recalibrates.
			if (varianceZ > standardZ + 4 || varianceX > standardX + 4 || varianceY > standardY + 4) {
				L.e("lishm", "varianceZ = " + varianceZ);
				quakeTime = 0;
				standardZ = 0;
				standardX = 0;
				standardY = 0;
				standardIndex = 0;

				isPlayVoice = false;
				return true;
			}
		}

		return false;
	}

	private void calculateStandard(float x, float y, float z) {

		// A zero standardZ means no baseline yet; the first 20 samples in the window fix it.
		if(standardZ == 0){
			if (standardIndex < standardQuakeX.length) {
				standardQuakeZ[standardIndex] = z;
				standardQuakeX[standardIndex] = x;
				standardQuakeY[standardIndex] = y;
				standardIndex++;
			}
			if (standardIndex >= standardQuakeX.length) {
				standardZ = computeWave(standardQuakeZ);
				standardX = computeWave(standardQuakeX);
				standardY = computeWave(standardQuakeY);
				L.e("lishm",
						"varianceZ = " + standardZ + " standardX = " + standardX + "   standardY" + standardY);

			}
		}
		
	}

	/**
	 * Uses the squared change from an anchor sample, with each reachShakePoint counting one full
	 * rise-and-fall cycle.
	 */
	private void checkShake(float x, float y, float z, long currentTime) {
		if (currentTime - lastShakingTime < SHAKING_INTERVAL) {
			return;
		}
		if (lastCheckTime == 0) {
			lastX = x;
			lastY = y;
			lastZ = z;
			lastCheckTime = currentTime;
			plus = true;
			times = 0;
			distance = 0;
			checkTime = currentTime;
		} else if (currentTime - lastCheckTime > CHECK_INTERVAL) {
			lastCheckTime = currentTime;
			float d2 = (x - lastX) * (x - lastX) + (y - lastY) * (y - lastY) + (z - lastZ) * (z - lastZ);
			// When d2 first falls, a peak under peakSpeed abandons the gesture; clearing
			// lastCheckTime makes the next sample a new anchor.
			if (plus) {
				if (d2 < distance) {
					if (distance < peakSpeed) {
						lastCheckTime = 0;
						return;
					}
					plus = false;
					Log.d("shake", "mx speed----:" + distance + ",times:" + times + ",peak:" + peakSpeed);
				} else {
					distance = d2;
				}
			} else {
				// The trough ends when d2 rises again. On the third cycle (times == 2) it also
				// ends early once d2 is 200 or less.
				if (d2 < distance) {
					distance = d2;
					if (times == 2 && Math.abs(distance) <= 200) {// min speed
						Log.d("shake", "reach min minPoint--2: " + distance + ",d2--:" + d2);
						reachShakePoint(x, y, z);
					}
				} else {
					reachShakePoint(x, y, z);
					Log.d("shake", "reach min speed" + "-distance:" + distance + ",d2:" + d2 + ",times:" + times);
				}
			}

			// Three cycles report a shake, re-anchor, and start the SHAKING_INTERVAL quiet period.
			if (times == 3) {
				lastCheckTime = 0;
				lastShakingTime = System.currentTimeMillis();
				notifyListeners();
				Log.d("shake", "reach shake " + "--------------------------");
			}

		}

	}

	/**
	 * Re-anchors at the trough so the next cycle's d2 is measured from here.
	 */
	private void reachShakePoint(float x, float y, float z) {
		lastX = x;
		lastY = y;
		lastZ = z;
		times++;
		distance = 0;
		plus = true;
	}

	private void notifyearthquake() {
		isRunningEarth = true;
		earthquakeLister.onearthquake();
		Log.d("quake", "start quake----------------------------");
	}

	private void notifyListeners() {

		listenershake.onShake();
	}

	public interface OnearthquakeLister {
		public void onearthquake();
	}

	public interface OnShakeListener {
		public void onShake();
	}


	/**
	 * Broadcasts an intent with action "dizhengled" and the given int under extra "type".
	 */
	public void dizhengled(int type){
		Intent intent = new Intent("dizhengled");
		intent.putExtra("type",type);
		context.sendBroadcast(intent);
	}

}
