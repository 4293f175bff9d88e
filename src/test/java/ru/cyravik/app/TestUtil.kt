package ru.cyravik.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import ru.cyravik.stub.ApiStub

/** Runs the main looper (fake clock not advanced) until [cond] holds; real-time timeout. */
fun idleUntil(timeoutMs: Long = 10_000, what: String = "condition", cond: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < deadline) { "timed out after $timeoutMs ms waiting for $what" }
        Thread.sleep(10)
    }
}

/** The API stand-in, started once per class loader; the app's API-address setting points at it before HttpApi reads it. */
object TestApi {
    val url: String by lazy { ApiStub.start().also { System.setProperty("cyravik.api.url", it) } }
    fun start(): String = url
}
