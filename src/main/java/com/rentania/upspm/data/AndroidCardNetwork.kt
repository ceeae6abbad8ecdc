package com.rentania.upspm.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.rentania.upspm.core.generex.CardCheck
import java.net.Inet4Address

/**
 * The real ConnectivityManager behind [CardNetwork]. Every call is an OS query
 * or binding; failures come back as null / false instead of throwing.
 */
class AndroidCardNetwork(context: Context) : CardNetwork {

    private val cm = context.applicationContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    override fun wifi(): WifiLink? = runCatching {
        // The first network with a Wi-Fi transport.
        val net = cm.allNetworks.firstOrNull { net ->
            cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } ?: return null

        val caps = cm.getNetworkCapabilities(net)
        val props = cm.getLinkProperties(net)

        val addresses = (props?.linkAddresses ?: emptyList())
            .filter { it.address is Inet4Address }
            .map { "${it.address.hostAddress}/${it.prefixLength}" }

        val gateway = props?.routes
            ?.firstOrNull { it.isDefaultRoute && it.gateway is Inet4Address }
            ?.gateway?.hostAddress

        WifiLink(
            facts = CardCheck.Wifi(
                addresses = addresses,
                gateway = gateway,
                // Android reports the capability it tested on this network.
                validated = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true,
                // Another network (not this Wi-Fi) is the active default.
                otherDefault = cm.activeNetwork.let { it != null && it != net },
            ),
            socketFactory = net.socketFactory,
            network = net,
        )
    }.getOrNull()

    override fun bindProcess(link: WifiLink): Boolean =
        runCatching { cm.bindProcessToNetwork(link.network as Network) }.getOrDefault(false)

    override fun unbindProcess() {
        runCatching { cm.bindProcessToNetwork(null) }
    }
}
