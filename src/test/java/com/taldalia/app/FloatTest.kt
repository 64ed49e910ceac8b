/*
 * Tests FloatModule with FloatService. Without the overlay permission, show and update start no
 * service and requestPermission opens the overlay settings page for this package. With the
 * permission, the floating view is added and its text updated, a tap opens MainActivity and hands
 * the payload back once through consumePending, and hide removes the view and stops the service.
 */
package com.taldalia.app

import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatTest {
  private val app = RuntimeEnvironment.getApplication()
  private val float: FloatModule = module("FloatModule")

  @Test
  fun withoutTheOverlayPermissionShowAndUpdateDoNothingAndTheSettingsPageIsOpened() {
    assertEquals(false, answer(float::hasPermission).value)
    float.show("新消息")
    float.update("新消息")
    assertNull(shadowOf(app).nextStartedService)

    float.requestPermission()
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
    assertEquals(Uri.parse("package:com.taldalia.app"), settings.data)
  }

  @Test
  fun theFloatingViewShowsUpdatesAndHandsItsPayloadBackWhenTapped() {
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(true, answer(float::hasPermission).value)
    float.show("来自 0042 的消息")
    // Module calls only record a service start; the test builds FloatService from that intent and
    // delivers starts 1, 2 and 3 itself.
    val service = Robolectric.buildService(FloatService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 1)
    val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
    // single() also checks that SHOW added exactly one window.
    val view = windows.views.single() as TextView
    assertEquals("来自 0042 的消息", view.text.toString())

    float.update("来自 0042 的 2 条消息")
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    assertEquals("来自 0042 的 2 条消息", view.text.toString())

    // The tap stores the updated text under pending_open, so consumePending returns it once and
    // then an empty string.
    view.performClick()
    assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    assertEquals("来自 0042 的 2 条消息", answer(float::consumePending).value)
    assertEquals("", answer(float::consumePending).value)

    float.hide()
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
    assertTrue(windows.views.isEmpty())
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
  }
}
