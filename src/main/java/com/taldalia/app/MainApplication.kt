/*
 * The application: it owns the React Native host, whose instance registers the modules of
 * TaldaliaPackage.
 */
package com.taldalia.app

import android.app.Application

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
  private val host = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(TaldaliaPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = host
}
