/*
 * Tests MessageNotifyModule and MessageNotifyService against the local server on port 18080. A
 * rise of the rev alerts only after setForeground(false) and leaves a wake flag that
 * consumePending reads once. chooseCustomRing copies a picked audio file into rings/custom_ring
 * and keeps it when a later pick is cancelled or too large. The custom ring plays at the
 * notification volume, then stops and is deleted; setSoundPrefs keeps the alert channel and
 * msg_alert_fp in step with the stored sound; getVolume reports the notification stream.
 */
package com.taldalia.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.util.Base64
import com.facebook.react.bridge.WritableMap
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class MessageNotifyTest {
  private val app = RuntimeEnvironment.getApplication()
  private val messages: MessageNotifyModule = module("MessageNotifyModule")
  private val prefs = app.getSharedPreferences("sh_msg_v1644", Context.MODE_PRIVATE)
  private val nm = app.getSystemService(NotificationManager::class.java)!!
  private val ring = File(app.filesDir, "rings/custom_ring")
  private lateinit var server: HttpServer

  /**
   * Matches the alert channel by id prefix and requires exactly one, so a second alert channel
   * fails single().
   */
  private fun alertChannel() = nm.notificationChannels.single { it.id.startsWith("taldalia_msg_alert") }

  @Before fun startServer() { server = StandInServer.start(18080) }
  @After fun stopServer() { server.stop(0) }

  @Test
  fun aRevRiseAlertsOnlyInTheBackgroundAndLeavesTheWakeFlagOnce() {
    messages.startWatch("tk-m")
    val service = Robolectric.buildService(MessageNotifyService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    // The first poll is expected to record rev 0 and post nothing.
    assertTrue(waitFor { prefs.getLong("last_rev", -1) == 0L })

    post("/api/push/sync?tk=tk-m")
    // Before setForeground(false) is called, the raised rev is recorded, but notification 8095 is
    // not posted and no wake flag is left.
    assertTrue(waitFor(5000) { prefs.getLong("last_rev", -1) == 1L })
    assertNull(shadowOf(nm).getNotification(8095))
    assertEquals(false, answer(messages::consumePending).value)

    messages.setForeground(false)
    post("/api/push/sync?tk=tk-m")
    // Once the module is told it is in the background, the next rise posts 8095 on the alert
    // channel with an intent that opens MainActivity.
    assertTrue(waitFor(5000) { shadowOf(nm).getNotification(8095) != null })
    val alert = shadowOf(nm).getNotification(8095)
    assertEquals(alertChannel().id, alert.channelId)
    assertEquals(MainActivity::class.java.name, shadowOf(alert.contentIntent).savedIntent.component!!.className)
    assertEquals(true, answer(messages::consumePending).value)
    assertEquals(false, answer(messages::consumePending).value)

    messages.stopWatch()
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
  }

  @Test
  fun chooseCustomRingCopiesThePickedAudioAndKeepsItWhenTheNextPickFails() {
    val noActivity = answer(messages::chooseCustomRing)
    assertEquals("NO_ACTIVITY", noActivity.code)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val picked = Uri.parse("content://media/audio/7")
    val audio = ByteArray(100_000) { it.toByte() }
    shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(audio))

    // Each pick first checks that a second call while the chooser is open is refused with BUSY,
    // then answers the chooser with the given result.
    fun choose(resultCode: Int, data: Intent?): JsResult {
      val r = answer(messages::chooseCustomRing)
      assertEquals("BUSY", answer(messages::chooseCustomRing).code)
      val chooser = shadowOf(activity).nextStartedActivityForResult.intent
      assertEquals(Intent.ACTION_CHOOSER, chooser.action)
      shadowOf(activity).receiveResult(chooser, resultCode, data)
      return r
    }

    val saved = (choose(Activity.RESULT_OK, Intent().setData(picked)).value as WritableMap).toHashMap()
    // The saved ring reports its name and the number of bytes copied, 100000.
    assertEquals(mapOf("name" to "自定义音频", "size" to audio.size), saved)
    assertArrayEquals(audio, ring.readBytes())
    assertEquals("custom", prefs.getString("msg_sound", ""))
    assertEquals(ring.absolutePath, prefs.getString("msg_custom_ring", ""))

    assertEquals("CANCELLED", choose(Activity.RESULT_CANCELED, null).code)

    // A 31 MiB stream of zeros, produced on demand rather than held in memory, is expected to be
    // refused with TOO_LARGE.
    val huge = Uri.parse("content://media/audio/8")
    shadowOf(app.contentResolver).registerInputStream(huge, object : InputStream() {
      var left = 31L * 1024 * 1024
      override fun read() = if (left-- > 0) 0 else -1
      override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (left <= 0) return -1
        val n = minOf(len.toLong(), left).toInt(); left -= n; return n
      }
    })
    assertEquals("TOO_LARGE", choose(Activity.RESULT_OK, Intent().setData(huge)).code)
    // The refused copy must leave the earlier ring unchanged and no custom_ring.tmp behind.
    assertArrayEquals(audio, ring.readBytes())
    assertFalse(File(ring.parentFile, "custom_ring.tmp").exists())
  }

  @Test
  fun theCustomRingPlaysAtTheNotificationVolumeStopsAndIsDeleted() {
    ring.parentFile!!.mkdirs()
    ring.writeBytes(ByteArray(10))
    prefs.edit().putString("msg_custom_ring", ring.absolutePath).putString("msg_sound", "custom").commit()
    // Registers media info with a duration of 1000 ms and no preparation delay, so
    // ShadowMediaPlayer can prepare this file path.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ring.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
    val am = app.getSystemService(AudioManager::class.java)!!
    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
    // ringPlayer is private, so reflection reads it to inspect the player and to check that
    // stopping clears it.
    val field = MessageNotifyModule::class.java.getDeclaredField("ringPlayer").apply { isAccessible = true }

    messages.playCustomRing()
    // Idles the main looper so work posted there runs before the player state is checked.
    shadowOf(Looper.getMainLooper()).idle()
    val player = shadowOf(field.get(messages) as MediaPlayer)
    assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
    // The expected left volume is level 5 divided by the stream's max, within 0.001.
    assertEquals(5f / am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), player.leftVolume, 0.001f)

    messages.stopCustomRing()
    assertEquals(ShadowMediaPlayer.State.END, player.state)
    assertNull(field.get(messages))

    messages.deleteCustomRing()
    assertFalse(ring.exists())
    // Deleting removes the file and the path key, and puts msg_sound back to the built-in value
    // asserted here.
    assertEquals("wechat", prefs.getString("msg_sound", ""))
    assertFalse(prefs.contains("msg_custom_ring"))
  }

  @Test
  fun setSoundPrefsStoresTheSoundAndTheAlertChannelFollowsIt() {
    val audio = byteArrayOf(1, 2, 3, 4)
    // The base64 part of the data URL is written to rings/custom_ring, which the channel is
    // expected to reach through the app's FileProvider content URI.
    messages.setSoundPrefs("custom", false, "data:audio/ogg;base64," + Base64.encodeToString(audio, Base64.NO_WRAP))
    assertArrayEquals(audio, ring.readBytes())
    assertEquals(ring.absolutePath, prefs.getString("msg_custom_ring", ""))
    val channel = alertChannel()
    assertEquals(Uri.parse("content://com.taldalia.app.fileprovider/rings/custom_ring"), channel.sound)
    assertFalse(channel.shouldVibrate())
    // After each change msg_alert_fp must equal soundFingerprint computed from the current
    // preferences.
    assertEquals(MessageNotifyService.soundFingerprint(prefs), prefs.getString("msg_alert_fp", ""))

    // Choosing none with vibration on removes the custom path, leaves the channel without sound
    // and turns vibration on.
    messages.setSoundPrefs("none", true, "")
    assertFalse(prefs.contains("msg_custom_ring"))
    assertNull(alertChannel().sound)
    assertTrue(alertChannel().shouldVibrate())
    assertEquals(MessageNotifyService.soundFingerprint(prefs), prefs.getString("msg_alert_fp", ""))
    // An empty sound name is expected to produce exactly this fingerprint.
    messages.setSoundPrefs("", true, "")
    assertEquals("wechat|v1|0", prefs.getString("msg_alert_fp", ""))
  }

  @Test
  fun getVolumeResolvesTheNotificationLevelAndMax() {
    val am = app.getSystemService(AudioManager::class.java)!!
    am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 3, 0)
    val volume = answer(messages::getVolume).value as WritableMap
    assertEquals(mapOf("level" to 3, "max" to am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)), volume.toHashMap())
  }
}
