package com.zenretor.webview

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.webkit.WebView

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val PRINTER_ADDRESS = "00:11:22:33:44:55"

val application: Application get() = RuntimeEnvironment.getApplication()

val adapter: BluetoothAdapter
    get() = (application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

/** Bluetooth on, with one printer paired; the permissions granted unless [granted] is false. */
fun pairPrinter(name: String = "Printer A", granted: Boolean = true): BluetoothDevice {
    if (granted) shadowOf(application).grantPermissions(*MainActivity.requiredBluetoothPermissions())
    shadowOf(adapter).setEnabled(true)
    val printer = adapter.getRemoteDevice(PRINTER_ADDRESS)
    shadowOf(printer).setName(name)
    shadowOf(adapter).setBondedDevices(setOf(printer))
    return printer
}

/** MainActivity started as the launcher starts it. */
fun launchMain(): MainActivity {
    val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)
    return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
}

fun MainActivity.webView(): WebView = findViewById(R.id.webView)

/** The bridge as the page reaches it: the WebView's JavaScript interface. */
fun MainActivity.bridge(): BluetoothPrinterBridge =
    shadowOf(webView()).getJavascriptInterface(MainActivity.JS_INTERFACE_NAME) as BluetoothPrinterBridge

fun callback(requestId: String, ok: Boolean, payload: String?): String =
    "window.__androidBtCallback('$requestId', $ok, ${payload?.let { JSONObject.quote(it) } ?: "null"});"

/** Runs the main looper until the page has been answered for [requestId]; the bridge's I/O runs on other threads. */
fun MainActivity.awaitAnswer(requestId: String): String {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        val js = shadowOf(webView()).lastEvaluatedJavascript
        if (js != null && js.startsWith("window.__androidBtCallback('$requestId'")) return js
        Thread.sleep(10)
    }
    throw AssertionError("no answer to $requestId")
}
