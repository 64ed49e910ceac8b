/*
 * Tests ClipboardModule.copy and the audio module's diagnose, prepare, startCapture and
 * stopCapture, granting the microphone permission only where a test needs it. Map results are read
 * as plain maps through call, and capture output is collected from the TaldaliaPcm and
 * TaldaliaPcmError events on the React context.
 */
package com.taldalia.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ClipboardAudioTest {
  private val app = RuntimeEnvironment.getApplication()
  private val audio: AudioBridgeModule = module("ShiyeAudioBridge")

  private fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

  /**
   * Unwraps the resolved WritableMap, so a rejection or a non-map value makes the test fail here
   * with an exception.
   */
  private fun call(method: (JsResult) -> Unit): Map<String, Any> = (answer(method).value as WritableMap).toHashMap()

  @Test
  fun copyPutsTheTextOnTheClipboardUnderTheAppLabel() {
    module<ClipboardModule>("ShiyeClipboard").copy("见面地址")
    val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
    assertEquals("拾约消息", clip.description.label)
    assertEquals("见面地址", clip.getItemAt(0).text)
  }

  @Test
  fun diagnoseReportsDeviceAndProbesAndOnlyReadsTheFocusThatPrepareHolds() {
    // Without the permission the record probe is skipped, but the device fields are still
    // reported.
    val denied = call(audio::diagnose)
    assertEquals("denied", denied["permission"])
    assertEquals("skipped_no_permission", denied["record"])
    assertTrue(denied.keys.containsAll(listOf("model", "brand", "api", "appVersion", "webviewVersion")))
    assertEquals(35, denied["api"])

    grantMicrophone()
    val granted = call(audio::diagnose)
    assertEquals("ok", granted["record"])
    assertEquals("not_held", granted["focus"])

    // Focus is read only while prepare holds it: after prepare diagnose reports focusHeld true,
    // and after release focus is back to not_held.
    call(audio::prepare)
    assertEquals(true, call(audio::diagnose)["focusHeld"])
    answer(audio::release)
    assertEquals("not_held", call(audio::diagnose)["focus"])
  }

  @Test
  fun prepareTakesFocusLeavesTheModeAndIsReadyOnlyWithThePermission() {
    // Focus is granted without the permission, but ready stays false until the microphone is
    // allowed.
    val without = call(audio::prepare)
    assertEquals("granted", without["focus"])
    assertEquals(false, without["ready"])

    grantMicrophone()
    val with = call(audio::prepare)
    assertEquals("granted", with["permission"])
    assertEquals("untouched", with["mode"])
    assertEquals("skipped_by_design", with["record"])
    assertEquals(true, with["ready"])
  }

  @Test
  fun startCaptureStreamsPcmUntilStopped() {
    val refused = answer(audio::startCapture)
    assertEquals("denied", refused.code)

    grantMicrophone()
    val status = CopyOnWriteArrayList<Any?>()
    val chunks = CopyOnWriteArrayList<String>()
    // Listeners are added before startCapture so the started status and the first chunks are not
    // missed.
    reactContext().addJSEventListener("TaldaliaPcmError", Callback { status.add(it[0]) })
    reactContext().addJSEventListener("TaldaliaPcm", Callback { chunks.add(it[0] as String) })
    val started = answer(audio::startCapture)
    assertEquals(true, started.value)
    assertTrue(waitFor { chunks.size >= 3 })
    assertEquals(listOf("started"), status.toList())
    // Each TaldaliaPcm event carries one chunk of 1280 bytes once decoded from Base64.
    assertEquals(1280, Base64.decode(chunks[0], Base64.NO_WRAP).size)

    answer(audio::stopCapture)
    // The first pause lets a read already under way deliver; the count after it must then stay
    // fixed for another 200 ms.
    Thread.sleep(200)
    val afterStop = chunks.size
    Thread.sleep(200)
    assertEquals(afterStop, chunks.size)
  }

  @Test
  fun startCaptureRecordsAgainAfterAFailedSessionAndAQuickRestartLeavesOneReader() {
    grantMicrophone()
    val status = CopyOnWriteArrayList<Any?>()
    reactContext().addJSEventListener("TaldaliaPcmError", Callback { status.add(it[0]) })
    val failing = AtomicBoolean(true)
    val readers = ConcurrentHashMap.newKeySet<Thread>()
    // Reads throw IllegalStateException while failing is set; after that each read records its
    // thread and takes 40 ms, so readers shows which threads are still reading.
    val source = object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        if (failing.get()) throw IllegalStateException()
        readers.add(Thread.currentThread())
        Thread.sleep(40)
        return sizeInBytes
      }
    }
    ShadowAudioRecord.setSourceProvider { source }
    answer(audio::startCapture)
    // The failed session reports capture_failed with the exception's class name, and the next
    // startCapture must still record.
    assertTrue(waitFor { "capture_failed:IllegalStateException" in status })
    Thread.sleep(100)
    failing.set(false)
    answer(audio::startCapture)
    assertTrue(waitFor { readers.isNotEmpty() })

    answer(audio::stopCapture)
    // Stop followed at once by start: readers is cleared after 200 ms, and over the next 300 ms
    // exactly one thread may read, so the stopped session's reader must have ended.
    answer(audio::startCapture)
    Thread.sleep(200)
    readers.clear()
    Thread.sleep(300)
    assertEquals(1, readers.size)
    answer(audio::stopCapture)
  }
}
