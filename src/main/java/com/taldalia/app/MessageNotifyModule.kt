/*
 * Bridges the React Native side to custom message alert sounds, notification preferences and the
 * message watch service. A picked audio file moves from the system chooser through ringListener,
 * which copies it into app storage and records its path in the "sh_msg_v1644" preferences. After
 * any sound change, MessageNotifyService.syncAlertChannel is called so the alert channel matches.
 * pendingRing links chooseCustomRing to the listener and allows one pick at a time. ringPlayer is
 * shared by the preview, stop and delete calls, so a new preview replaces the old one.
 */
package com.taldalia.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.provider.OpenableColumns
import android.util.Base64
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream

class MessageNotifyModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    companion object {
        /**
         * Lets the listener pick out the chooser's result from every other activity result
         * delivered to this context.
         */
        private const val REQ_PICK_RING = 20261202
        private const val MAX_RING_BYTES = 30L * 1024 * 1024 // 本地导入上限 30MB
    }

    /**
     * Non-null only while a pick is in progress: chooseCustomRing sets it and the listener clears
     * it before settling the promise.
     */
    private var pendingRing: Promise? = null
    private var ringPlayer: MediaPlayer? = null

    private val ringListener = object : BaseActivityEventListener() {
        override fun onActivityResult(
            activity: Activity, requestCode: Int, resultCode: Int, data: Intent?,
        ) {
            if (requestCode != REQ_PICK_RING) return
            // The promise is cleared before any work, so a later failure or exception still lets
            // the next chooseCustomRing run.
            val promise = pendingRing ?: return
            pendingRing = null
            val uri = data?.data
            if (resultCode != Activity.RESULT_OK || uri == null) {
                promise.reject("CANCELLED", "已取消选择")
                return
            }
            try {
                var name = "自定义音频"
                // The display name comes from the provider; if the column is missing or the cursor
                // is empty, the default name is kept.
                ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0 && c.moveToFirst()) name = c.getString(idx) ?: name
                }

                val dir = File(ctx.filesDir, "rings")
                if (!dir.exists()) dir.mkdirs()
                // The copy goes to a temp file first, so the saved custom_ring is not replaced
                // until the new data passes the size check.
                val tmp = File(dir, "custom_ring.tmp")
                var total = 0L
                ctx.contentResolver.openInputStream(uri)?.use { input ->
                    FileOutputStream(tmp).use { out ->
                        val buf = ByteArray(64 * 1024)
                        var n: Int
                        // The chunk is read before the limit is tested, so total can pass the cap
                        // by at most one 64 KB buffer. A 31 MB file makes 480 full chunks (exactly
                        // 30 MB, still allowed), then one more (30 MB + 64 KB); the next test
                        // stops the loop and the check below rejects it.
                        while (input.read(buf).also { n = it } > 0 && total <= MAX_RING_BYTES) {
                            total += n
                            out.write(buf, 0, n)
                        }
                    }
                } ?: run { promise.reject("READ_FAILED", "无法读取该音频"); return }

                if (total > MAX_RING_BYTES) {
                    tmp.delete(); promise.reject("TOO_LARGE", "请选择 30MB 以内的音频"); return
                }
                val dest = File(dir, "custom_ring")
                // renameTo fails if the target exists on some filesystems, so the old file is
                // removed first.
                if (dest.exists()) dest.delete()
                if (!tmp.renameTo(dest)) {
                    tmp.delete(); promise.reject("WRITE_FAILED", "无法保存音频"); return
                }
                // 记下音频文件路径，并把当前音色切到 custom
                ctx.getSharedPreferences("sh_msg_v1644", Context.MODE_PRIVATE).edit()
                    .putString("msg_custom_ring", dest.absolutePath)
                    .putString("msg_sound", "custom")
                    .apply()
                // The true argument is passed on every sound change in this module, after the
                // preferences edit.
                MessageNotifyService.syncAlertChannel(ctx, true)
                promise.resolve(Arguments.createMap().apply {
                    putString("name", name.take(80))
                    // Because of the loop's cap, total never gets near Int.MAX_VALUE, but it is
                    // clamped anyway since the bridge map stores an int.
                    putInt("size", minOf(total, Int.MAX_VALUE.toLong()).toInt())
                })
            } catch (e: Exception) {
                promise.reject("FAILED", e.message ?: "保存失败")
            }
        }
    }

    /**
     * Registered once for the module's lifetime; the listener ignores results carrying any other
     * request code.
     */
    init { ctx.addActivityEventListener(ringListener) }

    override fun getName(): String = "MessageNotifyModule"

    /** 打开系统文件选择自选消息提示音；promise 返回 { name, size }。*/
    @ReactMethod
    fun chooseCustomRing(promise: Promise) {
        // A second call while a pick is pending is rejected rather than replacing the stored
        // promise.
        if (pendingRing != null) { promise.reject("BUSY", "正在选择音频"); return }
        val activity = currentActivity ?: run {
            promise.reject("NO_ACTIVITY", "无法打开文件选择"); return
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "audio/*"
            addCategory(Intent.CATEGORY_OPENABLE)
            // Read permission on the returned URI lets the listener's contentResolver open it.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        pendingRing = promise
        activity.startActivityForResult(Intent.createChooser(intent, "选择消息提示音"), REQ_PICK_RING)
    }

    /** 试听已导入的自选音频：跟随通知音量 STREAM_NOTIFICATION。*/
    @ReactMethod
    fun playCustomRing() {
        val path = ctx.getSharedPreferences("sh_msg_v1644", Context.MODE_PRIVATE)
            .getString("msg_custom_ring", null) ?: return
        val f = File(path)
        if (!f.exists()) return
        try {
            // Any earlier preview is released first, so two previews never play over each other.
            ringPlayer?.let { try { it.release() } catch (_: Exception) {} }
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            val max = am?.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) ?: 1
            val cur = am?.getStreamVolume(AudioManager.STREAM_NOTIFICATION) ?: max
            // The preview volume follows the notification stream. For example, level 5 of max 7
            // gives 0.714 on both channels; a zero max falls back to full volume.
            val frac = if (max > 0) (cur.toFloat() / max).coerceIn(0f, 1f) else 1f

            val player = MediaPlayer()
            ringPlayer = player
            player.setDataSource(f.absolutePath)
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            player.setVolume(frac, frac)
            // prepareAsync returns at once, so playback starts from this callback.
            player.setOnPreparedListener { it.start() }
            player.setOnCompletionListener {
                try { it.release() } catch (_: Exception) {}
                // The field is cleared only if it still points to this player, because a newer
                // preview may already have replaced it.
                if (ringPlayer === it) ringPlayer = null
            }
            player.setOnErrorListener { mp, _, _ ->
                try { mp.release() } catch (_: Exception) {}
                if (ringPlayer === mp) ringPlayer = null
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            ringPlayer?.let { try { it.release() } catch (_: Exception) {} }
            ringPlayer = null
        }
    }

    @ReactMethod
    fun stopCustomRing() {
        ringPlayer?.let {
            try { if (it.isPlaying) it.stop() } catch (_: Exception) {}
            try { it.release() } catch (_: Exception) {}
        }
        ringPlayer = null
    }

    /** 删除已导入音频并退回默认音色 wechat，同时清除路径记录。*/
    @ReactMethod
    fun deleteCustomRing() {
        val prefs = ctx.getSharedPreferences("sh_msg_v1644", Context.MODE_PRIVATE)
        val path = prefs.getString("msg_custom_ring", null)
        // The audio file is deleted before the preference entry is removed, and failures are
        // ignored.
        if (!path.isNullOrEmpty()) { try { File(path).delete() } catch (_: Exception) {} }
        ringPlayer?.let { try { it.release() } catch (_: Exception) {} }
        ringPlayer = null
        // The sound falls back to "wechat" and the stored path is removed in the same edit.
        prefs.edit().remove("msg_custom_ring").putString("msg_sound", "wechat").apply()
        MessageNotifyService.syncAlertChannel(ctx, true)
    }

    /** 登录后调用：启动消息监听服务。*/
    @ReactMethod
    fun startWatch(token: String) {
        // The token is cut to 128 characters; an empty token starts nothing.
        val t = token.take(128)
        if (t.isEmpty()) return
        val intent = Intent(ctx, MessageNotifyService::class.java).apply {
            action = "com.taldalia.app.msg.START"
            putExtra("token", t)
        }
        try {
            // From Android O, starting a service that must run in the foreground requires
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        } catch (_: Exception) {}
    }

    @ReactMethod
    fun stopWatch() {
        val intent = Intent(ctx, MessageNotifyService::class.java).apply {
            action = "com.taldalia.app.msg.STOP"
        }
        // Stopping is sent as a STOP action through startService, so the service handles its own
        // shutdown.
        try { ctx.startService(intent) } catch (_: Exception) {}
    }

    @ReactMethod
    fun setForeground(foreground: Boolean) {
        // The flag is only written here; nothing in this module reads it.
        ctx.getSharedPreferences("sh_msg_v1644", Context.MODE_PRIVATE)
            .edit().putBoolean("foreground", foreground).apply()
    }

    /** 读取并清除 pending_msg_wake 标记（一次性信号）。*/
    @ReactMethod
    fun consumePending(callback: Callback) {
        val prefs = ctx.getSharedPreferences("sh_msg_v1644", Context.MODE_PRIVATE)
        val pending = prefs.getBoolean("pending_msg_wake", false)
        // The flag is reset only when it was set, so the callback reports true once per wake
        // signal.
        if (pending) prefs.edit().putBoolean("pending_msg_wake", false).apply()
        callback.invoke(pending)
    }

    /** 是否已授予通知权限（Android 13+）。*/
    @ReactMethod
    fun hasNotificationPermission(callback: Callback) {
        // Below Android 13 there is no runtime notification permission, so the result is always
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { callback.invoke(true); return }
        callback.invoke(
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        )
    }

    // ============ 消息提示音 ============

    /** 保存声音偏好；将自定义提示音 data URI 解码后落盘。*/
    @ReactMethod
    fun setSoundPrefs(sound: String, vibrate: Boolean, customAudio: String) {
        val prefs = ctx.getSharedPreferences("sh_msg_v1644", Context.MODE_PRIVATE)
        // The sound name is cut to 32 characters, and an empty name becomes "wechat".
        val s = sound.take(32).ifEmpty { "wechat" }
        val ed = prefs.edit()
            .putString("msg_sound", s)
            .putBoolean("msg_vibrate", vibrate)
        // Only data URIs up to 200×1024 characters are decoded. A larger or non-data value still
        // switches the sound to "custom" but leaves the stored path as it was.
        if (s == "custom" && customAudio.startsWith("data:") && customAudio.length <= 200 * 1024) {
            try {
                // The payload starts after the first comma; comma > 0 requires a non-empty header
                // before it.
                val comma = customAudio.indexOf(',')
                if (comma > 0) {
                    val b64 = customAudio.substring(comma + 1)
                    val bytes = Base64.decode(b64, Base64.DEFAULT)
                    val dir = File(ctx.filesDir, "rings"); if (!dir.exists()) dir.mkdirs()
                    val f = File(dir, "custom_ring")
                    // Unlike the picker path, this writes straight over custom_ring with no temp
                    // file or size check on the decoded bytes.
                    FileOutputStream(f).use { it.write(bytes) }
                    ed.putString("msg_custom_ring", f.absolutePath)
                }
            } catch (_: Exception) { /* 保存失败不影响音色切换 */ }
        } else if (s != "custom") {
            // Choosing a built-in sound drops the stored path, but the file itself stays in the
            // rings folder.
            ed.remove("msg_custom_ring")
        }
        ed.apply()
        // 同步通知频道的声音/震动设置
        MessageNotifyService.syncAlertChannel(ctx, true)
    }

    /** 返回通知流的当前音量与最大值：{ level, max }。*/
    @ReactMethod
    fun getVolume(promise: Promise) {
        val map = Arguments.createMap()
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            val max = am?.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION) ?: 1
            // When AudioManager is unavailable, the level defaults to 0 and the max to 1. Negative
            // levels and non-positive maxima are clamped below so the caller never divides by
            // zero.
            val cur = am?.getStreamVolume(AudioManager.STREAM_NOTIFICATION) ?: 0
            map.putInt("level", if (cur < 0) 0 else cur)
            map.putInt("max", if (max <= 0) 1 else max)
        } catch (e: Exception) {
            // Any exception still resolves the promise with the same 0 of 1 fallback, so the
            // caller never sees a rejection.
            map.putInt("level", 0); map.putInt("max", 1)
        }
        promise.resolve(map)
    }
}
