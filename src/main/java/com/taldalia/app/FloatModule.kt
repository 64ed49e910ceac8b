/*
 * Bridges JavaScript to FloatService. It checks and requests the overlay permission, sends show,
 * update and hide actions to the service, and hands back a pending item stored in shared
 * preferences. Show and update do nothing without the permission, and every service start swallows
 * its exceptions, so callers never get an error.
 */
package com.taldalia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class FloatModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName() = "FloatModule"

  /** 是否已授权「悬浮窗」权限 */
  @ReactMethod
  fun hasPermission(callback: Callback) {
    callback.invoke(Settings.canDrawOverlays(ctx))
  }

  /** 跳系统授权页 */
  @ReactMethod
  fun requestPermission() {
    try {
      // Opens this app's own overlay settings page; if that fails, the general overlay settings
      // screen is tried instead.
      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${ctx.packageName}")
      )
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.startActivity(intent)
    } catch (e: Exception) {
      try {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
      } catch (e2: Exception) {}
    }
  }

  /** 显示浮窗（需已授权悬浮窗权限） */
  @ReactMethod
  fun show(payload: String) {
    if (!Settings.canDrawOverlays(ctx)) return
    // Show and update differ only in the action string passed to FloatService.
    start(payload, "com.taldalia.app.float.SHOW")
  }

  /** 更新浮窗内容（需已授权悬浮窗权限） */
  @ReactMethod
  fun update(payload: String) {
    if (!Settings.canDrawOverlays(ctx)) return
    start(payload, "com.taldalia.app.float.UPDATE")
  }

  /** 隐藏浮窗 */
  @ReactMethod
  fun hide() {
    val intent = Intent(ctx, FloatService::class.java)
    intent.action = "com.taldalia.app.float.HIDE"
    // Hide is sent even without the permission, and on API 26 and later it uses
    // startForegroundService, just as show does.
    try { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent) } catch (_: Exception) {}
  }

  /** 取走待打开项（取出后清空） */
  @ReactMethod
  fun consumePending(callback: Callback) {
    val sp = ctx.getSharedPreferences("sh_float_v1630", Context.MODE_PRIVATE)
    val v = sp.getString("pending_open", "") ?: ""
    // Reading and then clearing makes the value one-shot, so a second call returns an empty string
    // until a new value is stored.
    if (!v.isEmpty()) sp.edit().remove("pending_open").apply()
    callback.invoke(v)
  }

  private fun start(payload: String, action: String) {
    val intent = Intent(ctx, FloatService::class.java).apply {
      this.action = action
      putExtra("payload", payload.take(2000)) // 截断过大的 payload
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        ctx.startForegroundService(intent)
      else
        ctx.startService(intent)
    } catch (e: Exception) {}
  }
}
