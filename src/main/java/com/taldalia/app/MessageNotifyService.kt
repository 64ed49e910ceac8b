/*
 * A foreground service that polls the server's push sync endpoint on its own worker thread and
 * compares the returned rev with the last one it saw. When the rev rises and the stored foreground
 * flag is false, it posts an alert notification that does not show message content. The START
 * action, or the null intent of a sticky restart, stores any token given, shows the ongoing status
 * notification and starts the poll loop once, and STOP clears running and ends the service. The
 * last rev, the token and the sound settings live in one SharedPreferences file. The alert channel
 * is rebuilt from those sound settings, under an ID of its own, whenever their fingerprint changes.
 */
package com.taldalia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 前台服务：轮询 /api/push/sync 的 rev。
 *
 * rev 增长且应用不在前台时，发出新消息通知。
 */
class MessageNotifyService : Service() {

  companion object {
    const val TAG = "TaldaliaMsgNotify"
    const val CHANNEL_ID = "taldalia_msg_v1644"
    const val ALERT_CHANNEL = "taldalia_msg_alert_v1654"
    const val NOTIFY_ID = 8094
    const val PREFS = "sh_msg_v1644"
    const val KEY_TOKEN = "token"
    const val KEY_LAST_REV = "last_rev"
    const val KEY_FOREGROUND = "foreground"
    const val KEY_PENDING = "pending_msg_wake"
    const val KEY_SOUND = "msg_sound"
    const val KEY_VIBRATE = "msg_vibrate"
    const val KEY_CUSTOM_RING = "msg_custom_ring"
    /**
     * Holds the fingerprint the alert channel was last built with; syncAlertChannel compares it
     * with the current one.
     */
    const val KEY_ALERT_FP = "msg_alert_fp"
    /** 轮询间隔 */
    const val POLL_MS = 4_000L
    /** 连续无 rev 增长时放慢 */
    const val POLL_IDLE_MS = 8_000L
    const val ACT_START = "com.taldalia.app.msg.START"
    const val ACT_STOP = "com.taldalia.app.msg.STOP"
    /** 强制重建提示频道 */
    const val ACT_REBUILD_CHANNEL = "com.taldalia.app.msg.REBUILD_CHANNEL"

    /** The alert channel's ID for a sound fingerprint, so each set of sound settings has its own. */
    fun alertChannelId(fp: String?) = ALERT_CHANNEL + "_" + fp

    /** 提示音设置的指纹，用于判断是否需要重建频道 */
    fun soundFingerprint(sp: SharedPreferences): String {
      // The custom ring path is reduced to its hashCode, so choosing another file changes the
      // fingerprint; for example sound "none" with vibration off gives "none|v0|" followed by that
      // hash.
      val s = sp.getString(KEY_SOUND, "wechat") ?: "wechat"
      val v = if (sp.getBoolean(KEY_VIBRATE, true)) "v1" else "v0"
      val cr = sp.getString(KEY_CUSTOM_RING, "") ?: ""
      return "$s|$v|${cr.hashCode()}"
    }

    /** 每次提示音可变，必须删除重建频道（Android 不能在已有频道上改声音） */
    fun syncAlertChannel(ctx: Context, force: Boolean = false) {
      // Channels exist only from API 26, so older devices have nothing to rebuild and rely on the
      // builder's own sound and priority.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
      val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      val fp = soundFingerprint(sp)
      // Without force, an unchanged fingerprint skips the rebuild, so routine notifications do not
      // delete and recreate the channel each time.
      val oldFp = sp.getString(KEY_ALERT_FP, "")
      if (!force && fp == oldFp) return
      // The channel for the old fingerprint is deleted and one is created under the new
      // fingerprint's ID, because recreating a deleted channel under the same ID restores its old
      // sound and vibration; errors are ignored so that creation still goes ahead.
      try { nm.deleteNotificationChannel(alertChannelId(oldFp)) } catch (_: Exception) {}
      val ch = NotificationChannel(
        alertChannelId(fp),
        "拾约新消息",
        NotificationManager.IMPORTANCE_HIGH
      )
      ch.description = "新消息提示音与震动（不显示消息内容）"
      val sound = sp.getString(KEY_SOUND, "wechat") ?: "wechat"
      val vibrate = sp.getBoolean(KEY_VIBRATE, true)
      // "none" gives a silent channel; any other value uses the custom file when one is usable and
      // otherwise the system default notification sound.
      if (sound == "none") {
        ch.setSound(null, null)
      } else {
        val custom = sp.getString(KEY_CUSTOM_RING, "") ?: ""
        // The custom file is exposed as a FileProvider content URI under packageName +
        // ".fileprovider"; a missing file or any exception yields null, which falls through to the
        // default sound.
        val uri = if (sound == "custom" && custom.isNotEmpty()) {
          try {
            val f = File(custom)
            if (f.exists()) {
              val u = FileProvider.getUriForFile(
                ctx, ctx.packageName + ".fileprovider", f
              )
              // 提示音由系统进程播放：授权 systemui/shell 读取该文件
              ctx.grantUriPermission("com.android.systemui", u,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
              ctx.grantUriPermission("com.android.shell", u,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
              u
            } else null
          } catch (_: Exception) { null }
        } else null
        ch.setSound(
          uri ?: Settings.System.DEFAULT_NOTIFICATION_URI,
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        )
      }
      // The pattern waits 0 ms, vibrates 120 ms, pauses 80 ms and vibrates 120 ms.
      if (vibrate) {
        ch.enableVibration(true)
        ch.vibrationPattern = longArrayOf(0, 120, 80, 120)
      } else {
        ch.enableVibration(false)
      }
      nm.createNotificationChannel(ch)
      // The fingerprint is saved only after the channel is created, so an exception earlier leaves
      // the old value and the next call tries again.
      sp.edit().putString(KEY_ALERT_FP, fp).apply()
    }
  }

  /**
   * This single thread runs the poll loop; shutdownNow in onDestroy interrupts its sleep, and that
   * ends the loop.
   */
  private val exec = Executors.newSingleThreadExecutor()
  /**
   * Keeps a second START from launching another loop and lets STOP or onDestroy end the current
   * one after its next poll or sleep.
   */
  private var running = false
  private var baseUrl = ""
  /**
   * -1 means no baseline yet; the value is loaded from prefs, so after a restart the first poll
   * compares against the last stored rev rather than starting over.
   */
  private var lastRev: Long = -1L
  /**
   * Counts consecutive polls without a rev increase; at 2 or more the loop sleeps POLL_IDLE_MS
   * instead of POLL_MS.
   */
  private var idleTicks = 0

  override fun onCreate() {
    super.onCreate()
    baseUrl = applicationContext.resources.getString(R.string.h5_url)
    lastRev = getSharedPreferences(PREFS, MODE_PRIVATE).getLong(KEY_LAST_REV, -1L)
    // The channels are created here so that they exist before startForeground posts to CHANNEL_ID.
    createChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // An unknown action matches no branch and only returns START_STICKY; a null intent, as a sticky
    // restart after the process was killed gives, resumes polling with the stored token.
    when (intent?.action) {
      ACT_STOP -> {
        running = false
        stopForeground(true)
        stopSelf()
        return START_NOT_STICKY
      }
      // This forces the alert channel to match the current prefs without starting polling.
      ACT_REBUILD_CHANNEL -> syncAlertChannel(this, force = true)
      ACT_START, null -> {
        // An empty or missing token extra keeps the previously stored token.
        val tk = intent?.getStringExtra("token") ?: ""
        if (tk.isNotEmpty()) {
          getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_TOKEN, tk).apply()
        }
        // Only the first START while not running shows the status notification and starts the
        // loop.
        if (!running) {
          running = true
          startForegroundNotification()
          loop()
        }
      }
    }
    return START_STICKY
  }

  private fun createChannel() {
    // The status channel is low importance and silent; the alert channel is then force-built so
    // that it reflects the current settings each time the service is created.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(NotificationManager::class.java)
      val ch = NotificationChannel(
        CHANNEL_ID,
        "拾约消息提醒",
        NotificationManager.IMPORTANCE_LOW
      )
      ch.description = "消息提醒服务运行中"
      ch.enableVibration(false)
      ch.setSound(null, null)
      nm?.createNotificationChannel(ch)
      syncAlertChannel(this, force = true)
    }
  }

