// Stand-in for a UDP peer on this machine (the VPN peer, and the exit behind the document
// service): it answers every datagram with the same bytes, to the address it came from.
package shop.linkstre.ulitka.stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

class UdpEchoPeer(host: String = "127.0.0.1") : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(host, 0))
    val port: Int get() = socket.localPort

    init {
        thread(isDaemon = true, name = "udp-echo-$host") {
            val buf = ByteArray(65536)
            while (!socket.isClosed) {
                val packet = DatagramPacket(buf, buf.size)
                runCatching { socket.receive(packet); socket.send(packet) }
            }
        }
    }

    override fun close() = socket.close()
}
