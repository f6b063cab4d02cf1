/*
 * Turns subscription text, either a plain list of vless, hysteria2 or hy2 links or a Base64 blob
 * of such a list, into outbound JSON nodes and then into one complete proxy configuration. parse
 * decodes the text, keeps only supported link lines and hands each to parseLink, dropping any link
 * that throws. config takes the resulting nodes and wraps them with a tun inbound, local DNS, a
 * urltest group tagged "auto" and a direct outbound. The two steps are linked only by the "tag"
 * that parseLink writes into each node's JSON and config reads back.
 */
package ru.ixnotra.vpn

import android.util.Base64
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object NodeParser {
    /**
     * name comes from the link fragment or the link's index, type is a display label, and json is
     * the outbound object that config inserts as-is.
     */
    data class Node(
        val name: String,
        val type: String,
        val json: JSONObject,
    )

    fun parse(input: String): List<Node> {
        val subscription = decodeSubscription(input.trim())
        /**
         * The index given to parseLink is the 1-based position among the kept lines. A link that
         * fails still uses up its number, so if the second of three fails, the tags are node-1 and
         * node-3.
         */
        val links = subscription.lineSequence()
            .map(String::trim)
            .filter {
                it.startsWith("vless://", ignoreCase = true) ||
                    it.startsWith("hysteria2://", ignoreCase = true) ||
                    it.startsWith("hy2://", ignoreCase = true)
            }
            .toList()
        /**
         * Failures are swallowed, so parse can return an empty list, which config then rejects.
         */
        return links.mapIndexedNotNull { index, link ->
            runCatching { parseLink(link, index + 1) }.getOrNull()
        }
    }

    private fun decodeSubscription(value: String): String {
        // An https address is returned unchanged and contains no supported link lines, so parse
        // yields an empty list for it.
        if (value.startsWith("https://", ignoreCase = true)) return value
        val hasLinks = value.lineSequence()
            .map(String::trim)
            .filter(String::isNotBlank)
            .any {
                it.startsWith("vless://", ignoreCase = true) ||
                    it.startsWith("hy2://", ignoreCase = true) ||
                    it.startsWith("hysteria2://", ignoreCase = true)
            }
        if (hasLinks) return value
        // Not a plain link list: try it as a Base64-encoded subscription
        return runCatching {
            // If decoding throws, the original text is returned and parse finds nothing in it.
            String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8)
        }.getOrDefault(value)
    }

    fun parseLink(link: String, index: Int = 1): Node {
        val uri = URI(link)
        // A missing or blank fragment falls back to the index, for example "3".
        val name = uri.rawFragment?.decode()?.ifBlank { null } ?: "$index"
        // associate keeps the last value for a repeated key, and a parameter without '=' maps to
        // an empty string.
        val query = uri.rawQuery.orEmpty()
            .split('&')
            .filter(String::isNotBlank)
            .associate {
                val pair = it.split('=', limit = 2)
                pair[0].decode() to pair.getOrElse(1) { "" }.decode()
            }
        val server = uri.host ?: error("Нет адреса сервера")
        // URI reports -1 when the link has no port, so such links are rejected here.
        val port = uri.port.takeIf { it in 1..65535 } ?: error("Некорректный порт")
        val outbound = JSONObject()
            .put("server", server)
            .put("server_port", port)
            .put("tag", "node-$index")
        return when (uri.scheme.lowercase(Locale.ROOT)) {
            "vless" -> {
                val security = query["security"].orEmpty().lowercase(Locale.ROOT)
                // Plain VLESS without security is rejected, and security "none" is rejected too.
                require(security in setOf("tls", "reality")) { "Поддерживается VLESS TLS или Reality" }
                val transport = query["type"].orEmpty().ifBlank { "tcp" }.lowercase(Locale.ROOT)
                require(transport in setOf("tcp", "ws", "grpc")) { "Поддерживается VLESS TCP, WebSocket или gRPC" }
                // Only the part of userInfo before any ':' is kept, and it must be a hyphenated
                // 36-character UUID.
                val uuid = uri.userInfo?.substringBefore(':') ?: error("Нет UUID")
                require(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").matches(uuid)) { "Некорректный UUID" }
                val tls = JSONObject()
                    .put("enabled", true)
                    .put("server_name", query["sni"] ?: server)
                    .put("insecure", false)
                // Reality needs a public key under pbk or publickey. The short id defaults to
                // empty, and the fingerprint defaults to chrome. Plain TLS adds utls only when fp
                // is given.
                if (security == "reality") {
                    val publicKey = query["pbk"] ?: query["publickey"] ?: error("У Reality-ссылки нет публичного ключа pbk")
                    val reality = JSONObject().put("enabled", true).put("public_key", publicKey)
                    reality.put("short_id", query["sid"] ?: query["shortid"].orEmpty())
                    tls.put("reality", reality)
                    tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", query["fp"] ?: "chrome"))
                } else query["fp"].orEmpty().takeIf(String::isNotBlank)?.let {
                    tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", it))
                }
                outbound.put("type", "vless").put("uuid", uuid).put("tls", tls)
                query["flow"]?.takeIf(String::isNotBlank)?.let { outbound.put("flow", it) }
                if (transport == "ws") {
                    val headers = JSONObject()
                    // The Host header is added only when host is non-blank, while the path
                    // defaults to empty.
                    query["host"]?.takeIf(String::isNotBlank)?.let { headers.put("Host", it) }
                    outbound.put(
                        "transport",
                        JSONObject().put("type", "ws").put("path", query["path"].orEmpty()).put("headers", headers),
                    )
                } else if (transport == "grpc") {
                    // serviceName takes precedence over service_name.
                    outbound.put("transport", JSONObject().put("type", "grpc").put("service_name", query["serviceName"] ?: query["service_name"].orEmpty()))
                }
                outbound.put("packet_encoding", "xudp")
                Node(name, "VLESS / ${transport.uppercase(Locale.ROOT)} / ${security.uppercase(Locale.ROOT)}", outbound)
            }
            "hysteria2", "hy2" -> {
                // The user part of a hysteria link is the password and must not be blank.
                val password = uri.userInfo?.decode()?.ifBlank { null } ?: error("Нет пароля")
                outbound.put("type", "hysteria2").put("password", password)
                outbound.put(
                    "tls",
                    JSONObject()
                        .put("enabled", true)
                        .put("server_name", query["sni"] ?: server)
                        .put("insecure", false),
                )
                query["obfs"]
                    ?.takeIf(String::isNotBlank)
                    ?.let {
                        // Any non-blank obfs other than salamander, in any letter case, fails the
                        // link, and salamander also requires obfs-password.
                        require(it.equals("salamander", true)) { "Поддерживается salamander obfuscation" }
                        val obfuscationPassword = query["obfs-password"] ?: error("Нет obfuscation пароля")
                        outbound.put(
                            "obfs",
                            JSONObject()
                                .put("type", "salamander")
                                .put("password", obfuscationPassword),
                        )
                    }
                Node(name, "Hysteria2 / UDP", outbound)
            }
            else -> error("Протокол не поддержан")
        }
    }

    fun config(nodes: List<Node>): String {
        // Outbounds keep the node order, then "auto", then "direct".
        require(nodes.isNotEmpty()) { "Подписка не содержит поддерживаемых узлов" }
        val outbounds = JSONArray()
        nodes.forEach { outbounds.put(it.json) }
        // Hysteria and TUIC nodes are ranked first in the urltest group
        val preferredForUdp = nodes.sortedBy { node ->
            if (node.type.lowercase(Locale.ROOT).contains("hysteria")) 0
            else if (node.type.lowercase(Locale.ROOT).contains("tuic")) 0
            else 1
        }.map { it.json.getString("tag") }
        outbounds.put(
            JSONObject()
                .put("type", "urltest")
                .put("tag", "auto")
                .put("outbounds", JSONArray(preferredForUdp))
                .put("url", "http://1.1.1.1")
                .put("interval", "3m")
                .put("tolerance", 100),
        )
        // Traffic not claimed by any route rule goes to "auto", which picks the fastest member by
        // its URL test.
        outbounds.put(JSONObject().put("type", "direct").put("tag", "direct"))
        return JSONObject()
            .put("log", JSONObject().put("level", "warn"))
            .put(
                "dns",
                JSONObject()
                    .put("servers", JSONArray().put(JSONObject().put("tag", "local").put("type", "local")))
                    .put("final", "local")
                    .put("strategy", "prefer_ipv4"),
            )
            .put(
                "inbounds",
                JSONArray().put(
                    JSONObject()
                        .put("type", "tun")
                        .put("tag", "tun-in")
                        .put("address", JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
                        .put("mtu", 1400)
                        .put("auto_route", true)
                        .put("strict_route", true)
                        .put("stack", "mixed"),
                ),
            )
            .put("outbounds", outbounds)
            .put(
                "route",
                JSONObject()
                    .put("auto_detect_interface", true)
                    .put("final", "auto"),
            )
            .toString(2)
    }

    /**
     * '+' is escaped to %2B before decoding, so it stays a literal plus instead of becoming a
     * space. For example, "a+b" decodes to "a+b", which keeps Base64 keys and passwords intact.
     */
    private fun String.decode() = URLDecoder.decode(replace("+", "%2B"), "UTF-8")
}
