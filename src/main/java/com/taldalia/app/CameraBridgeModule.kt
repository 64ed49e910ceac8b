/*
 * Lets JavaScript take a photo through the system camera app and get it back as a base64 JPEG
 * string. takePhoto first checks that no capture is in flight, that camera permission is granted
 * and that a camera app exists. It then points the capture intent at a new cache file and stores
 * the promise. The activity-result listener, registered at construction, decodes that file, scales
 * it down, resolves the promise and deletes the file. Only one capture can be pending at a time,
 * and cancel rejects it early.
 */
package com.taldalia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 原生相机拍照 → base64。
 *
 * 使用系统 Intent.ACTION_IMAGE_CAPTURE，照片写入 FileProvider 缓存目录。
 * takePhoto 通过 Promise 异步返回 JPEG base64（最长边缩放到 ≤1920，质量 82）。
 */
class CameraBridgeModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

  override fun getName() = "ShiyeCameraBridge"

  /**
   * This request code lets the listener ignore results meant for other activities.
   */
  private val REQ_TAKE_PHOTO = 20261203
  private var pending: Promise? = null
  private var photoUri: Uri? = null
  private var photoFile: File? = null

  private val MAX_EDGE = 1920
  private val JPEG_QUALITY = 82

  private val listener = object : BaseActivityEventListener() {
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
      if (requestCode != REQ_TAKE_PHOTO) return
      val p = pending ?: return
      // The promise is cleared before processing, so a result is handled at most once and a new
      // takePhoto is accepted straight after.
      pending = null
      val f = photoFile
      try {
        // A zero-length file also counts as cancelled.
        if (resultCode != Activity.RESULT_OK || f == null || !f.exists() || f.length() <= 0) {
          p.reject("CANCELLED", "已取消拍摄或未拍到照片")
          return
        }
        val raw = f.readBytes()
        val bmp = BitmapFactory.decodeByteArray(raw, 0, raw.size)
          ?: run { p.reject("DECODE_FAILED", "照片读取失败"); return }
        val scaled = scaleDown(bmp)
        val baos = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, baos)
        val b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        p.resolve(b64)
      } catch (e: Exception) {
        p.reject("PROCESS_FAILED", e.message ?: "照片处理失败")
      } finally {
        // The temporary file is deleted on every path, whether processing succeeded or failed.
        try { f?.delete() } catch (_: Exception) {}
        photoFile = null
        photoUri = null
      }
    }
  }

  init {
    ctx.addActivityEventListener(listener)
  }

  private fun scaleDown(src: Bitmap): Bitmap {
    val w = src.width
    val h = src.height
    if (w <= MAX_EDGE && h <= MAX_EDGE) return src
    // Example: a 4000x3000 photo gives a ratio of 0.48 and a result of about 1920x1440, so the
    // longer edge lands on MAX_EDGE.
    val ratio = MAX_EDGE.toFloat() / maxOf(w, h)
    val nw = (w * ratio).toInt().coerceAtLeast(1)
    val nh = (h * ratio).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(src, nw, nh, true)
  }

  @ReactMethod
  fun takePhoto(promise: Promise) {
    if (pending != null) { promise.reject("BUSY", "正在拍照中"); return }
    // 兜底校验相机权限，未授权时给出明确提示
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      promise.reject("NO_PERMISSION", "没有相机权限")
      return
    }
    val act = currentActivity
    if (act == null) { promise.reject("NO_ACTIVITY", "无法打开相机"); return }
    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    if (act.packageManager.resolveActivity(intent, 0) == null) {
      promise.reject("NO_CAMERA_APP", "系统中没有可用的相机应用")
      return
    }
    try {
      // An exception from creating the file URI or starting the activity lands in the catch below,
      // which undoes the state set in this block.
      val dir = File(ctx.cacheDir, "camera").apply { if (!exists()) mkdirs() }
      val file = File(dir, "shot_${System.currentTimeMillis()}.jpg")
      val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
      intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
      // Grants the camera app write access to the content URI.
      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      photoFile = file
      photoUri = uri
      pending = promise
      act.startActivityForResult(intent, REQ_TAKE_PHOTO)
    } catch (e: Exception) {
      pending = null
      photoFile = null
      photoUri = null
      promise.reject("START_FAILED", e.message ?: "无法启动相机")
    }
  }

  @ReactMethod
  fun cancel(promise: Promise) {
    // Rejects the in-flight capture; a later activity result then finds no pending promise and is
    // ignored.
    pending?.reject("CANCELLED", "已取消拍摄")
    pending = null
    photoFile?.delete()
    photoFile = null
    photoUri = null
    promise.resolve(true)
  }
}