  private fun startForegroundNotification() {
    // Request code 4 keeps this PendingIntent apart from the wake intent, which uses code 5.
    val pi = PendingIntent.getActivity(
      this,
      4,
      packageManager.getLaunchIntentForPackage(packageName),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
    b.setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle("拾约")
      .setContentText("消息提醒已开启")
      .setContentIntent(pi)
      .setOngoing(true)
    // Posts NOTIFY_ID as the ongoing notification that keeps the service in the foreground.
    startForeground(NOTIFY_ID, b.build())
  }

  private fun loop() {
    exec.execute {
      while (running) {
        try {
          // A failed poll is only logged, so network or JSON errors never stop the loop.
          pollOnce()
        } catch (e: Exception) {
          Log.d(TAG, "poll: ${e.message}")
        }
        // For example, two polls without a rise bring idleTicks to 2 and the wait becomes 8000 ms;
        // the next rise resets it to 0 and the wait goes back to 4000 ms.
        val sleep = if (idleTicks >= 2) POLL_IDLE_MS else POLL_MS
        // An interrupt, from shutdownNow, exits the loop.
        try { Thread.sleep(sleep) } catch (_: InterruptedException) { break }
      }
    }
  }

  private fun pollOnce() {
    val sp = getSharedPreferences(PREFS, MODE_PRIVATE)
    val tk = sp.getString(KEY_TOKEN, "") ?: ""
    // Without a token nothing is requested and idleTicks stays as it is.
    if (tk.isEmpty()) return
    // The token goes URL-encoded into the tk query parameter; a trailing slash on the base URL is
    // trimmed so the path has one separator.
    val url = baseUrl.trimEnd('/') + "/api/push/sync?tk=" +
      Uri.encode(tk)
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 5_000
    conn.readTimeout = 6_000
    try {
      // Any status other than 200 returns silently, and the finally block still disconnects.
      if (conn.responseCode != 200) return
      val text = conn.inputStream.bufferedReader().use { it.readText() }
      val o = JSONObject(text)
      val rev = o.optLong("rev", -1L)
      // A missing or negative rev is ignored, so it never becomes the baseline.
      if (rev < 0L) return
      onRev(rev, sp)
    } finally {
      conn.disconnect()
    }
  }

  private fun onRev(rev: Long, sp: SharedPreferences) {
    // The first valid rev only sets the baseline and does not notify.
    if (lastRev < 0L) {
      lastRev = rev
      sp.edit().putLong(KEY_LAST_REV, rev).apply()
      idleTicks = 0
      return
    }
    // An equal or lower rev counts as idle and leaves the baseline unchanged.
    if (rev <= lastRev) {
      idleTicks++
      return
    }
    // For example, lastRev 10 and rev 13 give delta 3; the new rev is stored before the foreground
    // check, so revisions that arrive while the app is in the foreground are not announced later.
    val delta = rev - lastRev
    lastRev = rev
    sp.edit().putLong(KEY_LAST_REV, rev).apply()
    idleTicks = 0
    // A missing flag counts as foreground, so no alert is posted until the flag is stored as
    // false.
    val foreground = sp.getBoolean(KEY_FOREGROUND, true)
    if (foreground) return // 前台不发通知
    // 后台：发出新消息通知
    notifyNewMessage(delta)
  }

  private fun notifyNewMessage(changed: Long) {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // This rebuilds the alert channel only if the sound settings changed since it was last built.
    syncAlertChannel(this, force = false)
    val wakeIntent = Intent(this, MainActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    val wakePi = PendingIntent.getActivity(
      this,
      5,
      wakeIntent,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // The alert goes to the channel that syncAlertChannel last built, under its fingerprint's ID.
    val alert = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      alertChannelId(getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_ALERT_FP, ""))
    } else CHANNEL_ID
    val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, alert)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
    b.setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle("拾约")
      .setContentText("你有一条新消息")
      .setContentIntent(wakePi)
      .setAutoCancel(true)
      .setPriority(Notification.PRIORITY_HIGH)
      .setCategory("msg")
    val sp = getSharedPreferences(PREFS, MODE_PRIVATE)
    val sound = sp.getString(KEY_SOUND, "wechat") ?: "wechat"
    // The custom sound is also set on the builder so that devices without channels play it; any
    // failure keeps the default sound.
    if (sound == "custom") {
      val p = sp.getString(KEY_CUSTOM_RING, "") ?: ""
      if (p.isNotEmpty()) {
        try {
          val f = File(p)
          if (f.exists()) {
            val uri = FileProvider.getUriForFile(this, packageName + ".fileprovider", f)
            grantUriPermission(
              "com.android.systemui",
              uri,
              Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
            b.setSound(uri)
          }
        } catch (_: Exception) { /* 回退渠道默认声 */ }
      }
    }
    // 标记有待处理的新消息唤醒
    sp.edit().putBoolean(KEY_PENDING, true).apply()
    // ID NOTIFY_ID + 1 keeps the alert from replacing the ongoing status notification, and each
    // new alert replaces the previous alert.
    try { nm.notify(NOTIFY_ID + 1, b.build()) } catch (e: Exception) {
      Log.d(TAG, "notify: ${e.message}")
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    // Clearing running and interrupting the worker stops polling before the service goes away.
    running = false
    exec.shutdownNow()
    super.onDestroy()
  }
}
