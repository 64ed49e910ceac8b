/*
 * Lets JavaScript start and stop CallService with a token, check the notification permission, and
 * take one-shot values stored in the "sh_call_v1634" preferences file. startWatch() and
 * stopWatch() differ in the intent action they send and in how the service is started. The two
 * consume methods read a key and then remove it, so each stored value is handed out once.
 */
package com.taldalia.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class CallModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "CallModule"

  @ReactMethod
  fun startWatch(token: String) {
    // A 200-character token is cut to its first 128; only an empty result returns early, so a
    // whitespace-only token is still sent.
    val t = token.take(128)
    if (t.isEmpty()) return
    val i = Intent(ctx, CallService::class.java).apply {
      action = "com.taldalia.app.call.START"
      putExtra("token", t)
    }
    try {
      // A failed start is dropped without telling JavaScript.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
      else ctx.startService(i)
    } catch (e: Exception) {
      // a refused service start is ignored
    }
  }

  @ReactMethod
  fun stopWatch() {
    val i = Intent(ctx, CallService::class.java).apply { action = "com.taldalia.app.call.STOP" }
    // Stopping always uses plain startService(), even on API 26+.
    try { ctx.startService(i) } catch (e: Exception) {}
  }

  @ReactMethod
  fun hasNotificationPermission(cb: Callback) {
    // Below API 33 the POST_NOTIFICATIONS runtime permission does not apply, so true is reported.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { cb.invoke(true); return }
    cb.invoke(
      ContextCompat.checkSelfPermission(
        ctx, Manifest.permission.POST_NOTIFICATIONS
      ) == PackageManager.PERMISSION_GRANTED
    )
  }

  // Reads the pending call and clears it. Returns "" when there is none.
  @ReactMethod
  fun consumePending(cb: Callback) {
    val sp = ctx.getSharedPreferences("sh_call_v1634", Context.MODE_PRIVATE)
    val v = sp.getString("pending_call", "") ?: ""
    // Removal happens only for a non-empty value, and apply() persists it asynchronously. A second
    // call then returns "".
    if (v.isNotEmpty()) sp.edit().remove("pending_call").apply()
    cb.invoke(v)
  }

  // Reads the pending call's origin and clears it. Returns "" when there is none.
  @ReactMethod
  fun consumePendingFrom(cb: Callback) {
    val sp = ctx.getSharedPreferences("sh_call_v1634", Context.MODE_PRIVATE)
    val v = sp.getString("pending_from", "") ?: ""
    // Same one-shot read-and-remove as consumePending(), using the "pending_from" key.
    if (v.isNotEmpty()) sp.edit().remove("pending_from").apply()
    cb.invoke(v)
  }
}
