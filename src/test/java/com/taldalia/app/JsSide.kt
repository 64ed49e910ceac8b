package com.taldalia.app

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.RuntimeEnvironment

/** What the JavaScript caller gets back: the settled promise or the callback's first argument. */
class JsResult : Promise, Callback {
  @Volatile var value: Any? = null
  @Volatile var code: String? = null

  override fun resolve(value: Any?) { this.value = value }
  override fun reject(code: String, message: String) { this.code = code }
  override fun reject(code: String, message: String, cause: Throwable?) { this.code = code }
  override fun invoke(vararg args: Any?) { value = args.firstOrNull() }
}

/** Calls a module method the way JavaScript does and returns what came back. */
fun answer(method: (JsResult) -> Unit): JsResult = JsResult().also(method)

fun reactContext(): ReactApplicationContext =
  (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost.reactContext

@Suppress("UNCHECKED_CAST")
fun <T> module(name: String): T = reactContext().getNativeModule(name) as T

/** Waits up to [ms] for [done] on this thread, for work that runs on the services' own threads. */
fun waitFor(ms: Long = 3000, done: () -> Boolean): Boolean {
  val end = System.currentTimeMillis() + ms
  while (!done()) {
    if (System.currentTimeMillis() > end) return false
    Thread.sleep(50)
  }
  return true
}

/** A POST to the server stand-in, which adds a call or raises a rev. */
fun post(pathAndQuery: String) {
  val c = URL("http://127.0.0.1:18080$pathAndQuery").openConnection() as HttpURLConnection
  c.requestMethod = "POST"
  check(c.responseCode == 200)
  c.disconnect()
}
