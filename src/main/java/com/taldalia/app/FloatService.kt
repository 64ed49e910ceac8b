/*
 * A foreground service that shows FloatModule's payload in a small floating view over other apps.
 * Every start goes foreground first, as a startForegroundService start must. SHOW adds the view or
 * changes its text, UPDATE changes the text of the view that is shown, and HIDE removes the view
 * and stops the service. Tapping the view stores the payload under "pending_open" in
 * "sh_float_v1630", where FloatModule.consumePending reads it, and opens MainActivity.
 */
package com.taldalia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

class FloatService : Service() {
  companion object {
    const val TAG = "TaldaliaFloat"
    const val PREFS = "sh_float_v1630"
    const val KEY_PENDING = "pending_open"
    const val CHANNEL_ID = "taldalia_float_v1630"
    const val NOTIFY_ID = 8096
    const val ACT_SHOW = "com.taldalia.app.float.SHOW"
    const val ACT_UPDATE = "com.taldalia.app.float.UPDATE"
  }

  private var view: TextView? = null
  private var payload = ""

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    startForegroundNotification()
    val p = intent?.getStringExtra("payload") ?: ""
    when (intent?.action) {
      ACT_SHOW -> { payload = p; show() }
      // With no view shown there is nothing to update, and nothing keeps the service.
      ACT_UPDATE -> if (view != null) { payload = p; view?.text = p } else stopSelf()
      // com.taldalia.app.float.HIDE
      else -> { remove(); stopForeground(true); stopSelf() }
    }
    return START_NOT_STICKY
  }

  private fun show() {
    view?.let { it.text = payload; return }
    val v = TextView(this).apply {
      text = payload
      maxLines = 2
      setPadding(24, 16, 24, 16)
      setTextColor(Color.WHITE)
      setBackgroundColor(Color.argb(220, 30, 136, 229))
      setOnClickListener { open() }
    }
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
    }
    val lp = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.END }
    try {
      (getSystemService(WINDOW_SERVICE) as WindowManager).addView(v, lp)
      view = v
    } catch (e: Exception) {
      // Without the overlay permission the window is refused, and the service has nothing to show.
      Log.d(TAG, "show: ${e.message}")
      stopSelf()
    }
  }

  private fun open() {
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_PENDING, payload).apply()
    startActivity(Intent(this, MainActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    })
  }

  private fun remove() {
    view?.let { try { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(it) } catch (_: Exception) {} }
    view = null
  }

  private fun startForegroundNotification() {
    val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(NotificationManager::class.java)
      nm?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "拾约浮窗", NotificationManager.IMPORTANCE_LOW))
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
    val pi = PendingIntent.getActivity(
      this, 6, Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    b.setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle("拾约")
      .setContentText("浮窗已开启")
      .setContentIntent(pi)
      .setOngoing(true)
    startForeground(NOTIFY_ID, b.build())
  }

  override fun onDestroy() { remove(); super.onDestroy() }
}
