// Stand-in for the types of io.nekohasekai.libbox, the sing-box core's Android library: Go code built for
// Android's native ABIs, which can't run on this JVM. Only the types and members the app uses are here;
// the core's behaviour is in Libbox.kt.
package io.nekohasekai.libbox

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
    fun len(): Int
}

interface RoutePrefixIterator {
    fun hasNext(): Boolean
    fun next(): RoutePrefix
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

interface OutboundGroupIterator {
    fun hasNext(): Boolean
    fun next(): OutboundGroup
}

interface OutboundGroupItemIterator {
    fun hasNext(): Boolean
    fun next(): OutboundGroupItem
}

interface LogIterator {
    fun hasNext(): Boolean
    fun next(): LogEntry
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
    fun updateNetworkPath(path: String)
}

interface NeighborUpdateListener
interface LocalDNSTransport

class RoutePrefix(private val address: String, private val prefix: Int) {
    fun address(): String = address
    fun prefix(): Int = prefix
}

class TunOptions(
    val mtu: Int,
    val autoRoute: Boolean,
    private val inet4: List<RoutePrefix>,
    private val inet6: List<RoutePrefix>,
    private val routes4: List<RoutePrefix>,
    private val routes6: List<RoutePrefix>,
    private val dnsServers: List<String>,
) {
    val dnsServerAddress: StringIterator
        get() = object : StringIterator, Iterator<String> by dnsServers.iterator() {
            override fun len(): Int = dnsServers.size
        }
    fun getInet4Address(): RoutePrefixIterator = prefixes(inet4)
    fun getInet6Address(): RoutePrefixIterator = prefixes(inet6)
    fun getInet4RouteAddress(): RoutePrefixIterator = prefixes(routes4)
    fun getInet6RouteAddress(): RoutePrefixIterator = prefixes(routes6)

    private fun prefixes(values: List<RoutePrefix>) =
        object : RoutePrefixIterator, Iterator<RoutePrefix> by values.iterator() {}
}

class OutboundGroupItem(val tag: String)

class OutboundGroup(
    val tag: String,
    val type: String,
    val selectable: Boolean,
    val selected: String,
    private val members: List<OutboundGroupItem>,
) {
    fun getItems(): OutboundGroupItemIterator =
        object : OutboundGroupItemIterator, Iterator<OutboundGroupItem> by members.iterator() {}
}

class LogEntry(val message: String)

class StatusMessage(val trafficAvailable: Boolean, val uplinkTotal: Long, val downlinkTotal: Long)

class NetworkInterface {
    var name = ""
    var index = 0
    var mtu = 0
    var type = 0
    var addresses: StringIterator? = null
    var dnsServer: StringIterator? = null
    var gateway: StringIterator? = null
    var flags = 0
    var metered = false
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var appVersion = ""
    var appMarketingVersion = ""
    var fixAndroidStack = false
}

/**
 * These classes have empty bodies here, so none of them carries the fields or methods that the
 * libbox classes of the same names have; code can only create them and pass them on.
 */
class OverrideOptions
class ConnectionEvents
class ConnectionOwner
class SystemProxyStatus
class WIFIState
class Notification
class BridgeOptions
class BridgeSession
class PlatformUser
class ShellSession
