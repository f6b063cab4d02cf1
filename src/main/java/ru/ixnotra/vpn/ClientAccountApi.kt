/*
 * Wraps a JSON HTTP account API for a VPN client. It covers sign-in option discovery, email-code
 * login, Yandex and Telegram ticket login, account lookup and logout. Every public call goes
 * through the private request helper. That helper sends a GET when no body is given and a POST
 * otherwise, adds a bearer token when one is passed, and turns any non-2xx status into
 * AccountApiException. Login calls return an access token string, which callers then pass to
 * account and logout. The start calls send a code challenge and return an authorization URL; the
 * exchange calls trade a ticket plus a code verifier for a token.
 */
package ru.ixnotra.vpn

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ClientAccountApi {
    /**
     * Prefixed to every request path and used to resolve relative subscription links;
     * normalizeSubscriptionUrl checks the host with its own literal, so both must change together
     * or every relative link will be rejected.
     */
    private const val BASE_URL = "https://service.example"

    data class AuthOptions(
        val emailEnabled: Boolean,
        val yandexEnabled: Boolean,
        val telegramEnabled: Boolean,
        val registrationEnabled: Boolean,
        val message: String?,
    )

    data class Account(
        val email: String,
        val name: String,
        val authProviders: Set<String>,
        val username: String,
        val status: String,
        val expire: String?,
        val usedTraffic: Long,
        val dataLimit: Long?,
        val subscriptionUrl: String,
    )

    /**
     * statusCode holds the non-2xx HTTP status; the message is the server's detail field, or a
     * generic text containing the code when that field is blank.
     */
    class AccountApiException(
        val statusCode: Int,
        message: String,
    ) : Exception(message)

    /**
     * Absent flags read as false; message is dropped when it is blank or the literal text "null",
     * so a JSON null does not reach the UI as a word.
     */
    fun authOptions(): AuthOptions {
        val response = request("/api/client/auth/options")
        return AuthOptions(
            emailEnabled = response.optBoolean("email_enabled"),
            yandexEnabled = response.optBoolean("yandex_enabled"),
            telegramEnabled = response.optBoolean("telegram_enabled"),
            registrationEnabled = response.optBoolean("registration_enabled"),
            message = response.optString("message").takeIf { it.isNotBlank() && it != "null" },
        )
    }

    /**
     * A null or whitespace name is sent as an empty string; a fixed fallback text is returned when
     * the response has no message.
     */
    fun requestEmailCode(email: String, name: String?): String =
        request(
            path = "/api/client/auth/email/request",
            body = JSONObject()
                .put("email", email)
                .put("name", name?.trim().orEmpty()),
        ).optString("message", "Если адрес привязан к VPN-аккаунту, код отправлен на почту.")

    /**
     * getString throws when access_token is absent, so a 2xx response without a token fails
     * instead of yielding an empty token.
     */
    fun verifyEmailCode(email: String, code: String, name: String?): String =
        request(
            path = "/api/client/auth/email/verify",
            body = JSONObject()
                .put("email", email)
                .put("code", code)
                .put("name", name?.trim().orEmpty()),
        ).getString("access_token")

    fun startYandexLogin(appCodeChallenge: String, token: String?): String {
        val url = request(
            path = "/api/client/auth/yandex/start",
            body = JSONObject().put("app_code_challenge", appCodeChallenge),
            token = token,
        ).getString("authorization_url")
        // An unparsable URL throws from the URL constructor; otherwise only https links whose host
        // is exactly oauth.yandex.ru, in any letter case, are returned.
        val uri = URL(url)
        if (uri.protocol != "https" || !uri.host.equals("oauth.yandex.ru", ignoreCase = true)) {
            throw IllegalArgumentException("Сервер вернул неожиданный адрес авторизации")
        }
        return url
    }

    fun startTelegramLogin(appCodeChallenge: String, token: String?): String {
        val url = request(
            path = "/api/client/auth/telegram/start",
            body = JSONObject().put("app_code_challenge", appCodeChallenge),
            token = token,
        ).getString("authorization_url")
        // Same check as the Yandex start call, against oauth.telegram.org.
        val uri = URL(url)
        if (uri.protocol != "https" || !uri.host.equals("oauth.telegram.org", ignoreCase = true)) {
            throw IllegalArgumentException("Сервер вернул неожиданный адрес авторизации")
        }
        return url
    }

    fun exchangeYandexTicket(ticket: String, codeVerifier: String): String =
        request(
            path = "/api/client/auth/yandex/exchange",
            body = JSONObject()
                .put("ticket", ticket)
                .put("code_verifier", codeVerifier),
        ).getString("access_token")

    fun exchangeTelegramTicket(ticket: String, codeVerifier: String): String =
        request(
            path = "/api/client/auth/telegram/exchange",
            body = JSONObject()
                .put("ticket", ticket)
                .put("code_verifier", codeVerifier),
        ).getString("access_token")

    fun account(token: String): Account {
        val response = request(path = "/api/client/me", token = token)
        // optJSONArray gives null when the field is absent or not an array, which yields an empty
        // set; blank entries are skipped and duplicates collapse.
        val providers = response.optJSONArray("auth_providers")
        val authProviders = if (providers == null) {
            emptySet()
        } else {
            buildSet {
                for (index in 0 until providers.length()) {
                    providers.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
        }
        // dataLimit is null when the field is JSON null or absent, because isNull covers both;
        // usedTraffic defaults to 0; expire treats blank and the text "null" as absent.
        return Account(
            email = response.optString("email").takeIf { it != "null" }.orEmpty(),
            name = response.optString("name"),
            authProviders = authProviders,
            username = response.optString("username"),
            status = response.optString("status"),
            expire = response.optString("expire").takeIf { it != "null" && it.isNotBlank() },
            usedTraffic = response.optLong("used_traffic"),
            dataLimit = if (response.isNull("data_limit")) null else response.optLong("data_limit"),
            subscriptionUrl = normalizeSubscriptionUrl(response.optString("subscription_url")),
        )
    }

    // Resolves relative subscription paths against the base URL and only accepts links to our own host.
    private fun normalizeSubscriptionUrl(value: String): String {
        val trimmed = value.trim()
        val url = when {
            trimmed.startsWith("https://", ignoreCase = true) -> URL(trimmed)
            trimmed.startsWith("/sub/") -> URL("$BASE_URL$trimmed")
            trimmed.startsWith("sub/") -> URL("$BASE_URL/$trimmed")
            else -> throw IllegalArgumentException("Сервер вернул неизвестный формат ссылки подписки")
        }
        // Absolute https links must also point to the API host, so a link to any other host is
        // rejected even though it passed the prefix check.
        if (!url.protocol.equals("https", ignoreCase = true) ||
            !url.host.equals("service.example", ignoreCase = true)
        ) {
            throw IllegalArgumentException("Ссылка подписки ведёт на неожиданный сервер")
        }
        return url.toString()
    }

    fun logout(token: String) {
        // There is no body, so this is sent as a GET, and allowEmptyBody lets any 2xx status
        // succeed without reading the response.
        request(path = "/api/client/auth/logout", token = token, allowEmptyBody = true)
    }

    private fun request(
        path: String,
        body: JSONObject? = null,
        token: String? = null,
        allowEmptyBody: Boolean = false,
    ): JSONObject {
        // A cast failure throws when the returned connection is not HTTP; the connect timeout is
        // 10 seconds and the read timeout is 12 seconds.
        val connection = (NetworkAccess.openConnection(URL("$BASE_URL$path")) as HttpURLConnection).apply {
            requestMethod = if (body == null) "GET" else "POST"
            connectTimeout = 10_000
            readTimeout = 12_000
            setRequestProperty("Accept", "application/json")
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The length counts UTF-8 bytes rather than characters, so a Cyrillic name adds
                // two per letter; it matches the bytes written below only because both calls
                // serialize the same body.
                setRequestProperty("Content-Length", body.toString().toByteArray(Charsets.UTF_8).size.toString())
            }
        }
        try {
            if (body != null) {
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            if (code in 200..299 && allowEmptyBody) {
                return JSONObject()
            }
            // errorStream may be null; the safe call then yields empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8).use { it?.readText().orEmpty() }
            // An empty or non-JSON body becomes an empty object, so errors fall back to the
            // generic message and success callers see only defaults.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            if (code !in 200..299) {
                throw AccountApiException(code, json.optString("detail").ifBlank { "Ошибка запроса ($code)" })
            }
            return json
        } finally {
            // Runs on both return paths and on every exception.
            connection.disconnect()
        }
    }
}
