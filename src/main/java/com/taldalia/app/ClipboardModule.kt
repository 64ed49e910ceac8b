/*
 * Exposes a single fire-and-forget copy method to JavaScript that puts plain text on the system
 * clipboard under a fixed label.
 */
package com.taldalia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ClipboardModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ShiyeClipboard"

    @ReactMethod
    fun copy(text: String) {
        try {
            val cm = reactContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // No result goes back, so the caller cannot tell whether the copy worked.
            cm.setPrimaryClip(ClipData.newPlainText("拾约消息", text))
        } catch (e: Exception) {
            // ignore：复制失败时静默忽略
        }
    }
}
