// Host stand-in for what Android's VpnService.Builder.establish does outside the app: Robolectric
// has no VPN interface, so this shadow returns a real descriptor instead, one end of a connected
// pair of loopback UDP sockets. The other end is the device side ([device]): what the phone's apps
// would send into the tunnel is sent there, and what the tunnel delivers to them arrives there.
package shop.linkstre.ulitka.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowParcelFileDescriptor
import org.robolectric.util.ReflectionHelpers
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var realBuilder: VpnService.Builder
    private val allowed = ArrayList<String>()

    // Android parses these addresses with InetAddress.parseNumericAddress, which the JVM lacks.
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = numeric(address, prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = numeric(address, prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = numeric(address, 0)

    private fun numeric(address: String, prefixLength: Int): VpnService.Builder {
        val parsed = InetAddress.getByName(address)
        require(prefixLength in 0..parsed.address.size * 8) { "Bad prefix length" }
        return realBuilder
    }

    /** Like Android: a package that is not installed throws NameNotFoundException. */
    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        allowed += packageName
        return realBuilder
    }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
        return realBuilder
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val tunSide = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        val deviceSide = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        tunSide.connect(deviceSide.localAddress)
        deviceSide.connect(tunSide.localAddress)
        // The descriptor now belongs to the tunnel; the channel object is kept so it is never
        // closed or collected behind the tunnel's back.
        val fdVal = tunSide.javaClass.getDeclaredField("fdVal").apply { isAccessible = true }.getInt(tunSide)
        tunnels[fdVal] = tunSide
        device = deviceSide
        allowedApps = allowed.toList()
        val fd = FileDescriptor()
        fdField.setInt(fd, fdVal)
        return ParcelFileDescriptor::class.java.getDeclaredConstructor(FileDescriptor::class.java)
            .newInstance(fd)
    }

    companion object {
        private val tunnels = HashMap<Int, DatagramChannel>()
        internal val fdField = FileDescriptor::class.java.getDeclaredField("fd").apply { isAccessible = true }

        /** Closes the tunnel end behind [fd]; false when [fd] is no tunnel's. */
        internal fun closeTunnel(fd: Int): Boolean {
            val channel = tunnels.remove(fd) ?: return false
            channel.close()
            return true
        }

        /** The device side of the last interface established. */
        @Volatile
        var device: DatagramChannel? = null

        /** The allowed applications of the last interface established. */
        @Volatile
        var allowedApps: List<String> = emptyList()
    }
}

/**
 * ParcelFileDescriptor for the descriptors above: Android's detachFd and close rely on libcore
 * calls the JVM lacks. A detached descriptor belongs to the native engine, which closes it.
 */
@Implements(ParcelFileDescriptor::class)
class ShadowTunDescriptor : ShadowParcelFileDescriptor() {
    @RealObject
    private lateinit var descriptor: ParcelFileDescriptor

    @Implementation
    fun detachFd(): Int {
        val fd = descriptor.fileDescriptor
        ReflectionHelpers.callInstanceMethod<Any>(ReflectionHelpers.getField(descriptor, "mGuard"), "close")
        return ShadowVpnBuilder.fdField.getInt(fd).also { ShadowVpnBuilder.fdField.setInt(fd, -1) }
    }

    @Implementation
    override fun close() {
        val fd = ShadowVpnBuilder.fdField.getInt(descriptor.fileDescriptor)
        if (fd >= 0 && !ShadowVpnBuilder.closeTunnel(fd)) super.close()
    }
}
