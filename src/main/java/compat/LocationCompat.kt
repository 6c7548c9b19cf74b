/*
 * Wraps the API 30 one-shot location request for callers that check the SDK level first.
 */
package compat

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationManager
import androidx.annotation.RequiresApi
import java.util.concurrent.Executor
import java.util.function.Consumer

/** LocationManager.getCurrentLocation, which API 30 brings. */
@RequiresApi(30)
object LocationCompat {
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(manager: LocationManager, provider: String, executor: Executor, consumer: Consumer<Location?>) {
        // No cancellation signal is passed, and the consumer may get null when no fix arrives.
        manager.getCurrentLocation(provider, null, executor, consumer)
    }
}
