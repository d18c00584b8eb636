/*
 * Shows the POS web page in a WebView and gives its JavaScript a BluetoothPrinterBridge under the
 * name window.AndroidBtPrinter. onCreate builds the bridge and registers it before the first load,
 * so the page can reach it once it runs. Picker and permission outcomes come back through two
 * launchers declared as fields, and both hand their result to the bridge. The WebView client only
 * drives the progress bar, the swipe spinner and the offline panel.
 */
package com.zenretor.webview

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.zenretor.webview.databinding.ActivityMainBinding

/** Halaman POS di WebView, dengan [BluetoothPrinterBridge] sebagai JavascriptInterface-nya. */
class MainActivity : AppCompatActivity() {

    companion object {
        /** Nama bridge di halaman web: window.AndroidBtPrinter. */
        const val JS_INTERFACE_NAME = "AndroidBtPrinter"

        /**
         * Izin runtime untuk scan dan connect. Sebelum Android 12 (S) discovery butuh izin lokasi;
         * BLUETOOTH dan BLUETOOTH_ADMIN diberikan saat instalasi.
         */
        fun requiredBluetoothPermissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
    }

    /**
     * Assigned in onCreate; both launcher callbacks read it, so they rely on onCreate having
     * already run.
     */
    private lateinit var bridge: BluetoothPrinterBridge

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. A result with no pending request is dropped. RESULT_OK with an address
     * connects, while a cancel or an OK without an address rejects the waiting call.
     */
    val deviceListLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val requestId = bridge.pendingRequestId ?: return@registerForActivityResult
        val address = result.data?.getStringExtra(DeviceListActivity.EXTRA_ADDRESS)
        if (result.resultCode == Activity.RESULT_OK && address != null) {
            bridge.connectToAddress(requestId, address, result.data?.getStringExtra(DeviceListActivity.EXTRA_NAME))
        } else {
            bridge.rejectPending(requestId, "Tidak ada printer yang dipilih.")
        }
    }

    /**
     * An empty result map counts as denied, since all on an empty map would otherwise be true.
     */
    val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        bridge.onPermissionResult(result.isNotEmpty() && result.values.all { it })
    }

    /**
     * Returns true for an empty array, because all holds when there are no elements.
     */
    fun hasAllPermissionsGranted(permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val webView = binding.webView
        bridge = BluetoothPrinterBridge(this, webView)
        webView.settings.javaScriptEnabled = true
        // Added before loadUrl, since an interface added to a WebView takes effect on the next
        // page load.
        webView.addJavascriptInterface(bridge, JS_INTERFACE_NAME)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                binding.progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                binding.progressBar.visibility = View.GONE
                binding.swipeRefresh.isRefreshing = false
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Only the page itself failing means offline; a failed image or script does not.
                if (request?.isForMainFrame == true) {
                    // Only the retry button hides this panel again; a later finished load or a
                    // swipe refresh leaves it shown.
                    binding.offlineView.visibility = View.VISIBLE
                }
            }
        }

        binding.swipeRefresh.setOnRefreshListener { webView.reload() }
        binding.btnRetry.setOnClickListener {
            binding.offlineView.visibility = View.GONE
            webView.reload()
        }

        webView.loadUrl(BuildConfig.APP_BASE_URL)
    }
}
