/*
 * Shows a picker of Bluetooth devices and returns the chosen device's address and name to the
 * calling activity as a result. On creation it registers a broadcast receiver, lists already
 * paired devices and starts discovery. Discovery results are merged into one ordered
 * address-to-label map, which backs the list. A scan ends when the system reports discovery
 * finished, on a 12-second timeout, when a device is tapped, or when the activity is destroyed.
 */
package com.zenretor.webview

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class DeviceListActivity : AppCompatActivity() {

    companion object {
        /**
         * Result extra keys that the caller reads from the returned Intent.
         */
        const val EXTRA_ADDRESS = "extra_address"
        const val EXTRA_NAME = "extra_name"
    }

    private lateinit var listView: ListView
    private lateinit var statusText: TextView
    private lateinit var scanProgress: ProgressBar
    private var adapter: SimpleAdapter? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept as one instance so that removeCallbacks can cancel the exact timeout that startScan
     * posted.
     */
    private val stopScanRunnable = Runnable { stopScan() }

    /**
     * Insertion order matters: list row positions are mapped back to addresses by iterating the
     * keys in this same order, and paired devices come first.
     */
    private val devices = linkedMapOf<String, String>() // address -> name

    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        (getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }

    private val discoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice = intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE) ?: return
                    val addr = device.address ?: return
                    val name = try { device.name } catch (_: SecurityException) { null }
                    // Repeated ACTION_FOUND events for one address are ignored, so a paired device
                    // that is also discovered keeps its paired label rather than being relabelled.
                    if (!devices.containsKey(addr)) {
                        devices[addr] = name ?: "(Tanpa nama) $addr"
                        refreshList()
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // Discovery ended on its own, so the pending timeout is cancelled to avoid a
                    // redundant stopScan later.
                    handler.removeCallbacks(stopScanRunnable)
                    scanProgress.visibility = View.GONE
                    statusText.text = if (devices.isEmpty()) getString(R.string.tidak_ada_perangkat) else "Pilih printer dari daftar di bawah:"
                }
            }
        }
    }

    private var receiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_list)
        title = getString(R.string.pilih_printer)

        listView = findViewById(R.id.deviceListView)
        statusText = findViewById(R.id.statusText)
        scanProgress = findViewById(R.id.scanProgress)

        adapter = SimpleAdapter(
            this,
            emptyList(),
            android.R.layout.simple_list_item_2,
            arrayOf("name", "address"),
            intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        listView.adapter = adapter

        // The position indexes the map's keys, which matches the row order that refreshList built
        // from the same map's entries.
        listView.setOnItemClickListener { _, _, position, _ ->
            val address = devices.keys.toList().getOrNull(position) ?: return@setOnItemClickListener
            val name = devices[address]
            stopScan()
            val data = Intent().apply {
                putExtra(EXTRA_ADDRESS, address)
                putExtra(EXTRA_NAME, name)
            }
            setResult(Activity.RESULT_OK, data)
            finish()
        }

        findViewById<Button>(R.id.btnScanAgain).setOnClickListener {
            // Clearing also drops the paired entries, and they are not reloaded, so after a rescan
            // only discovered devices are listed.
            devices.clear()
            refreshList()
            startScan()
        }

        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // Registered before loadPairedDevices and startScan so that no found or finished broadcast
        // from this scan is missed.
        registerReceiver(discoveryReceiver, filter)
        receiverRegistered = true

        loadPairedDevices()
        startScan()
    }

    private fun loadPairedDevices() {
        try {
            // Reading bonded devices can throw SecurityException without Bluetooth permission; the
            // catch then leaves the list as it was.
            val paired = bluetoothAdapter?.bondedDevices ?: emptySet()
            for (d in paired) {
                val addr = d.address
                val name = d.name ?: d.address
                devices[addr] = "$name (tersimpan)"
            }
            refreshList()
        } catch (_: SecurityException) { }
    }

    private fun startScan() {
        val ad = bluetoothAdapter
        // With no adapter or Bluetooth off, no scan starts and no timeout is posted.
        if (ad == null || !ad.isEnabled) {
            Toast.makeText(this, "Bluetooth di HP ini belum menyala.", Toast.LENGTH_LONG).show()
            statusText.text = getString(R.string.tidak_ada_perangkat)
            scanProgress.visibility = View.GONE
            return
        }
        try {
            statusText.text = getString(R.string.mencari_perangkat)
            scanProgress.visibility = View.VISIBLE
            // An ongoing discovery is cancelled first so that the new one starts fresh.
            if (ad.isDiscovering) ad.cancelDiscovery()
            ad.startDiscovery()
            // Scan timeout in milliseconds; stopScan runs after 12 s unless removed earlier.
            handler.postDelayed(stopScanRunnable, 12000)
        } catch (_: SecurityException) {
            Toast.makeText(this, getString(R.string.izin_bluetooth_ditolak), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called from the timeout, on item tap and in onDestroy; each step is safe to repeat when no
     * scan is running.
     */
    private fun stopScan() {
        handler.removeCallbacks(stopScanRunnable)
        scanProgress.visibility = View.GONE
        try {
            val ad = bluetoothAdapter
            if (ad != null && ad.isDiscovering) ad.cancelDiscovery()
        } catch (_: SecurityException) { }
        if (devices.isEmpty()) {
            statusText.text = getString(R.string.tidak_ada_perangkat)
        } else {
            statusText.text = "Pilih printer dari daftar di bawah:"
        }
    }

    private fun refreshList() {
        val data = devices.entries.map { mapOf("name" to it.value, "address" to it.key) }
        // A new adapter is built from a snapshot of the map on every change instead of mutating
        // the list passed to the first one.
        adapter = SimpleAdapter(
            this,
            data,
            android.R.layout.simple_list_item_2,
            arrayOf("name", "address"),
            intArrayOf(android.R.id.text1, android.R.id.text2)
        )
        listView.adapter = adapter
    }

    override fun onDestroy() {
        stopScan()
        // The flag keeps unregisterReceiver from running twice, and IllegalArgumentException from
        // an unregistered receiver is swallowed.
        if (receiverRegistered) {
            try { unregisterReceiver(discoveryReceiver) } catch (_: IllegalArgumentException) { }
            receiverRegistered = false
        }
        super.onDestroy()
    }
}
