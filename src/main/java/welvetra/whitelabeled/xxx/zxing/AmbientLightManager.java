package welvetra.whitelabeled.xxx.zxing;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import welvetra.whitelabeled.xxx.zxing.camera.CameraManager;

/**
 * Switches the camera's torch on when the light sensor finds it too dark to scan, and off again
 * once it is bright enough. Does nothing on a device without a light sensor.
 */
public final class AmbientLightManager implements SensorEventListener {
    /**
     * The two levels are ten times apart, so the light must change widely before the torch
     * switches back.
     */
    private static final float TOO_DARK_LUX = 45.0f;
    private static final float BRIGHT_ENOUGH_LUX = 450.0f;

    private final Context context;
    private CameraManager cameraManager;
    private Sensor lightSensor;

    public AmbientLightManager(Context context) {
        this.context = context;
    }

    /**
     * Starts listening to the light sensor; readings switch the torch of the given camera.
     */
    public void start(CameraManager cameraManager) {
        // Kept even without a light sensor; the torch is then never switched from here.
        this.cameraManager = cameraManager;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            // Without a handler argument, readings are delivered on the main thread.
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Stops listening; safe to call when not started.
     */
    public void stop() {
        if (lightSensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // Unregisters this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
            lightSensor = null;
        }
        // Cleared so a reading still delivered after stop does not switch the torch.
        cameraManager = null;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // For a light sensor, the first value is the illuminance in lux.
        float ambientLightLux = sensorEvent.values[0];
        if (cameraManager != null) {
            // Between the two levels the torch stays as it is, so it does not flicker.
            if (ambientLightLux <= TOO_DARK_LUX) {
                cameraManager.setTorch(true);
            } else if (ambientLightLux >= BRIGHT_ENOUGH_LUX) {
                cameraManager.setTorch(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only the reading matters: a change of accuracy alone does not switch the torch.
    }
}
