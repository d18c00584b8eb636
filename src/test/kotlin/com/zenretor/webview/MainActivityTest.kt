/*
 * Tests MainActivity started from its launcher intent: the page load, the JavaScript bridge, the
 * WebView client's progress and offline handling, the picker flow and the permission flow. The
 * client callbacks are called by hand because Robolectric's WebView loads nothing, and reloads are
 * counted on its shadow. Picker and permission results are fed back through Robolectric's activity
 * shadow, so they reach the launchers that MainActivity registered. Each answer is read as the
 * callback script that the bridge evaluates.
 */
package com.zenretor.webview

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A minimal request; isForMainFrame is the only field that onReceivedError looks at.
     */
    private fun pageRequest(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(BuildConfig.APP_BASE_URL)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherShowsPageWithBridgeAndOfflineRetry() {
        val activity = launchMain()
        val webView: WebView = activity.webView()
        val shadow = shadowOf(webView)
        assertEquals(BuildConfig.APP_BASE_URL, shadow.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadow.getJavascriptInterface(MainActivity.JS_INTERFACE_NAME) is BluetoothPrinterBridge)

        val progressBar = activity.findViewById<View>(R.id.progressBar)
        shadow.webViewClient.onPageStarted(webView, BuildConfig.APP_BASE_URL, null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        shadow.webViewClient.onPageFinished(webView, BuildConfig.APP_BASE_URL)
        assertEquals(View.GONE, progressBar.visibility)

        // Only a failed main page counts as offline.
        val offlineView = activity.findViewById<View>(R.id.offlineView)
        shadow.webViewClient.onReceivedError(webView, pageRequest(mainFrame = false), null)
        assertEquals(View.GONE, offlineView.visibility)
        shadow.webViewClient.onReceivedError(webView, pageRequest(mainFrame = true), null)
        assertEquals(View.VISIBLE, offlineView.visibility)

        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, offlineView.visibility)
        // Retry hides the panel and triggers the first reload; the swipe below triggers the
        // second.
        assertEquals(1, shadow.reloadInvocations)

        // Pulling down hands the refresh to the listener that SwipeRefreshLayout keeps.
        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // SwipeRefreshLayout keeps its listener in the private field mListener, which is read by
        // reflection, so this test breaks if that field is renamed.
        val onRefresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (onRefresh.get(swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(2, shadow.reloadInvocations)
    }

    @Test
    fun requestDeviceConnectsThePickedPrinterOrRejectsWhenNoneIsPicked() {
        pairPrinter()
        val activity = launchMain()
        val bridge = activity.bridge()

        bridge.requestDevice("pick")
        // The bridge starts DeviceListActivity for a result, and receiveResult below returns that
        // result to deviceListLauncher.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DeviceListActivity::class.java.name, picker.intent.component?.className)
        val picked = Intent()
            .putExtra(DeviceListActivity.EXTRA_ADDRESS, PRINTER_ADDRESS)
            .putExtra(DeviceListActivity.EXTRA_NAME, "Kasir (tersimpan)")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        assertEquals(
            callback("pick", true, """{"id":"$PRINTER_ADDRESS","name":"Kasir (tersimpan)"}"""),
            activity.awaitAnswer("pick")
        )
        assertTrue(bridge.isConnected())

        bridge.requestDevice("cancel")
        // A cancel with no data rejects through rejectPending rather than connecting.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(callback("cancel", false, "Tidak ada printer yang dipilih."), activity.awaitAnswer("cancel"))
    }

    @Test
    fun missingPermissionsAreAskedForThenRunOrRejectTheWaitingCall() {
        // The printer is paired but the runtime permissions are not granted, so the first bridge
        // call has to ask for them.
        pairPrinter(granted = false)
        val activity = launchMain()
        val bridge = activity.bridge()
        val needed = MainActivity.requiredBluetoothPermissions()

        bridge.listPairedDevices("granted")
        var request = shadowOf(activity).lastRequestedPermission
        assertEquals(needed.toList(), request.requestedPermissions.toList())
        shadowOf(application).grantPermissions(*needed)
        // The result is delivered by hand with the requested code. The permissions are granted
        // first, so the waiting listPairedDevices call goes on to run.
        activity.onRequestPermissionsResult(request.requestCode, needed, IntArray(needed.size) { PackageManager.PERMISSION_GRANTED })
        assertEquals(
            callback("granted", true, """[{"id":"$PRINTER_ADDRESS","name":"Printer A"}]"""),
            activity.awaitAnswer("granted")
        )

        shadowOf(application).denyPermissions(*needed)
        bridge.connectKnown("denied", PRINTER_ADDRESS)
        request = shadowOf(activity).lastRequestedPermission
        // A denial rejects the waiting connectKnown with the izin_bluetooth_ditolak string and
        // leaves no link.
        activity.onRequestPermissionsResult(request.requestCode, needed, IntArray(needed.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(callback("denied", false, activity.getString(R.string.izin_bluetooth_ditolak)), activity.awaitAnswer("denied"))
        assertFalse(bridge.isConnected())
    }
}
