package com.rentania.upspm.usb

/**
 * What the student is told about the tester, as the hot-plug scan sees it.
 *
 * A refused permission and a failure are remembered until a different device
 * is picked; a refusal is also forgotten once the device has permission.
 */
class TesterTracker {
    private var testerKey: String? = null
    private var refused = false
    private var error: String? = null

    /** Fold in one scan. */
    fun scan(devices: List<UsbSeen>): Result {
        val chosen = TesterMatcher.pick(devices)
        val key = chosen?.first?.key
        // A different cable is a different question
        if (key != testerKey) {
            // Switching devices, or losing the tester so the key is null, drops any remembered
            // refusal and error.
            testerKey = key
            refused = false
            error = null
        }
        // The reset above has already run, so unplugging clears the stored state before None is
        // returned.
        if (chosen == null) {
            return Result.None(devices)
        }
        val (device, m) = chosen
        // The one event that means the question might have a different answer.
        if (device.permission) {
            refused = false
        }
        // A stored failure takes precedence over the permission state until clearError runs or a
        // different device is picked.
        error?.let { return Result.Failed(it, device) }
        return Result.Found(
            device,
            m,
            when {
                device.permission -> Permission.Allowed
                refused -> Permission.Refused
                else -> Permission.NotAsked
            },
        )
    }

    /** The student's answer to "this app wants to open the tester". */
    fun permissionAnswered(granted: Boolean) {
        // A grant clears the refusal even before a scan reports permission. A denial sets it.
        refused = !granted
    }

    fun failed(message: String) {
        error = message
    }

    fun clearError() {
        error = null
    }

    sealed interface Result {
        /** There is no tester to show. */
        data class None(
            val seen: List<UsbSeen>,
        ) : Result

        /** A tester is plugged in, opened or not. */
        data class Found(
            val device: UsbSeen,
            val match: TesterMatch,
            val permission: Permission,
        ) : Result

        /** Something has gone wrong about the tester that is there. */
        data class Failed(
            val message: String,
            val device: UsbSeen,
        ) : Result
    }

    enum class Permission { Allowed, NotAsked, Refused }
}
