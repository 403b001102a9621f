/*
 * Reads the device's last known location once, when constructed. Without a location permission,
 * or with no fix from any provider, latitude and longitude stay null.
 */
package biz.fenmeren.added.sdk.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

internal class GpsTracker(context: Context) {

    var latitude: Double? = null
        private set
    var longitude: Double? = null
        private set

    init {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (granted) {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            // The newest fix among the enabled providers.
            val location: Location? = manager?.getProviders(true)
                ?.mapNotNull { manager.getLastKnownLocation(it) }
                ?.maxByOrNull { it.time }
            latitude = location?.latitude
            longitude = location?.longitude
        }
    }
}
