/*
 * Exposes microphone and audio-focus control to React Native JavaScript. diagnose() and prepare()
 * resolve a map that starts from base(), which holds device, app and WebView details, and add
 * permission and focus results. startCapture() runs an AudioRecord loop on its own thread and
 * streams 16 kHz mono 16-bit PCM as base64 events. focusRequest and focusHeld are shared by
 * acquireFocus() and releaseFocus(), while capturing, recRef and captureThread are shared by the
 * calling thread and the capture thread. The intended order is prepare(), then startCapture(), then
 * stopCapture() or release(); diagnose() can run at any time and only reads the focus state.
 */
package com.taldalia.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import android.webkit.WebView

import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class AudioBridgeModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName() = "ShiyeAudioBridge"

  private fun am(): AudioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  private fun base(): WritableMap {
    val m = Arguments.createMap()
    m.putString("model", Build.MODEL ?: "")
    m.putString("brand", Build.BRAND ?: "")
    m.putInt("api", Build.VERSION.SDK_INT)
    val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    m.putString("appVersion", pi?.versionName ?: "")
    m.putString("webviewVersion", readWebViewVersion())
    return m
  }

  /**
   * On API 26+ the current WebView provider package is asked for; older versions read the package
   * named com.android.webview. Any exception, such as a missing package, yields an empty string.
   */
  private fun readWebViewVersion(): String {
    return try {
      val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WebView.getCurrentWebViewPackage()
      } else {
        ctx.packageManager.getPackageInfo("com.android.webview", 0)
      }
      info?.versionName ?: ""
    } catch (e: Exception) {
      ""
    }
  }

  private fun hasRecordPerm(): Boolean {
    return ContextCompat.checkSelfPermission(
      ctx, Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Any exception from looking up the emitter or from emitting is swallowed, so a failed emit
   * never throws into the capture loop.
   */
  private fun emit(name: String, payload: Any?) {
    try {
      ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(name, payload)
    } catch (e: Exception) {
    }
  }

  /**
   * Kept so the same request object can be abandoned later on API 26+; focusHeld records whether
   * the last request was granted.
   */
  private var focusRequest: AudioFocusRequest? = null
  private var focusHeld = false

  private fun acquireFocus(): String {
    return try {
      val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Any previous request is abandoned first, so calling prepare() and then startCapture()
        // does not stack two requests.
        try { focusRequest?.let { am().abandonAudioFocusRequest(it) } } catch (e: Exception) {}
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
              .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
              .build()
          )
          .setOnAudioFocusChangeListener { }
          .setAcceptsDelayedFocusGain(true)
          .build()
        focusRequest = req
        am().requestAudioFocus(req)
      } else {
        @Suppress("DEPRECATION")
        am().requestAudioFocus(
          null,
          AudioManager.STREAM_VOICE_CALL,
          AudioManager.AUDIOFOCUS_GAIN
        )
      }
      val ok = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      focusHeld = ok
      // For example, a result of AUDIOFOCUS_REQUEST_FAILED (0) gives "failed:0".
      if (ok) "granted" else "failed:" + result
    } catch (e: Exception) {
      focusHeld = false
      "failed:" + e.javaClass.simpleName
    }
  }

  private fun releaseFocus() {
    try {
      // A request still waiting for a delayed grant is abandoned too.
      if (focusHeld || focusRequest != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          focusRequest?.let { am().abandonAudioFocusRequest(it) }
        } else {
          @Suppress("DEPRECATION")
          am().abandonAudioFocus(null)
        }
      }
    } catch (e: Exception) {}
    // Both fields are cleared even when abandoning throws, so a later diagnose() reports
    // "not_held".
    focusHeld = false
    focusRequest = null
  }

  // Probe-only: exercise AudioRecord. Used by diagnose(), NOT by prepare().
  private fun probeRecord(): String {
    var rec: AudioRecord? = null
    return try {
      val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
      // The negative error code is embedded in the result string. Returning here still runs
      // finally, where rec is still null.
      if (min <= 0) return "min_buffer_" + min
      rec = AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, CHANNEL, ENCODING, min * 2
      )
      if (rec.state != AudioRecord.STATE_INITIALIZED) return "init_failed"
      rec.startRecording()
      val state = rec.recordingState
      if (state == AudioRecord.RECORDSTATE_RECORDING) "ok" else "start_failed:" + state
    } catch (e: Exception) {
      "exception:" + e.javaClass.simpleName
    } finally {
      // finally runs on every path, including the early returns, so a recorder opened by the probe
      // is released before the method returns.
      try { rec?.release() } catch (e: Exception) {}
    }
  }

  @ReactMethod
  fun diagnose(promise: Promise) {
    val m = base()
    val permOk = hasRecordPerm()
    m.putString("permission", if (permOk) "granted" else "denied")
    m.putString("record", if (permOk) probeRecord() else "skipped_no_permission")
    // diagnose() only reports the stored flag and never requests focus itself.
    m.putString("focus", if (focusHeld) "granted" else "not_held")
    m.putBoolean("focusHeld", focusHeld)
    promise.resolve(m)
  }

  // Session start: permission → audio focus (held for the session).
  // Does NOT open AudioRecord. ready == RECORD_AUDIO granted.
  @ReactMethod
  fun prepare(promise: Promise) {
    val m = base()
    try {
      val permOk = hasRecordPerm()
      m.putString("permission", if (permOk) "granted" else "denied")
      // Focus is requested whether or not permission was granted, and the status string from
      // acquireFocus() is passed through.
      m.putString("focus", acquireFocus())
      m.putString("mode", "untouched")
      m.putString("record", "skipped_by_design")
      // ready reflects the RECORD_AUDIO permission alone, not focus or record.
      m.putBoolean("ready", permOk)
    } catch (e: Exception) {
      // Keys added before the exception stay in the map, and the promise still resolves instead of
      // rejecting.
      m.putString("error", e.javaClass.simpleName)
      m.putBoolean("ready", false)
    }
    promise.resolve(m)
  }

  companion object {
    const val EVENT_PCM = "TaldaliaPcm"
    const val EVENT_ERROR = "TaldaliaPcmError"
    private const val SAMPLE_RATE = 16000
    private const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
    private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    private const val CHUNK_BYTES = 1280 // 640 samples @16k mono 16-bit = 40 ms
  }

  /**
   * Volatile because stopCapture() and release() write these fields from the calling thread while
   * the capture loop reads them.
   */
  @Volatile private var capturing = false
  @Volatile private var recRef: AudioRecord? = null
  @Volatile private var captureThread: Thread? = null

  // Opens one VOICE_COMMUNICATION/16000/mono/16-bit session and emits captured
  // PCM as base64 chunks on EVENT_PCM; status and failures go to EVENT_ERROR.
  @ReactMethod
  fun startCapture(promise: Promise) {
    if (!hasRecordPerm()) {
      promise.reject("denied", "RECORD_AUDIO not granted")
      return
    }
    // A second call while capturing resolves true without starting another thread.
    if (capturing) {
      promise.resolve(true)
      return
    }
    // The focus result is ignored, so capture proceeds even when focus was not granted.
    acquireFocus()
    // Set before the thread starts so the loop condition is true on entry.
    capturing = true

    captureThread = Thread {
      val me = Thread.currentThread()
      var rec: AudioRecord? = null
      try {
        val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
        if (min <= 0) throw IllegalStateException("min_buffer_$min")
        rec = AudioRecord(
          MediaRecorder.AudioSource.VOICE_COMMUNICATION,
          SAMPLE_RATE, CHANNEL, ENCODING, min * 4
        )
        if (rec.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("init_failed")
        // Published only after initialization succeeds, so stopCapture() and release() can stop
        // the recorder from another thread.
        recRef = rec
        rec.startRecording()
        if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
          throw IllegalStateException("start_failed")
        }
        // The status "started" travels on the error event channel, not the PCM channel.
        emit(EVENT_ERROR, "started")
        val buf = ByteArray(CHUNK_BYTES)
        // A thread that a later startCapture() has replaced stops too, so two never read at once.
        while (capturing && captureThread === me) {
          val n = rec.read(buf, 0, buf.size)
          // capturing is checked again so a chunk read after a stop request is dropped. A
          // non-positive n emits nothing, and the loop reads again.
          if (n > 0 && capturing) {
            // Only the first n bytes are encoded; a full 1280-byte read becomes a 1708-character
            // base64 string.
            val b64 = Base64.encodeToString(buf, 0, n, Base64.NO_WRAP)
            emit(EVENT_PCM, b64)
          }
        }
      } catch (e: Exception) {
        emit(EVENT_ERROR, "capture_failed:" + e.javaClass.simpleName)
      } finally {
        // Each cleanup step is guarded on its own, so a failing stop() still lets release() run.
        try { rec?.stop() } catch (e: Exception) {}
        try { rec?.release() } catch (e: Exception) {}
        // Only this thread's own recorder and flag are cleared, so a replacing session keeps
        // both, and a failed start lets the next startCapture() start again.
        if (recRef === rec) recRef = null
        if (captureThread === me) capturing = false
      }
    }
    captureThread?.isDaemon = true
    captureThread?.start()
    promise.resolve(true)
  }

  @ReactMethod
  fun stopCapture(promise: Promise) {
    capturing = false
    // The recorder is stopped from this thread too, while the capture thread's finally block does
    // the release and clears recRef.
    try { recRef?.stop() } catch (e: Exception) {}
    // Only the reference is dropped; the thread is not joined and finishes by itself.
    captureThread = null
    releaseFocus()
    promise.resolve(true)
  }

  @ReactMethod
  fun release(promise: Promise) {
    // Same steps as stopCapture() except that captureThread is left as it is.
    capturing = false
    try { recRef?.stop() } catch (e: Exception) {}
    releaseFocus()
    promise.resolve(true)
  }
}
