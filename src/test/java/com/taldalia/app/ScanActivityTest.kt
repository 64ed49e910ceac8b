/*
 * Tests ScanActivity with the camera reading its frame from the file named by the
 * stub.camera.frame system property, which cameraSees sets and the @After method clears. A QR code
 * in frame finishes the activity with RESULT_OK and its text under code; a CODE_128 barcode is
 * ignored; with no frame the camera fails, shows a toast and finishes; and a refused camera
 * permission also shows a toast and finishes.
 */
package com.taldalia.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
  private val app = RuntimeEnvironment.getApplication()

  @After fun noCamera() { System.clearProperty("stub.camera.frame") }

  /** Points the camera stand-in at a picture of [text] encoded as [format]. */
  private fun cameraSees(text: String, format: BarcodeFormat, width: Int) {
    // Encodes the text 240 pixels high at the given width, and each set cell of the matrix becomes
    // a black pixel, the rest white.
    val matrix = MultiFormatWriter().encode(text, format, width, 240)
    val picture = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
      picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
    }
    val file = File.createTempFile("frame", ".png", app.cacheDir)
    ImageIO.write(picture, "png", file)
    System.setProperty("stub.camera.frame", file.path)
  }

  private fun scan(ms: Long): Activity {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val activity = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
    // Idles the main looper on every round so results posted there run, and stops once the
    // activity is finishing or ms has passed; callers check isFinishing themselves.
    waitFor(ms) { shadowOf(Looper.getMainLooper()).idle(); activity.isFinishing }
    return activity
  }

  @Test
  fun aQrCodeInFrameIsReturnedAsTheCode() {
    cameraSees("taldalia://invite/8096", BarcodeFormat.QR_CODE, 240)
    val activity = scan(5000)
    assertTrue(activity.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertEquals("taldalia://invite/8096", shadowOf(activity).resultIntent.getStringExtra("code"))
  }

  @Test
  fun otherBarcodesAreIgnoredAndCameraFailuresToastAndFinish() {
    cameraSees("8096", BarcodeFormat.CODE_128, 480)
    assertFalse(scan(1500).isFinishing)

    System.clearProperty("stub.camera.frame")
    // With ms 0 the wait ends almost at once, so the camera failure has to finish the activity
    // during setup or the first idle.
    assertTrue(scan(0).isFinishing)
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("相机启动失败："))

    shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
    val refused = Robolectric.buildActivity(ScanActivity::class.java).setup().get()
    assertEquals(1001, shadowOf(refused).lastRequestedPermission.requestCode)
    // The denial is delivered by calling the result method directly with 1001, the request code
    // the activity used.
    refused.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals("需要相机权限才能扫码", ShadowToast.getTextOfLatestToast())
    assertTrue(refused.isFinishing)
  }
}
