package com.rentania.upspm.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.rentania.upspm.core.ibex.IbexTransferReceiver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * Opens the IBEX-Pro tester cable over USB and pulls the 4100-byte
 * image via [IbexTransferReceiver].
 *
 * The cable is driven at **19200 8N1**; the rate is set by [BAUD].
 */
class IbexUsbReader(private val context: Context) {

    companion object {
        const val BAUD = 19200
        /** VID/PID of the IBEX cable. */
        const val IBEX_VENDOR_ID  = 0x0403
        const val IBEX_PRODUCT_ID = 0x6001

        /** How long to drain stale bytes before waiting. */
        private const val DRAIN_MS = 300L
        private const val READ_TIMEOUT_MS = 200

        fun isIbexCable(device: UsbDevice): Boolean =
            device.vendorId == IBEX_VENDOR_ID && device.productId == IBEX_PRODUCT_ID
    }

    private val usb: UsbManager
        get() = context.getSystemService(Context.USB_SERVICE) as UsbManager

    private val prober: UsbSerialProber
        get() = UsbSerialProber.getDefaultProber()

    /** Everything connected, with the driver auto-selected where one fits. */
    fun seen(): List<UsbSeen> =
        usb.deviceList.values.map { d -> toSeen(d, prober.probeDevice(d)) }

    /** Find a tester on the bus, or null. */
    fun findTester(): UsbSerialDriver? {
        val devices = usb.deviceList.values.toList()
        // Each device is probed once and the result reused, keyed by deviceName.
        val drivers = devices.associate { it.deviceName to prober.probeDevice(it) }
        val seens = devices.map { d -> toSeen(d, drivers[d.deviceName]) }
        val pick = TesterMatcher.pick(seens) ?: return null

        // Build a driver for the chosen device. Prefer the auto-probed one,
        // otherwise construct one directly from the match type.
        val device = devices.first { it.deviceName == pick.first.name }
        // Constructor errors give null, the same as finding no tester.
        return drivers[device.deviceName] ?: runCatching {
            when (pick.second) {
                TesterMatch.CDC_ACM -> CdcAcmSerialDriver(device)
                else -> FtdiSerialDriver(device)
            }
        }.getOrNull()
    }

    /** One-line summary per device. */
    fun listAll(): List<String> = seen().map { TesterMatcher.line(it) }

    fun describe(driver: UsbSerialDriver): String {
        val s = toSeen(driver.device, driver)
        return TesterMatcher.describe(s, TesterMatcher.match(s) ?: TesterMatch.OTHER_SERIAL)
    }

    private fun toSeen(d: UsbDevice, driver: UsbSerialDriver?) = UsbSeen(
        name = d.deviceName,
        vendorId = d.vendorId,
        productId = d.productId,
        deviceClass = d.deviceClass,
        interfaceClasses = (0 until d.interfaceCount).map { d.getInterface(it).interfaceClass },
        manufacturer = runCatching { d.manufacturerName }.getOrNull(),
        product = runCatching { d.productName }.getOrNull(),
        permission = runCatching { usb.hasPermission(d) }.getOrDefault(false),
        libraryDriver = driver?.javaClass?.simpleName,
    )

    fun hasPermission(driver: UsbSerialDriver): Boolean =
        usb.hasPermission(driver.device)

    /** Ask for USB permission (no-op if already granted). */
    suspend fun requestPermission(driver: UsbSerialDriver): Boolean {
        if (usb.hasPermission(driver.device)) return true
        return suspendCancellableCoroutine { cont ->
            val action = "${context.packageName}.USB_PERMISSION"
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    if (intent.action != action) return
                    // The extra can be absent or false even when access was granted, so the
                    // manager is asked again before reporting denial.
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        || usb.hasPermission(driver.device)
                    // One-shot: the receiver removes itself on the first matching broadcast.
                    // Failures are ignored because the cancellation handler may already have
                    // removed it.
                    runCatching { context.unregisterReceiver(this) }
                    // Guards against resuming a coroutine that was already cancelled.
                    if (cont.isActive) cont.resume(granted)
                }
            }
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, IntentFilter(action))
            }
            // From API 31 the system has to fill in the permission extras, which only a mutable
            // intent accepts.
            val flags = if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            val pi = PendingIntent.getBroadcast(
                context, 0, Intent(action).setPackage(context.packageName), flags or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            usb.requestPermission(driver.device, pi)
            cont.invokeOnCancellation { runCatching { context.unregisterReceiver(receiver) } }
        }
    }

    /**
     * Open the cable and pull one image.
     *
     * @param waitForStartMs how long to wait for the first byte after opening.
     * @param silenceMs once bytes start flowing, how long a stall is tolerated
     *   before we give up.
     * @param onProgress called as bytes arrive (received, 4100).
     */
    suspend fun receiveImage(
        driver: UsbSerialDriver,
        waitForStartMs: Long = 120_000,
        silenceMs: Long = 3_000,
        onProgress: (Progress) -> Unit = {},
    ): ByteArray = withContext(Dispatchers.IO) {
        // Null here usually means permission was never granted.
        val connection = usb.openDevice(driver.device)
            ?: throw UsbException("Could not open USB device (permission?)")
        // Only the first serial port of the driver is used.
        val port = driver.ports.firstOrNull()
            ?: throw UsbException("Device has no serial port")
        try {
            port.open(connection)
            port.setParameters(BAUD, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // Assert DTR and RTS.
            runCatching { port.dtr = true; port.rts = true }
            // Failures are ignored so a driver that cannot purge does not abort the transfer.
            runCatching { port.purgeHwBuffers(true, true) }

            val r = IbexTransferReceiver()
            val buf = ByteArray(1024)

            // Discard any bytes already in the driver buffer before waiting.
            val drainUntil = System.currentTimeMillis() + DRAIN_MS
            // Stops at the first empty read or after DRAIN_MS, whichever comes first, so a device
            // that keeps sending cannot hold the loop here.
            while (System.currentTimeMillis() < drainUntil) {
                if (port.read(buf, 50) <= 0) break
            }

            onProgress(Progress.WaitingForTransfer)
            val startDeadline = System.currentTimeMillis() + waitForStartMs
            var lastByteAt = 0L

            while (!r.isComplete) {
                val now = System.currentTimeMillis()
                when {
                    // The start deadline applies only until the first byte. After that, only the
                    // silence limit can end the wait.
                    r.received == 0 && now > startDeadline ->
                        throw UsbException("No data from the tester. Select Data Transfer on the IBEX-Pro and try again.")
                    r.received > 0 && now - lastByteAt > silenceMs ->
                        throw UsbException("Transfer stopped after ${r.received} of 4100 bytes. Try again.")
                }

                // Bound each read so the deadline checks get control back promptly.
                val n = withTimeoutOrNull(250) { port.read(buf, 50) } ?: 0
                // An empty read goes straight back to the deadline checks, so timeouts are raised
                // even when nothing arrives.
                if (n <= 0) continue

                // Stamped before feed(), so lastByteAt is never the initial 0 once received is
                // above 0.
                lastByteAt = System.currentTimeMillis()
                r.feed(buf, n)
                onProgress(Progress.Receiving(r.received, 4100))
            }
            r.image()
        } finally {
            // Runs on every exit path, including the timeout exceptions above.
            runCatching { port.close() }
        }
    }

    class UsbException(message: String) : Exception(message)

    sealed interface Progress {
        data object WaitingForTransfer : Progress
        data class Receiving(val received: Int, val total: Int) : Progress
    }
}
