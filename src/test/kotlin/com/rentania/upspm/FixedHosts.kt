package com.rentania.upspm

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap

/**
 * Sends https requests for hosts the app's code fixes (Dropbox's, Microsoft's) to a stand-in on
 * 127.0.0.1 over plain http, path and query unchanged; every other URL opens as the JDK opens it.
 * It is the JVM's one URL stream handler factory, installed on first use (nothing else in the
 * test run sets one).
 */
object FixedHosts {
    private val ports = ConcurrentHashMap<String, Int>()
    /** Made before the factory is set, so it keeps the JDK's own https handler for other hosts. */
    private val https = URL("https://127.0.0.1/")

    init {
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    ports[u.host]?.let { URL("http", "127.0.0.1", it, u.file).openConnection() }
                        ?: URL(https, u.toExternalForm()).openConnection()
            }
        }
    }

    /** Routes [hosts] to the stand-in listening on [port]. */
    fun route(port: Int, vararg hosts: String) = hosts.forEach { ports[it] = port }
}
