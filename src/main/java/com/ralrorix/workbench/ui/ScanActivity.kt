/*
 * Runs a camera barcode-scanning screen. onCreate checks the camera permission, and continuous
 * decoding then starts either at once or after the grant arrives in onRequestPermissionsResult.
 * The first decoded barcode's text goes back to the caller under EXTRA_RESULT with RESULT_OK, and
 * the activity finishes. The scanner view is resumed and paused along with the activity lifecycle,
 * and a button switches the torch on and off.
 */
package com.ralrorix.workbench.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.ralrorix.workbench.R

/**
 * 自建扫码页面 - 基于 ZXing DecoratedBarcodeView
 */
class ScanActivity : Activity() {

  private lateinit var barcodeView: DecoratedBarcodeView
  /**
   * Tracks the torch state locally because the button only flips this flag. It starts off every
   * time the activity is created.
   */
  private var isFlashOn = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_scan)

    barcodeView = findViewById(R.id.barcode_scanner)!!

    // 请求相机权限
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      // The answer comes back in onRequestPermissionsResult under CAMERA_PERMISSION_REQUEST, which
      // then starts scanning or closes the screen.
      ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
    } else {
      startScanning()
    }

    // 关闭按钮
    findViewById<View>(R.id.btn_close)!!.setOnClickListener { finish() }

    // 闪光灯按钮
    findViewById<View>(R.id.btn_flash)!!.setOnClickListener {
      isFlashOn = !isFlashOn
      if (isFlashOn) barcodeView.setTorchOn() else barcodeView.setTorchOff()
    }
  }

  private fun startScanning() {
    barcodeView.decodeContinuous(object : BarcodeCallback {
      // Finishing on the first result means later decodes from the continuous scan are not
      // returned.
      override fun barcodeResult(result: BarcodeResult) {
        val intent = Intent()
        intent.putExtra(EXTRA_RESULT, result.text)
        setResult(RESULT_OK, intent)
        finish()
      }
    })
  }

  override fun onResume() {
    super.onResume()
    barcodeView.resume()
  }

  override fun onPause() {
    super.onPause()
    barcodeView.pause()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == CAMERA_PERMISSION_REQUEST) {
      // An empty grant array, as from an interrupted request, is treated the same as a denial.
      if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        startScanning()
      } else {
        Toast.makeText(this, "需要相机权限才能扫码", Toast.LENGTH_SHORT).show()
        finish()
      }
    }
  }

  companion object {
    const val EXTRA_RESULT = "scan_result"
    private const val CAMERA_PERMISSION_REQUEST = 1001
  }
}
