// Stand-in: the device's part of starting the app (Robolectric host), not the app's code.
package app.ralberel.stubs

import android.app.Application
import android.content.pm.ServiceInfo
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Host stand-in: what a device's OS does for the app before MainActivity starts and Robolectric
 * does not. Creates the manifest's androidx.startup provider, and makes the Google account
 * stand-in the device's credential provider (the framework's credential service under
 * Robolectric answers nothing, so it is removed and androidx.credentials falls back to a provider
 * the package declares).
 */
object Host {
    fun prepare(googleAccount: String? = null) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Each start is a fresh process: androidx.startup keeps what it started in a static, which
        // would hand the libraries the previous run's context (and its stored session).
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // Likewise the process lifecycle: no activity started yet, so the first one sends ON_START.
        val process = ProcessLifecycleOwner.get()
        for ((field, value) in listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
            ProcessLifecycleOwner::class.java.getDeclaredField(field).apply { isAccessible = true }.set(process, value)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        shadowOf(app).setSystemService("credential", null)
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = GoogleAccountStandIn::class.java.name
            metaData = Bundle().apply {
                putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleAccountStandIn::class.java.name)
            }
        })
        GoogleAccountStandIn.email = googleAccount
    }
}
