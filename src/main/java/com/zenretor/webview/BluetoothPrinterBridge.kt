/*
 * Lets a web page in the WebView find, connect to and print through one classic Bluetooth serial
 * printer. Page calls arrive on the annotated methods with a requestId, and every answer goes back
 * through runCallback, which evaluates the page's callback on the UI thread. Calls that need
 * runtime permission go through runWithPermission: if permission is missing, the work is parked in
 * pendingAction and MainActivity's permission launcher is started, and the activity must then call
 * onPermissionResult. connectToAddress sets the shared socket and outputStream, sendBytes and
 * isConnected read them, and closeConnection clears them.
 */
package com.zenretor.webview

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.content.ContextCompat

import java.io.IOException
import java.io.OutputStream
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge antara halaman web dan printer Bluetooth (SPP).
 *
 * Hanya mendukung printer Bluetooth classic/SPP.
 * Printer BLE-only (GATT) tidak didukung.
 *
 * Protokol RPC sederhana:
 *   JS  -> panggil  : <method>(requestId, args...) lewat JavascriptInterface
 *   Native -> resolve/reject : window.__androidBtCallback(requestId, ok, payloadJsonString)
 */
class BluetoothPrinterBridge(
    private val activity: MainActivity,
    private val webView: WebView
) {

    private val TAG = "BtPrinterBridge"

    /** UUID SPP standar. */
    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * The Main dispatcher keeps coroutine bodies and field updates on the main thread, and
     * blocking socket work is moved out with withContext(Dispatchers.IO). SupervisorJob keeps one
     * failed launch from cancelling the scope, so later calls still run.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * This is null when the service is not a BluetoothManager or the device has no adapter.
     * listPairedDevices answers that case with an empty array, and connectToAddress rejects it.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        (activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    // Socket koneksi aktif ke printer (null bila belum terhubung).
    @Volatile
    private var socket: BluetoothSocket? = null

    /**
     * This is non-null only after a successful connect. sendBytes uses its null check as the
     * connection test.
     */
    @Volatile
    private var outputStream: OutputStream? = null

    /**
     * Both are set before the connect attempt and reported in its resolve payload. closeConnection
     * clears them again if that attempt fails.
     */
    private var connectedAddress: String? = null
    private var connectedName: String? = null

    // Aksi yang sedang menunggu izin runtime diberikan (setelah izin dikembalikan).
    private var pendingAction: (() -> Unit)? = null

    // requestId yang menunggu hasil izin atau pilihan perangkat.
    var pendingRequestId: String? = null

    /**
     * JavascriptInterface calls arrive off the main thread, so the picker is launched inside
     * runOnUiThread. This method never answers requestId itself; it only records it in
     * pendingRequestId.
     */
    @JavascriptInterface
    fun requestDevice(requestId: String) {
        // The block runs at once on the calling thread when permission is already held. Otherwise
        // it runs later from onPermissionResult.
        runWithPermission(requestId) {
            activity.runOnUiThread {
                pendingRequestId = requestId
                val intent = Intent(activity, DeviceListActivity::class.java)
                activity.deviceListLauncher.launch(intent)
            }
        }
    }

    @JavascriptInterface
    fun connectKnown(requestId: String, address: String) {
        runWithPermission(requestId) {
            // A null hint makes the reported name come from the device itself.
            connectToAddress(requestId, address, null)
        }
    }

    @JavascriptInterface
    fun listPairedDevices(requestId: String) {
        runWithPermission(requestId) {
            try {
                val adapter = bluetoothAdapter ?: run {
                    resolvePending(requestId, JSONArray().toString())
                    return@runWithPermission
                }
                // Each bonded device becomes {"id": address, "name": ...}, so two paired printers
                // give a two-element array, and none gives "[]".
                val devices = adapter.bondedDevices ?: emptySet()
                val arr = JSONArray()
                devices.forEach { device ->
                    arr.put(
                        JSONObject().apply {
                            put("id", device.address)
                            put("name", safeDeviceName(device))
                        }
                    )
                }
                resolvePending(requestId, arr.toString())
            } catch (e: SecurityException) {
                rejectPending(requestId, "Izin Bluetooth belum diberikan.")
            }
        }
    }

    /**
     * No permission check is made here; this relies on a stream opened earlier. bytesJson is a
     * JSON array of integers.
     */
    @JavascriptInterface
    fun sendBytes(requestId: String, bytesJson: String) {
        // Taking a local copy means a concurrent closeConnection that nulls the field does not
        // change the stream this call writes to.
        val stream = outputStream
        if (stream == null) {
            rejectPending(requestId, "Belum terhubung ke printer.")
            return
        }
        scope.launch {
            try {
                val arr = JSONArray(bytesJson)
                val buffer = ByteArray(arr.length())
                for (i in 0 until arr.length()) {
                    // toByte keeps the low 8 bits: 27 stays 27, 255 becomes -1 (sent as 0xFF), and
                    // 300 becomes 44.
                    buffer[i] = arr.getInt(i).toByte()
                }
                withContext(Dispatchers.IO) {
                    stream.write(buffer)
                    stream.flush()
                }
                resolvePending(requestId, null)
            } catch (e: IOException) {
                Log.e(TAG, "Gagal kirim data ke printer", e)
                closeConnection()
                rejectPending(requestId, "Gagal mengirim data ke printer: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "Gagal kirim data ke printer", e)
                rejectPending(requestId, "Gagal mengirim data ke printer: ${e.message}")
            }
        }
    }

    @JavascriptInterface
    fun disconnect() {
        // The page gets no callback for this; the socket is closed on an IO thread.
        scope.launch(Dispatchers.IO) { closeConnection() }
    }

    @JavascriptInterface
    fun isConnected(): Boolean {
        val s = socket ?: return false
        // The answer is returned directly instead of through the callback protocol, and it needs
        // both the socket's own flag and a live stream.
        return s.isConnected && outputStream != null
    }

    // -------------------------------------------------------------------------
    // Koneksi
    // -------------------------------------------------------------------------

    fun connectToAddress(requestId: String, address: String, hintName: String?) {
        // These checks reject before any coroutine starts. The permission is checked here too
        // because this method is public and can be reached without runWithPermission.
        val adapter = bluetoothAdapter
        if (adapter == null) {
            rejectPending(requestId, "Perangkat ini tidak mendukung Bluetooth.")
            return
        }
        if (!hasBluetoothConnectPermission()) {
            rejectPending(requestId, "Izin Bluetooth belum diberikan.")
            return
        }
        scope.launch {
            try {
                // Any previous connection is closed first, so at most one socket is held and
                // switching printers drops the old one.
                closeConnection()
                // A malformed address makes getRemoteDevice throw IllegalArgumentException, which
                // lands in the generic catch below.
                val device = adapter.getRemoteDevice(address)
                connectedAddress = address
                connectedName = hintName ?: safeDeviceName(device)
                val connectedSocket = withContext(Dispatchers.IO) {
                    // Discovery is cancelled because an ongoing device scan slows down RFCOMM
                    // connects.
                    try { adapter.cancelDiscovery() } catch (_: SecurityException) {}
                    connectRfcomm(device)
                }
                // The fields are assigned back on Main only after the blocking connect has
                // returned a connected socket.
                socket = connectedSocket
                outputStream = connectedSocket.outputStream
                resolvePending(
                    requestId,
                    JSONObject().apply {
                        put("id", connectedAddress)
                        put("name", connectedName ?: "Printer")
                    }.toString()
                )
            } catch (e: SecurityException) {
                rejectPending(requestId, "Izin Bluetooth belum diberikan.")
            } catch (e: IOException) {
                Log.e(TAG, "Gagal menyambung ke printer", e)
                closeConnection()
                // Reflection fallback dilakukan di dalam connectRfcomm; kalau masih gagal,
                // kemungkinan besar printer mati atau belum dipasangkan (paired) di
                // halaman Bluetooth HP.
                rejectPending(
                    requestId,
                    "Gagal menyambung ke printer. Pastikan printer menyala dan sudah " +
                        "dipasangkan (paired) lewat menu Bluetooth di HP terlebih dahulu."
                )
            } catch (e: Exception) {
                Log.e(TAG, "Gagal menyambung ke printer", e)
                closeConnection()
                rejectPending(requestId, "Gagal menyambung ke printer: ${e.message}")
            }
        }
    }

    /**
     * Ambil RFCOMM socket. Pakai UUID SPP standar dulu, kalau gagal fallback lewat
     * reflection `createRfcommSocket(channel=1)`.
     */
    @Suppress("BlockingMethodInNonBlocking")
    internal fun connectRfcomm(device: BluetoothDevice): BluetoothSocket {
        // The first attempt looks up the service by UUID. On IOException the socket is closed and
        // the channel fallback below is tried.
        var rfcomm: BluetoothSocket = device.createRfcommSocketToServiceRecord(sppUuid)
        try {
            rfcomm.connect()
            return rfcomm
        } catch (e: IOException) {
            try { rfcomm.close() } catch (_: IOException) {}
        }
        // Fallback reflection.
        val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
        // Reached only when the SPP UUID connect threw IOException. Channel 1 is passed as-is.
        // Errors from this connect close the socket and propagate to the caller, and reflection
        // failures land in its generic catch.
        rfcomm = method.invoke(device, 1) as BluetoothSocket
        try {
            rfcomm.connect()
        } catch (e: IOException) {
            try { rfcomm.close() } catch (_: IOException) {}
            throw e
        }
        return rfcomm
    }

    /** Dipanggil dari aktivitas setelah hasil permintaan izin diketahui. */
    fun onPermissionResult(granted: Boolean) {
        // The action is taken and cleared before it runs, so a repeated result cannot run it
        // twice. A grant with no stored action does nothing.
        val action = pendingAction
        pendingAction = null
        if (granted && action != null) {
            action.invoke()
            return
        }
        if (!granted && pendingRequestId != null) {
            rejectPending(pendingRequestId!!, activity.getString(R.string.izin_bluetooth_ditolak))
        }
    }

    private fun runWithPermission(requestId: String, action: () -> Unit) {
        val needed = MainActivity.requiredBluetoothPermissions()
        // Only one parked action and requestId are held, so a second call made before the result
        // arrives replaces the first.
        if (activity.hasAllPermissionsGranted(needed)) {
            action()
        } else {
            activity.runOnUiThread {
                pendingRequestId = requestId
                pendingAction = action
                activity.permissionLauncher.launch(needed)
            }
        }
    }

    /**
     * Below API 31 there is no runtime BLUETOOTH_CONNECT permission, so the check passes.
     */
    private fun hasBluetoothConnectPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Each close step has its own try, so a failure in one still runs the rest, and the fields are
     * always reset. With nothing open, the only effect is resetting the fields.
     */
    private fun closeConnection() {
        try { outputStream?.flush() } catch (_: IOException) {}
        try { outputStream?.close() } catch (_: IOException) {}
        try { socket?.close() } catch (_: IOException) {} catch (_: SecurityException) {}
        outputStream = null
        socket = null
        connectedAddress = null
        connectedName = null
    }

    // -------------------------------------------------------------------------
    // Jawaban ke website (callback ke Promise JS)
    // -------------------------------------------------------------------------

    internal fun resolvePending(requestId: String, payloadJson: String?) {
        // The resolve payload is a JSON text or null, and it reaches the page as a quoted string,
        // so the page must parse it.
        runCallback(requestId, true, payloadJson)
    }

    /**
     * The message is passed as the payload, so the page receives the plain error text as a string.
     */
    fun rejectPending(requestId: String, message: String) {
        runCallback(requestId, false, message)
    }

    private fun runCallback(requestId: String, ok: Boolean, payload: String?) {
        activity.runOnUiThread {
            // JSONObject.quote akan memastikan tanda kutip & backslash di dalam JSON stringify aman.
            val payloadLiteral = if (payload == null) "null" else JSONObject.quote(payload)

            // For requestId r1, ok true and payload [], this builds
            // window.__androidBtCallback('r1', true, "[]");
            val js = "window.__androidBtCallback('" + escapeJs(requestId) + "', " +
                    ok + ", " +
                    payloadLiteral + ");"

            // evaluateJavascript must run on the UI thread, which is why the whole block is posted
            // there.
            webView.evaluateJavascript(js, null)
        }
    }

    private fun escapeJs(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'")

    private fun safeDeviceName(device: BluetoothDevice): String =
        try { device.name ?: device.address } catch (_: SecurityException) { device.address }
}
