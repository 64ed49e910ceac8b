/*
 * The launcher activity that hosts the JavaScript app. ReactActivity makes it the modules' current
 * activity and hands its activity results (the photo of takePhoto, the audio of chooseCustomRing)
 * to their listeners. CallService and MessageNotifyService open it from their notifications.
 */
package com.taldalia.app

import com.facebook.react.ReactActivity

class MainActivity : ReactActivity()
