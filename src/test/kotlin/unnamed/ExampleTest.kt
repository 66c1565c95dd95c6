/*
 * Launches MainActivity under Robolectric, then switches an activity alias on and off through the
 * instance that onCreate publishes. Each result is read back from the package manager.
 */
package unnamed

import android.content.ComponentName
import android.content.pm.PackageManager
import com.yubico.authenticator.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Starts the program and toggles an activity alias through CameraZoomState.instance (kind 0). */
@RunWith(RobolectricTestRunner::class)
class ExampleTest {
    @Test
    fun startsAndTogglesAlias() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = CameraZoomState.instance!!
        // The alias "X" is expected to resolve inside the activity's own package.
        val alias = ComponentName("com.yubico.authenticator", "com.yubico.authenticator.X")
        val packageManager = activity.packageManager

        // The first argument is the wanted component state and the second is the alias's simple
        // name.
        state.setAliasEnabled(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, "X")
        assertEquals("com.yubico.authenticator", activity.packageName)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(alias))

        state.setAliasEnabled(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, "X")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(alias))
    }
}
