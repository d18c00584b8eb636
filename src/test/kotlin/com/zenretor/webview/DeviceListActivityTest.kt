/*
 * Tests the printer picker through its views and through the Bluetooth broadcasts it listens for,
 * all on Robolectric's paused main looper. rows reads each list entry as a map and takes its name,
 * and status reads the status text. found broadcasts ACTION_FOUND for a fake device, then idles
 * the looper so the receiver runs. The tests cover listing and choosing a device, scanning again
 * and its twelve-second stop, and Bluetooth being off.
 */
package com.zenretor.webview

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceListActivityTest {

    private fun openPicker(): DeviceListActivity =
        Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()

    private fun DeviceListActivity.rows(): List<String> {
        val list = findViewById<ListView>(R.id.deviceListView)
        // Each adapter item is a map, and the row label is its name entry.
        return (0 until list.adapter.count).map { (list.adapter.getItem(it) as Map<*, *>)["name"] as String }
    }

    private fun DeviceListActivity.status(): String = findViewById<TextView>(R.id.statusText).text.toString()

    private fun found(address: String, name: String) {
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName(name)
        application.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsPairedAndFoundPrintersAndReturnsTheTappedOne() {
        pairPrinter()
        val picker = openPicker()
        // Paired printers are listed first with the suffix (tersimpan), and discovery has already
        // started.
        assertEquals(listOf("Printer A (tersimpan)"), picker.rows())
        assertEquals(picker.getString(R.string.mencari_perangkat), picker.status())
        assertTrue(adapter.isDiscovering)

        found("AA:BB:CC:DD:EE:FF", "Printer B")
        // Finding the paired printer again adds no second row, so a device appears only once per
        // address.
        found(PRINTER_ADDRESS, "Printer A")
        assertEquals(listOf("Printer A (tersimpan)", "Printer B"), picker.rows())

        application.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, picker.findViewById<View>(R.id.scanProgress).visibility)
        assertEquals("Pilih printer dari daftar di bawah:", picker.status())

        // Position 1 is Printer B, so the result carries its address and its plain name.
        picker.findViewById<ListView>(R.id.deviceListView).performItemClick(null, 1, 1)
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        val result = shadowOf(picker).resultIntent
        assertEquals("AA:BB:CC:DD:EE:FF", result.getStringExtra(DeviceListActivity.EXTRA_ADDRESS))
        assertEquals("Printer B", result.getStringExtra(DeviceListActivity.EXTRA_NAME))
    }

    @Test
    fun scanAgainClearsTheListAndTheScanStopsAfterTwelveSeconds() {
        pairPrinter()
        val picker = openPicker()
        // Scanning again empties the list, including the paired printer.
        picker.findViewById<View>(R.id.btnScanAgain).performClick()
        assertEquals(emptyList<String>(), picker.rows())
        assertTrue(adapter.isDiscovering)

        // Advancing the looper clock by 12 s runs the delayed stop, which cancels discovery and
        // shows the no-device text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertFalse(adapter.isDiscovering)
        assertEquals(picker.getString(R.string.tidak_ada_perangkat), picker.status())
    }

    @Test
    fun bluetoothOffIsToldAndNothingIsScanned() {
        pairPrinter()
        shadowOf(adapter).setEnabled(false)
        val picker = openPicker()
        assertEquals("Bluetooth di HP ini belum menyala.", ShadowToast.getTextOfLatestToast())
        assertEquals(picker.getString(R.string.tidak_ada_perangkat), picker.status())
        assertFalse(adapter.isDiscovering)
    }
}
