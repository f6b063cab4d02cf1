// Stand-in for Android's VPN interface, which Robolectric does not have (establish() gives null there,
// protect(int) false). Registered for every test and the start in src/test/resources/robolectric.properties.
// - VpnService.Builder's String overloads call InetAddress.parseNumericAddress, which exists only on
//   Android: they go to the InetAddress overloads.
// - establish() gives a ParcelFileDescriptor on a temporary file standing in for the TUN device, and keeps
//   what the builder was given in ShadowVpnBuilder.established for a run to read.
// - VpnService.protect(int) answers true.
package stubs

import android.net.LinkAddress
import android.net.Network
import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    data class Tun(
        val session: String?,
        val mtu: Int,
        val addresses: List<String>,
        val routes: List<String>,
        val dnsServers: List<String>,
        val underlyingNetworks: List<Network>,
        val descriptor: ParcelFileDescriptor,
    )

    companion object {
        /** The interface the last establish() built. */
        @Volatile var established: Tun? = null
    }

    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    protected fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    protected fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        val device = File.createTempFile("tun", null).apply { deleteOnExit() }
        val descriptor = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE)
        established = Tun(
            config.session,
            config.mtu,
            ReflectionHelpers.getField<List<LinkAddress>>(builder, "mAddresses").map { it.toString() },
            ReflectionHelpers.getField<List<RouteInfo>>(builder, "mRoutes").map { it.destination.toString() },
            config.dnsServers.orEmpty().toList(),
            config.underlyingNetworks?.toList().orEmpty(),
            descriptor,
        )
        return descriptor
    }
}

@Implements(VpnService::class)
class ShadowTunVpnService : ShadowVpnService() {
    @Implementation
    protected fun protect(socket: Int): Boolean = true
}
