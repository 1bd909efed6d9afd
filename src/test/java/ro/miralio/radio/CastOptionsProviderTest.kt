/*
 * Checks that the manifest names a Cast options provider and that the provider, created as the
 * Cast framework creates it, returns the expected receiver ID and MainActivity as the
 * notification's target.
 */
package ro.miralio.radio

import android.content.pm.PackageManager
import com.google.android.gms.cast.framework.OptionsProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CastOptionsProviderTest {
    // Does the Cast framework's part: finds the provider in the manifest, creates it, reads its options.
    @Test fun frameworkFindsTheProviderAndReadsItsOptions() {
        val app = RuntimeEnvironment.getApplication()
        val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        // The non-null assertion fails the test if the manifest lacks this meta-data key.
        val name = meta.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME")!!
        // Creating it by reflection needs a public no-argument constructor, and the cast throws
        // unless the class implements OptionsProvider.
        val options = (Class.forName(name).getDeclaredConstructor().newInstance() as OptionsProvider).getCastOptions(app)
        assertEquals("YOUR_CAST_RECEIVER_APP_ID", options.receiverApplicationId)
        assertEquals(MainActivity::class.java.name, options.castMediaOptions?.notificationOptions?.targetActivityClassName)
    }
}
