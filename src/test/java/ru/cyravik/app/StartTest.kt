/*
 * Checks the cold start: the manifest's one launcher activity is SplashActivity. With no saved
 * session, it finishes after 1.5 s of looper time and starts LoginActivity. That intent is then
 * used to build LoginActivity, which must set up without throwing.
 */
package ru.cyravik.app

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherWithoutSessionHandsOverToLogin() {
        TestApi.start()
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single fails the test when the package has no launcher activity or more than one.
        val info = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        assertEquals(SplashActivity::class.java.name, info.name)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, main).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

        val next = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        assertTrue(splash.isFinishing)
        // There are no asserts here; the test only requires the activity to build from the
        // forwarded intent without throwing.
        Robolectric.buildActivity(LoginActivity::class.java, next).setup()
    }
}
