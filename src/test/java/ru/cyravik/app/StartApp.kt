package ru.cyravik.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * Starts the app (README): the API stand-in on 127.0.0.1, then the launcher activity under Robolectric; after the
 * splash delay it prints the screen that shows next with its visible texts, and saves target/start.png where
 * Robolectric's native graphics run. With -Dactivity=<name> (e.g. DiagnosticActivity) it starts that exported
 * activity by name instead and prints it. Not part of `mvn test` (surefire's default includes don't match the name):
 *   mvn -q test -Dstart -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        println("API stand-in: ${TestApi.start()}")
        val app = RuntimeEnvironment.getApplication()
        val named = System.getProperty("activity")
        val screen = if (named != null) open(Intent().setClassName(app, "${app.packageName}.$named")) else {
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val info = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
            open(main.setClassName(app, info.name))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            open(shadowOf(app).nextStartedActivity ?: error("the launcher handed over to nothing"))
        }
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${screen.javaClass.simpleName}")
        visibleTexts(screen.window.decorView).forEach { println("   $it") }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") println("screenshot: ${shoot(screen)}")
    }

    private fun open(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()

    private fun visibleTexts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun shoot(a: Activity): File {
        val v = a.window.decorView
        val dm = a.resources.displayMetrics
        v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, dm.widthPixels, dm.heightPixels)
        val bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        return File("target/start.png").absoluteFile.also { f -> f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
