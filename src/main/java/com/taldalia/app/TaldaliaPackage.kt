/*
 * Lists the app's native modules, so the React Native instance creates each of them once and
 * JavaScript finds it by its name.
 */
package com.taldalia.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class TaldaliaPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(
      AudioBridgeModule(reactContext),
      CallModule(reactContext),
      CameraBridgeModule(reactContext),
      ClipboardModule(reactContext),
      FloatModule(reactContext),
      MessageNotifyModule(reactContext),
    )
}
