package com.rentania.upspm.data

import com.rentania.upspm.core.generex.CardCheck
import javax.net.SocketFactory

/** The Wi-Fi facts of a [CardCheck] together with the socket factory for reaching that network. */
class WifiLink(
    val facts: CardCheck.Wifi,
    val socketFactory: SocketFactory,
    val network: Any? = null,
)
