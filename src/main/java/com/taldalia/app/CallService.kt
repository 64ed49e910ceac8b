/*
 * Keeps a foreground service running that polls the server every four seconds for incoming voice
 * calls, and raises a high-priority ringing notification for each call id it has not seen before.
 * An ACT_START intent, or the null intent of a sticky restart, stores any token given, posts the
 * ongoing notification and starts the loop once, while ACT_STOP clears the running flag and stops
 * the service. The poll runs on a single background thread and reads the token from
 * SharedPreferences on every pass. Each new call goes to ring, which records it as the pending call
 * and builds a notification that opens MainActivity with the call id.
 */
package com.taldalia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 通话来电提醒的前台 Service。
 * 后台轮询 /api/call/incoming，发现新来电时发出一条【高优先级通知 + 来电音/振动】，
 * 并把 callId 和来电方存进 SharedPreferences；点通知会打开 MainActivity 并带上 callId。
 */
class CallService : Service() {
  companion object {
    const val TAG = "TaldaliaCall"
    const val PREFS = "sh_call_v1634"
    const val KEY_TOKEN = "token"
    const val KEY_PENDING = "pending_call"
    const val KEY_PENDING_FROM = "pending_from"
    const val CHANNEL_ID = "taldalia_call_v1634"
    const val NOTIFY_ID = 8091
    const val ACT_START = "com.taldalia.app.call.START"
    const val ACT_STOP = "com.taldalia.app.call.STOP"
  }

  /**
   * One worker thread runs the whole poll loop, so pollOnce and the seen set are only touched from
   * that thread.
   */
  private val exec: ExecutorService = Executors.newSingleThreadExecutor()
  private var running = false
  private var baseUrl = ""
  /**
   * Holds call ids that have already rung, so a call still listed on later polls rings only once;
   * pollOnce caps its size.
   */
  private var seen = mutableSetOf<String>()

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // The server base address comes from a string resource; pollOnce trims a trailing slash before
    // appending the path.
    baseUrl = applicationContext.resources.getString(R.string.h5_url)
    createChannel()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      // A null intent, as a sticky restart after the process was killed gives, resumes polling
      // with the stored token.
      ACT_START, null -> {
        // 保存 token
        val tk = intent?.getStringExtra(KEY_TOKEN) ?: ""
        // A missing or empty token leaves the stored token in place, so a START without extras
        // still polls with the old one.
        if (tk.isNotEmpty()) getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_TOKEN, tk).apply()
        // The running guard stops a repeated START from queuing a second loop on the executor.
        if (!running) { running = true; startForegroundNotification(); loop() }
      }
      // START_NOT_STICKY here, so the system does not recreate the service after an explicit stop.
      ACT_STOP -> { running = false; stopForeground(true); stopSelf(); return START_NOT_STICKY }
    }
    // Any other action changes nothing here; polling only begins after an ACT_START or a restart.
    return START_STICKY
  }

  private fun createChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val nm = getSystemService(NotificationManager::class.java)
      val ch = NotificationChannel(CHANNEL_ID, "拾约来电", NotificationManager.IMPORTANCE_HIGH).apply {
        description = "语音通话来电提醒"
        enableVibration(true)
      }
      nm?.createNotificationChannel(ch)
    }
  }

  private fun startForegroundNotification() {
    val launch = packageManager.getLaunchIntentForPackage(packageName)
    val pi = PendingIntent.getActivity(this, 2, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
    b.setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle("拾约")
      .setContentText("通话来电提醒已开启")
      .setContentIntent(pi)
      .setOngoing(true)
    startForeground(NOTIFY_ID, b.build())
  }

  private fun loop() {
    exec.execute {
      while (running) {
        try { pollOnce() } catch (e: Exception) { Log.d(TAG, "poll: ${e.message}") }
        // Waits 4000 ms between polls whatever the outcome; an interrupt, such as the one from
        // shutdownNow in onDestroy, ends the loop.
        try { Thread.sleep(4000) } catch (e: InterruptedException) { break }
      }
    }
  }

  private fun pollOnce() {
    val tk = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_TOKEN, "") ?: ""
    // With no token yet, no request is made and the loop simply tries again on the next pass.
    if (tk.isEmpty()) return
    // The token is sent URL-encoded as the tk query parameter.
    val url = URL(baseUrl.trimEnd('/') + "/api/call/incoming?tk=" + Uri.encode(tk))
    val c = url.openConnection() as HttpURLConnection
    c.connectTimeout = 5000; c.readTimeout = 6000
    try {
      // Any non-200 response is dropped without a log, and disconnect still runs in finally.
      if (c.responseCode != 200) return
      val text = c.inputStream.bufferedReader().use { it.readText() }
      val obj = JSONObject(text)
      val calls = obj.optJSONArray("calls") ?: return
      for (i in 0 until calls.length()) {
        val call = calls.optJSONObject(i) ?: continue
        val cid = call.optString("id", ""); if (cid.isEmpty()) continue
        if (cid in seen) continue
        // The set keeps insertion order, so trimming keeps the 20 most recently added ids: when
        // the 41st id arrives the size is 41, which is over 40, and the oldest 21 are dropped.
        seen.add(cid); if (seen.size > 40) seen = seen.toList().takeLast(20).toMutableSet()
        val creator = call.optString("creator_uid", "")
        ring(cid, creator)
      }
    } finally { c.disconnect() }
  }

  private fun ring(callId: String, from: String) {
    // Stores the latest call id and caller, overwriting any earlier pending call.
    getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_PENDING, callId).putString(KEY_PENDING_FROM, from).apply()
    val open = Intent(this, MainActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      putExtra(KEY_PENDING, callId)
    }
    // Using the call id's hash as the request code gives each call its own PendingIntent, so
    // FLAG_UPDATE_CURRENT does not replace another call's extra.
    val pi = PendingIntent.getActivity(this, callId.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL_ID) else Notification.Builder(this)
    b.setSmallIcon(android.R.drawable.ic_dialog_info)
      .setContentTitle("拾约 · 语音来电")
      .setContentText(if (from.isEmpty()) "有人邀请你语音通话" else "用户 ${from.takeLast(4)} 邀请你语音通话")
      .setContentIntent(pi)
      .setAutoCancel(true)
      .setPriority(Notification.PRIORITY_HIGH)
      .setCategory("call")
      .setVibrate(longArrayOf(0, 400, 200, 400))
    try { val snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE); if (snd != null) b.setSound(snd) } catch (_: Exception) {}
    try {
      val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // All call notifications share the id NOTIFY_ID + 1, so a new call replaces the previous one
      // while the service notification under NOTIFY_ID stays.
      nm.notify(NOTIFY_ID + 1, b.build())
    } catch (e: Exception) { Log.d(TAG, "notify: ${e.message}") }
  }

  /**
   * shutdownNow interrupts the sleeping worker, so the loop exits at once.
   */
  override fun onDestroy() { running = false; exec.shutdownNow(); super.onDestroy() }
}
