// Stand-in for the compass of a sensor library, which no registry here serves; its names are kept.
// It computes the azimuth from the latest accelerometer and magnetic field readings.
package d.b.a.d.c.i

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class a(context: Context) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val listeners = mutableSetOf<() -> Boolean>()
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null
    private var azimuth = 0f

    fun j(listener: () -> Boolean) {
        if (listeners.add(listener) && listeners.size == 1) {
            for (type in intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD)) {
                sensorManager.getDefaultSensor(type)?.let {
                    sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                }
            }
        }
    }

    fun h(listener: () -> Boolean) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            sensorManager.unregisterListener(this)
        }
    }

    fun o() = b(azimuth)

    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> gravity = event.values.clone()
            Sensor.TYPE_MAGNETIC_FIELD -> geomagnetic = event.values.clone()
        }
        val rotation = FloatArray(9)
        if (gravity != null && geomagnetic != null &&
            SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)
        ) {
            val orientation = SensorManager.getOrientation(rotation, FloatArray(3))
            azimuth = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f
        }
        listeners.removeAll { !it() }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
}

/** A bearing: b() is its azimuth in degrees, 0 to 360. */
class b(private val azimuth: Float) {
    fun b() = azimuth
}
