/*
 * Tests CallModule and CallService against a local HTTP server on port 18080, started before and
 * stopped after each test. One test follows an incoming call from startWatch through the service's
 * poll, the ring notification and a one-time hand-back to JavaScript. One checks the notification
 * permission both watch modules report. One restarts both watch services with a null intent and
 * expects them to poll with the token already stored in their preferences.
 */
package com.taldalia.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class CallWatchTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var server: HttpServer

  @Before fun startServer() { server = StandInServer.start(18080) }
  @After fun stopServer() { server.stop(0) }

  @Test
  fun aNewCallRingsOnceAndIsHandedBackOnceUntilTheWatchStops() {
    val calls: CallModule = module("CallModule")
    // The call is posted before the watch starts, so the service's first poll already lists it.
    post("/api/call/incoming?tk=tk-a&id=call-1&creator_uid=user-0042")
    calls.startWatch("tk-a")
    // startWatch only records a service start; the test builds CallService from that intent and
    // delivers start 1 itself.
    val start = shadowOf(app).nextStartedService
    val service = Robolectric.buildService(CallService::class.java, start).create().startCommand(0, 1)

    val prefs = app.getSharedPreferences("sh_call_v1634", Context.MODE_PRIVATE)
    // Polling runs on the service's own thread, so the test waits up to 3000 ms for pending_call
    // to be stored.
    assertTrue(waitFor { prefs.getString("pending_call", "") != "" })
    val nm = app.getSystemService(NotificationManager::class.java)!!
    val ring = shadowOf(nm).getNotification(8092)
    assertEquals("用户 0042 邀请你语音通话", ring.extras.getString("android.text"))
    val open = shadowOf(ring.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, open.component!!.className)
    assertEquals("call-1", open.getStringExtra("pending_call"))

    // The call id comes back once and is then cleared, so the third read is empty;
    // consumePendingFrom gives the creator uid.
    assertEquals("call-1", answer(calls::consumePending).value)
    assertEquals("user-0042", answer(calls::consumePendingFrom).value)
    assertEquals("", answer(calls::consumePending).value)

    nm.cancelAll()
    // All notifications are cancelled before the wait; because the server still lists call-1, an
    // empty pending value and no notification afterwards show a call already seen is neither
    // stored nor rung again.
    Thread.sleep(4500) // one more poll, which still lists call-1
    assertEquals("", answer(calls::consumePending).value)
    assertEquals(0, shadowOf(nm).size())

    calls.stopWatch()
    // stopWatch records another start, delivered here as start 2, after which the service is
    // expected to stop itself.
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
  }

  @Test
  fun notificationPermissionIsReportedByBothWatchModules() {
    val call = answer(module<CallModule>("CallModule")::hasNotificationPermission)
    val msg = answer(module<MessageNotifyModule>("MessageNotifyModule")::hasNotificationPermission)
    assertEquals(false to false, call.value to msg.value)

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    module<CallModule>("CallModule").hasNotificationPermission(call)
    module<MessageNotifyModule>("MessageNotifyModule").hasNotificationPermission(msg)
    assertEquals(true to true, call.value to msg.value)
  }

  @Test
  fun bothWatchServicesResumePollingWithTheStoredTokenAfterAStickyRestart() {
    post("/api/call/incoming?tk=tk-r&id=call-2&creator_uid=u1")
    val callPrefs = app.getSharedPreferences("sh_call_v1634", Context.MODE_PRIVATE)
    val msgPrefs = app.getSharedPreferences("sh_msg_v1644", Context.MODE_PRIVATE)
    callPrefs.edit().putString("token", "tk-r").commit()
    msgPrefs.edit().putString("token", "tk-r").commit()

    val call = Robolectric.buildService(CallService::class.java).create()
    val msg = Robolectric.buildService(MessageNotifyService::class.java).create()
    // A null intent carries no token extra, so each service has to read the token from its own
    // preferences to poll.
    call.get().onStartCommand(null, 0, 1)
    msg.get().onStartCommand(null, 0, 1)
    assertTrue(waitFor { callPrefs.getString("pending_call", "") == "call-2" })
    assertTrue(waitFor { msgPrefs.getLong("last_rev", -1) == 0L })
    call.destroy()
    msg.destroy()
  }
}
