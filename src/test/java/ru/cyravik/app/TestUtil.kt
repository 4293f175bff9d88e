package ru.cyravik.app

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import ru.cyravik.stub.ApiStub
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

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

/**
 * Runs [block] while the stand-in keeps each request under [path] that [which] picks in flight until
 * [gate] opens (at the latest when [block] ends); each waits on a thread of its own, so others pass.
 */
fun held(path: String, gate: CountDownLatch, which: (URI) -> Boolean = { true }, block: () -> Unit) {
    ApiStub.server!!.createContext(path) { ex -> thread(isDaemon = true) { if (which(ex.requestURI)) gate.await(10, TimeUnit.SECONDS); ApiStub.handle(ex) } }
    try { block() } finally { gate.countDown(); ApiStub.server!!.removeContext(path) }
}

/** Gives an answer let through at the end of [held] the time to arrive and be handled; fails if a coroutine crashed on it. */
fun settle() {
    val main = Thread.currentThread()
    val before = main.uncaughtExceptionHandler
    var crash: Throwable? = null
    main.setUncaughtExceptionHandler { _, e -> crash = e }
    try { Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle() } finally { main.uncaughtExceptionHandler = before }
    crash?.let { throw AssertionError("crashed", it) }
}
