/*
 * Exercises BluetoothPrinterBridge under Robolectric the way the page reaches it. Each test
 * fetches the bridge from the WebView, calls a method with a request id and waits until the
 * matching window.__androidBtCallback script has been evaluated. The paired printer comes from
 * pairPrinter, and bytes written to it are read back from the shared socket's output sink.
 * PrinterOffSocket swaps in a BluetoothSocket shadow whose connect always throws, so the failure
 * path can be checked. Tests that wait on isConnected poll, because the bridge does its I/O on
 * other threads.
 */
package com.zenretor.webview

import android.bluetooth.BluetoothSocket
import android.os.SystemClock

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothSocket

import java.io.IOException
import java.util.UUID

/** A printer that is off or out of range: every connect fails. Each socket notes whether it was closed. */
@Implements(BluetoothSocket::class)
class PrinterOffSocket : ShadowBluetoothSocket() {
    /**
     * Set by close so a test can check that each socket whose connect failed was closed
     * afterwards.
     */
    var closed = false

    @Implementation
    override fun connect() {
        // Recorded before the throw, so tried counts every attempt even though none of them
        // succeeds.
        tried += this
        throw IOException("printer off")
    }

    @Implementation
    override fun close() {
        closed = true
        super.close()
    }

    companion object {
        /**
         * Shared by all instances and kept across tests, which is why the test clears it before
         * use.
         */
        val tried = mutableListOf<PrinterOffSocket>()
    }
}

@RunWith(RobolectricTestRunner::class)
class BluetoothPrinterBridgeTest {

    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Pairs and launches, then connects to the known printer and checks the success answer before
     * handing both back. The name Printer A in that answer is pairPrinter's default.
     */
    private fun connected(): Pair<MainActivity, BluetoothPrinterBridge> {
        pairPrinter()
        val activity = launchMain()
        val bridge = activity.bridge()
        bridge.connectKnown("connect", PRINTER_ADDRESS)
        assertEquals(
            callback("connect", true, """{"id":"$PRINTER_ADDRESS","name":"Printer A"}"""),
            activity.awaitAnswer("connect")
        )
        return activity to bridge
    }

    /** What reaches the printer: Robolectric hands out one shared socket for the SPP UUID. */
    private fun printerSink() =
        shadowOf(adapter.getRemoteDevice(PRINTER_ADDRESS).createRfcommSocketToServiceRecord(sppUuid)).outputStreamSink

    @Test
    fun connectKnownResolvesThePrinter() {
        val (_, bridge) = connected()
        assertTrue(bridge.isConnected())
    }

    @Test
    @Config(shadows = [PrinterOffSocket::class])
    fun connectToAPrinterThatIsOffRejectsAndClosesBothSockets() {
        pairPrinter()
        val activity = launchMain()
        PrinterOffSocket.tried.clear()
        activity.bridge().connectKnown("off", PRINTER_ADDRESS)
        assertTrue(activity.awaitAnswer("off").startsWith("window.__androidBtCallback('off', false, \"Gagal menyambung ke printer. "))
        // A single connectKnown call is expected to make two connect attempts, and every socket
        // that failed must end up closed.
        assertEquals(2, PrinterOffSocket.tried.size)
        assertTrue(PrinterOffSocket.tried.all { it.closed })
    }

    @Test
    fun listPairedDevicesResolvesTheirIdsAndNames() {
        val printer = pairPrinter("Kasir")
        val activity = launchMain()
        activity.bridge().listPairedDevices("paired")
        assertEquals(
            callback("paired", true, """[{"id":"${printer.address}","name":"Kasir"}]"""),
            activity.awaitAnswer("paired")
        )
    }

    @Test
    fun sendBytesWritesExactlyThoseBytesToThePrinter() {
        val (activity, bridge) = connected()
        // Values above 127 wrap into signed bytes: 200 arrives as 200 - 256 = -56, and 255 arrives
        // as -1.
        bridge.sendBytes("print", "[27, 64, 200, 255, 0]")
        assertEquals(callback("print", true, null), activity.awaitAnswer("print"))
        val received = printerSink()
        assertArrayEquals(byteArrayOf(27, 64, -56, -1, 0), received.readNBytes(received.available()))
    }

    @Test
    fun disconnectClosesTheLink() {
        val (_, bridge) = connected()
        bridge.disconnect()
        // disconnect closes the socket on an I/O thread.
        val deadline = SystemClock.uptimeMillis() + 5000
        while (bridge.isConnected() && SystemClock.uptimeMillis() < deadline) Thread.sleep(10)
        assertFalse(bridge.isConnected())
    }

    @Test
    fun failedCallsRejectAndKeepOrDropTheLinkAsTheyShould() {
        pairPrinter()
        val activity = launchMain()
        val bridge = activity.bridge()
        assertFalse(bridge.isConnected())
        bridge.sendBytes("idle", "[1]")
        assertEquals(callback("idle", false, "Belum terhubung ke printer."), activity.awaitAnswer("idle"))

        bridge.connectKnown("connect", PRINTER_ADDRESS)
        activity.awaitAnswer("connect")
        // A non-number in the array rejects the call but leaves the link up.
        bridge.sendBytes("bad", "[1, \"x\"]")
        assertTrue(activity.awaitAnswer("bad").startsWith("window.__androidBtCallback('bad', false, \"Gagal mengirim data ke printer: "))
        assertTrue(bridge.isConnected())

        // The printer going away makes the write fail, which drops the link.
        printerSink().close()
        bridge.sendBytes("gone", "[1]")
        assertTrue(activity.awaitAnswer("gone").startsWith("window.__androidBtCallback('gone', false, \"Gagal mengirim data ke printer: "))
        assertFalse(bridge.isConnected())

        bridge.connectKnown("connect again", PRINTER_ADDRESS)
        activity.awaitAnswer("connect again")
        // A malformed address is rejected and leaves the bridge unconnected, even though it was
        // connected just before.
        bridge.connectKnown("bad address", "not an address")
        assertTrue(activity.awaitAnswer("bad address").startsWith("window.__androidBtCallback('bad address', false, \"Gagal menyambung ke printer: "))
        assertFalse(bridge.isConnected())
    }
}
