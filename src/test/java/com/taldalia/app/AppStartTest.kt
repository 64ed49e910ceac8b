/*
 * Checks that the launcher intent resolves to MainActivity, and that once that activity is set up
 * the React context holds exactly the six modules of TaldaliaPackage under their JavaScript names
 * and reports the activity as current.
 */
package com.taldalia.app

import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun launcherStartsMainActivityWithAllSixModulesRegistered() {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    assertEquals(MainActivity::class.java.name, launch.component!!.className)
    // setup() runs the activity through create, start and resume, after which currentActivity is
    // expected to be this activity.
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    val ctx = (activity.application as ReactApplication).reactNativeHost.reactContext
    assertEquals(
      setOf("ShiyeAudioBridge", "CallModule", "ShiyeCameraBridge", "ShiyeClipboard", "FloatModule", "MessageNotifyModule"),
      ctx.nativeModules.keys
    )
    assertSame(activity, ctx.currentActivity)
  }
}
