/*
 * An activity that shows the back camera preview and runs ML Kit barcode detection on analysis
 * frames. It returns the first non-empty QR code value as the "code" extra with RESULT_OK and then
 * finishes. Camera permission is requested when missing, and a refusal or a camera start failure
 * shows a toast and finishes. The done flag lets only one result through, even while frames are
 * still being analyzed.
 */
package com.taldalia.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ScanActivity : AppCompatActivity() {

  private lateinit var previewView: PreviewView
  private lateinit var cameraExecutor: ExecutorService
  /**
   * Set once a QR value is accepted; frames that arrive after that are closed unprocessed.
   */
  private var done = false
  /** The detector client, closed with the activity. */
  private var scanner: BarcodeScanner? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    previewView = PreviewView(this).apply {
      scaleType = PreviewView.ScaleType.FILL_CENTER
      implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    }
    setContentView(FrameLayout(this).apply {
      addView(previewView)
    })
    cameraExecutor = Executors.newSingleThreadExecutor()

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
      == PackageManager.PERMISSION_GRANTED) {
      startCamera()
    } else {
      // Request code 1001 is matched in onRequestPermissionsResult.
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1001)
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int, permissions: Array<out String>, grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == 1001) {
      // Empty grantResults, such as a cancelled dialog, count as a denial.
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startCamera()
      } else {
        Toast.makeText(this, "需要相机权限才能扫码", Toast.LENGTH_SHORT).show()
        finish()
      }
    }
  }

  private fun startCamera() {
    val future = ProcessCameraProvider.getInstance(this)
    // The listener runs on the main executor, so binding and the failure toast happen on the main
    // thread.
    future.addListener({
      try {
        val provider = future.get()
        val preview = Preview.Builder().build().also {
          it.setSurfaceProvider(previewView.surfaceProvider)
        }
        val scanner = BarcodeScanning.getClient()  // 扫所有格式，严格 QR_CODE 在过滤时做
        this.scanner = scanner
        // KEEP_ONLY_LATEST drops frames while analysis is busy, so the scanner always gets the
        // newest one.
        val analysis = ImageAnalysis.Builder()
          .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
          .build()
        analysis.setAnalyzer(cameraExecutor) { proxy -> analyze(proxy, scanner) }
        // Unbinding first avoids binding the same use cases twice if startCamera runs again.
        provider.unbindAll()
        provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
      } catch (e: Exception) {
        Toast.makeText(this, "相机启动失败：${e.message}", Toast.LENGTH_SHORT).show()
        finish()
      }
    }, ContextCompat.getMainExecutor(this))
  }

  private fun analyze(proxy: ImageProxy, scanner: BarcodeScanner) {
    // Every ImageProxy must be closed, or the analyzer receives no further frames.
    if (done) { proxy.close(); return }
    val media = proxy.image ?: run { proxy.close(); return }
    // The rotation is passed so the detector sees the frame upright.
    val input = InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)
    // The proxy is closed only after success or failure completes, so the media image stays valid
    // while it is being processed.
    scanner.process(input)
      .addOnSuccessListener { codes: List<Barcode> ->
        // 严格只接受 QR_CODE 格式
        val first = codes.firstOrNull { it.format == Barcode.FORMAT_QR_CODE }
        // Barcodes of any other format are ignored even when they are detected.
        val code = first?.rawValue
        // done is checked again because several frames can be in flight, and only the first one to
        // succeed may set the result.
        if (!code.isNullOrEmpty() && !done) {
          done = true
          runOnUiThread {
            val intent = Intent().putExtra("code", code)
            setResult(RESULT_OK, intent)
            finish()
          }
        }
      }
      .addOnFailureListener { /* 识别失败：忽略，继续扫下一帧 */ }
      .addOnCompleteListener { proxy.close() }
  }

  override fun onDestroy() {
    super.onDestroy()
    // This stops the analyzer thread and frees the detector once the activity is gone.
    cameraExecutor.shutdown()
    scanner?.close()
  }
}
