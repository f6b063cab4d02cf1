package ru.ixnotra.vpn

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

object TelegramProxyFeed {
    data class Entry(val server: String, val port: Int, val secret: String) {
        /**
         * Server, port and secret together form the identity that distinctBy uses in parse and
         * fromJson.
         */
        val key: String get() = "$server:$port:$secret"
        /**
         * enc turns spaces into %20 rather than '+', so the rebuilt link keeps the original
         * values.
         */
        fun telegramUri(): Uri =
            Uri.parse("tg://proxy?server=${enc(server)}&port=$port&secret=${enc(secret)}")
        fun toJson(): JSONObject = JSONObject().put("server", server).put("port", port).put("secret", secret)
    }

    fun fetch(source: String): List<Entry> {
        val url = URL(normalizeGithubUrl(source))
        require(url.protocol == "https" && url.host == "raw.githubusercontent.com") {
            "Нужна HTTPS-ссылка на raw.githubusercontent.com"
        }
        val connection = NetworkAccess.openConnection(url) as HttpsURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 8000
        // A redirect is not followed, so a 3xx status falls outside 200..299 and fails with that
        // status code as the message.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "PlanB-Android/1")
        connection.setRequestProperty("Accept", "text/plain, */*")
        return try {
            if (connection.responseCode !in 200..299) {
                throw IllegalArgumentException("${connection.responseCode}")
            }
            val bytes = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8192)
                var total = 0
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    // The limit is checked before each write: 128 full 8192-byte reads reach
                    // exactly 1048576 bytes and pass, and one more byte fails.
                    require(total <= 1024 * 1024) { "Список больше 1 МБ" }
                    bytes.write(buffer, 0, count)
                }
            }
            // fetch treats an empty result as an error, while parse alone just returns an empty
            // list.
            parse(bytes.toString(Charsets.UTF_8.name())).also {
                require(it.isNotEmpty()) { "В списке не нашлось ссылок MTProto" }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Replacing "&amp;" lets HTML-escaped links parse. Trailing punctuation is trimmed, and links
     * that make parseLink throw are skipped.
     */
    fun parse(text: String): List<Entry> = Regex(
        "(?i)(?:tg://proxy|https://t\\.me/proxy)\\?[^\\s<>\\\"']+"
    ).findAll(text.replace("&amp;", "&")).mapNotNull { match ->
        runCatching { parseLink(match.value.trimEnd('.', ',', ';', ')', ']')) }.getOrNull()
    }.distinctBy { it.key }.take(100).toList()

    /**
     * Malformed JSON gives an empty list. Items that are not objects are skipped, and a missing
     * port reads as 0, which valid rejects.
     */
    fun fromJson(text: String): List<Entry> = runCatching {
        val array = JSONArray(text)
        (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            Entry(item.optString("server"), item.optInt("port"), item.optString("secret"))
                .takeIf { valid(it.server, it.port, it.secret) }
        }.distinctBy { it.key }.take(100)
    }.getOrDefault(emptyList())

    fun toJson(entries: List<Entry>): String = JSONArray().apply {
        entries.forEach { put(it.toJson()) }
    }.toString()

    private fun parseLink(link: String): Entry {
        val uri = URI(link)
        require(uri.scheme.equals("tg", true) && uri.host.equals("proxy", true) ||
                uri.scheme.equals("https", true) && uri.host.equals("t.me", true) &&
                uri.path == "/proxy")
        // Parts without '=' are dropped, and toMap keeps the last value of a repeated key.
        val values = uri.rawQuery.orEmpty().split('&').mapNotNull {
            it.split('=', limit = 2).takeIf { pair -> pair.size == 2 }
                ?.let { pair -> decode(pair[0]) to decode(pair[1]) }
        }.toMap()
        val server = values["server"].orEmpty().trim()
        val port = values["port"]?.toIntOrNull() ?: 0
        val secret = values["secret"].orEmpty().trim()
        require(valid(server, port, secret))
        return Entry(server, port, secret)
    }

    private fun valid(server: String, port: Int, secret: String): Boolean =
        server.isNotBlank() && server.length <= 253 &&
            Regex("[A-Za-z0-9.-]+").matches(server) &&
            !server.startsWith(".") && port in 1..65535 &&
            Regex("[0-9A-Fa-f]{32,}|[A-Za-z0-9_-]{22,}={0,2}").matches(secret)

    private fun normalizeGithubUrl(source: String): String {
        val url = URL(source.trim())
        require(url.protocol == "https") { "Источник должен использовать HTTPS" }
        if (url.host == "raw.githubusercontent.com") return url.toString()
        require(url.host == "github.com") { "Нужна ссылка на GitHub" }
        // For example, github.com/owner/repo/blob/main/list.txt splits into [owner, repo, blob,
        // main, list.txt] and becomes raw.githubusercontent.com/owner/repo/main/list.txt.
        val parts = url.path.trim('/').split('/')
        require(parts.size >= 5 && parts[2] == "blob") {
            "Нужна ссылка на файл: github.com/<владелец>/<репозиторий>/blob/<ветка>/<путь>"
        }
        return "https://raw.githubusercontent.com/${parts[0]}/${parts[1]}/" +
            parts.drop(3).joinToString("/")
    }

    /**
     * '+' is escaped first so that a literal plus survives, instead of URLDecoder turning it into
     * a space.
     */
    private fun decode(value: String) = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")
    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
}
