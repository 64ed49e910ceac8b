/*
 * Walks takePhoto through each refusal and outcome in order: no camera permission, no current
 * activity, no camera app, a second call while one is pending, a full-size picture returned scaled
 * down as Base64 JPEG with its file deleted, a cancelled capture, and a capture dropped by cancel.
 */
package com.taldalia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraBridgeTest {
  private val app = RuntimeEnvironment.getApplication()
  private val camera: CameraBridgeModule = module("ShiyeCameraBridge")

  @Test
  fun takePhotoReturnsTheCameraAppsPictureScaledDownAsBase64Jpeg() {
    assertEquals("NO_PERMISSION", answer(camera::takePhoto).code)
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    assertEquals("NO_ACTIVITY", answer(camera::takePhoto).code)
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals("NO_CAMERA_APP", answer(camera::takePhoto).code)

    shadowOf(app.packageManager).addResolveInfoForIntent(
      Intent(MediaStore.ACTION_IMAGE_CAPTURE),
      ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Capture" } }
    )
    val photo = answer(camera::takePhoto)
    assertEquals("BUSY", answer(camera::takePhoto).code)
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    // The module names the output file through EXTRA_OUTPUT; the test writes its picture at that
    // name under cacheDir/camera, where the module is expected to read it.
    val uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    val shot = File(File(app.cacheDir, "camera"), uri.lastPathSegment!!)
    // 4000 by 3000 is expected back as 1920 by 1440: the longer side goes to 1920, a factor of
    // 0.48, and 3000 × 0.48 = 1440.
    ImageIO.write(BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "jpg", shot)
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)

    val jpeg = ImageIO.read(ByteArrayInputStream(Base64.decode(photo.value as String, Base64.NO_WRAP)))
    assertEquals(1920 to 1440, jpeg.width to jpeg.height)
    assertFalse(shot.exists())

    val cancelled = answer(camera::takePhoto)
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
    assertEquals("CANCELLED", cancelled.code)

    val dropped = answer(camera::takePhoto)
    // cancel rejects the pending call with CANCELLED and resolves its own with true; the RESULT_OK
    // that arrives later for the dropped request must then resolve nothing, and the next takePhoto
    // starts without a BUSY code.
    val done = answer(camera::cancel)
    assertEquals("CANCELLED", dropped.code)
    assertEquals(true, done.value)
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
    assertNull(answer(camera::takePhoto).code)
  }
}
