// Stand-in for the app's account service at https://service.example, served by HttpsStandIn: only the routes
// ClientAccountApi calls, state kept in memory, built from what the client sends and from the settings and
// accounts given at start. Sign-in codes are not mailed: they go into the outbox, which the starter reads.
// The providers' own sign-in pages (oauth.yandex.ru, oauth.telegram.org) are not rebuilt: whoever plays the
// browser takes the ticket from the authorization URL's state, as the app's callback would receive it.
package stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class AccountService(
    private val emailEnabled: Boolean = true,
    private val yandexEnabled: Boolean = true,
    private val telegramEnabled: Boolean = true,
    private val registrationEnabled: Boolean = true,
    private val message: String? = null,
    /** Each with email, name, username, status, expire, used_traffic, data_limit, subscription_url, auth_providers. */
    accounts: List<JSONObject> = emptyList(),
) {
    private class Ticket(val provider: String, val challenge: String, val account: JSONObject?)

    private val accounts = accounts.toMutableList()
    private val codes = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, JSONObject>()
    private val tickets = mutableMapOf<String, Ticket>()
    private val random = SecureRandom()

    /** The last sign-in code "sent" to each address. */
    val outbox = ConcurrentHashMap<String, String>()

    /** Answers a request with its status and JSON body. */
    @Synchronized
    fun handle(method: String, path: String, token: String?, body: String): Pair<Int, String> {
        val request = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        val provider = path.removePrefix("/api/client/auth/").substringBefore('/')
        val enabled = mapOf("email" to emailEnabled, "yandex" to yandexEnabled, "telegram" to telegramEnabled)
        // A sign-in way that is switched off has no routes.
        if (enabled[provider] == false) return 404 to ""
        return when ("$method $path") {
            "GET /api/client/auth/options" -> ok(
                JSONObject().put("email_enabled", emailEnabled).put("yandex_enabled", yandexEnabled)
                    .put("telegram_enabled", telegramEnabled).put("registration_enabled", registrationEnabled)
                    .put("message", message ?: JSONObject.NULL),
            )
            "POST /api/client/auth/email/request" -> {
                val email = request.optString("email").trim().lowercase()
                if (account(email) != null || registrationEnabled) {
                    val code = (100_000 + random.nextInt(900_000)).toString()
                    codes[email] = code
                    outbox[email] = code
                    println("account stand-in: sign-in code $code for $email")
                }
                ok(JSONObject().put("message", "Если адрес можно использовать для входа, код отправлен на почту."))
            }
            "POST /api/client/auth/email/verify" -> {
                val email = request.optString("email").trim().lowercase()
                if (!codes.remove(email, request.optString("code"))) return error(400, "Неверный или уже использованный код")
                val account = account(email) ?: register(request.optString("name"), email, "email")
                    ?: return error(403, "Регистрация закрыта")
                signIn(account)
            }
            "POST /api/client/auth/yandex/start", "POST /api/client/auth/telegram/start" -> {
                val account = token?.let { tokens[it] ?: return error(401, "Нужно войти заново") }
                val ticket = UUID.randomUUID().toString()
                tickets[ticket] = Ticket(provider, request.optString("app_code_challenge"), account)
                val page = if (provider == "yandex") "https://oauth.yandex.ru/authorize" else "https://oauth.telegram.org/auth"
                ok(JSONObject().put("authorization_url", "$page?state=$ticket"))
            }
            "POST /api/client/auth/yandex/exchange", "POST /api/client/auth/telegram/exchange" -> {
                val ticket = tickets.remove(request.optString("ticket"))?.takeIf { it.provider == provider }
                    ?: return error(400, "Билет входа не найден или уже использован")
                val verifier = MessageDigest.getInstance("SHA-256").digest(request.optString("code_verifier").toByteArray())
                if (Base64.getUrlEncoder().withoutPadding().encodeToString(verifier) != ticket.challenge) {
                    return error(400, "Код подтверждения не совпадает")
                }
                val account = ticket.account?.also { it.getJSONArray("auth_providers").put(provider) }
                    ?: accounts.firstOrNull { provider in providers(it) }
                    ?: register("", null, provider)
                    ?: return error(403, "Регистрация закрыта")
                signIn(account)
            }
            "GET /api/client/me" -> tokens[token.orEmpty()]?.let(::ok) ?: error(401, "Нужно войти заново")
            "GET /api/client/auth/logout" -> tokens.remove(token.orEmpty())?.let { 200 to "" } ?: error(401, "Нужно войти заново")
            else -> 404 to ""
        }
    }

    private fun account(email: String) = accounts.firstOrNull { it.optString("email").equals(email, true) }

    private fun providers(account: JSONObject) = account.getJSONArray("auth_providers").let { array ->
        (0 until array.length()).map(array::getString)
    }

    private fun register(name: String, email: String?, provider: String): JSONObject? {
        if (!registrationEnabled) return null
        val username = "user${accounts.size + 1}"
        return JSONObject().put("email", email ?: JSONObject.NULL).put("name", name).put("username", username)
            .put("status", "active").put("expire", JSONObject.NULL).put("used_traffic", 0).put("data_limit", JSONObject.NULL)
            .put("subscription_url", "/sub/$username").put("auth_providers", JSONArray().put(provider))
            .also { accounts += it }
    }

    private fun signIn(account: JSONObject): Pair<Int, String> {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        return ok(JSONObject().put("access_token", token))
    }

    private fun ok(body: JSONObject) = 200 to body.toString()
    private fun error(status: Int, detail: String) = status to JSONObject().put("detail", detail).toString()
}
