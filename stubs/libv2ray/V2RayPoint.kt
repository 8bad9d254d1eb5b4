/*
 * Stand-in for the V2Ray core (a tunnel engine that can't be had here): it carries no traffic. It
 * runs while a TCP connection to the server's address and port can be opened, and a delay test is
 * the time such a connection takes.
 */
package libv2ray

import java.net.InetSocketAddress
import java.net.Socket

class V2RayPoint(private val address: String, private val port: Int) {

    @Volatile
    var isRunning = false
        private set

    fun runLoop(): Boolean {
        isRunning = measureDelay() > 0
        return isRunning
    }

    fun stopLoop() {
        isRunning = false
    }

    /** Milliseconds to open a connection, at least 1; 0 when it can't be opened. */
    fun measureDelay(): Int = try {
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(address, port), 3000) }
        ((System.nanoTime() - start) / 1_000_000).toInt().coerceAtLeast(1)
    } catch (e: Exception) {
        0
    }
}
