package com.rentania.upspm.ui

/**
 * State of the USB tester connection and transfer.
 */
sealed interface UsbState {
    /**
     * Sealed, so an exhaustive when must handle all five states.
     */
    data object NoTester : UsbState
    data class TesterFound(val description: String, val note: String? = null) : UsbState
    data object WaitingForTransfer : UsbState
    data class Receiving(val received: Int, val total: Int) : UsbState
    data class Error(val message: String) : UsbState
}
