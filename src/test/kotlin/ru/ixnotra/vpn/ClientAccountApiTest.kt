/*
 * Tests ClientAccountApi's sign-in, account, ticket and logout calls against an HttpsStandIn that
 * holds an AccountService in the temporary folder. The API calls take no server address, so each
 * test calls serve before them. serve also hands back the AccountService whose outbox the tests
 * read for emailed codes. Failures come back as AccountApiException, whose statusCode and message
 * the tests compare.
 */
package ru.ixnotra.vpn

import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixnotra.vpn.ClientAccountApi.AccountApiException
import stubs.AccountService
import stubs.HttpsStandIn

@RunWith(RobolectricTestRunner::class)
class ClientAccountApiTest {
    @get:Rule val folder = TemporaryFolder()
    private var standIn: HttpsStandIn? = null

    /**
     * Builds one stored account record; the providers vararg becomes auth_providers, and
     * data_limit 1 shl 30 is 1073741824.
     */
    private fun account(email: String, subscription: String, vararg providers: String) = JSONObject()
        .put("email", email).put("name", "Анна").put("username", email.substringBefore('@')).put("status", "active")
        .put("expire", "2027-01-01T00:00:00Z").put("used_traffic", 1024).put("data_limit", 1L shl 30)
        .put("subscription_url", subscription).put("auth_providers", JSONArray(providers.toList()))

    /**
     * Anna's subscription is relative, while foreign points at another HTTPS host and odd uses
     * ftp; these three drive the expected URL and the two subscription errors below.
     */
    private fun serve(service: AccountService = AccountService(
        accounts = listOf(
            account("anna@example.com", "sub/anna", "email", "yandex", "email", ""),
            account("foreign@example.com", "https://evil.example/sub/x"),
            account("odd@example.com", "ftp://service.example/sub/y"),
        ),
    )): AccountService {
        // Closes the previous HttpsStandIn so that one test can call serve several times;
        // readsSignInOptions calls it three times.
        standIn?.close()
        return HttpsStandIn(folder.root, service).also { standIn = it }.accounts
    }

    @After
    fun stop() {
        standIn?.close()
    }

    /**
     * getValue throws NoSuchElementException if no code reached the outbox for this email, so a
     * failed request surfaces here.
     */
    private fun signIn(service: AccountService, email: String, name: String? = null): String {
        ClientAccountApi.requestEmailCode(email, name)
        return ClientAccountApi.verifyEmailCode(email, service.outbox.getValue(email), name)
    }

    /**
     * Returns null when the call succeeds, so an assertion on ?.message then compares against
     * null.
     */
    private fun failure(call: () -> Unit) = runCatching(call).exceptionOrNull()

    /**
     * PKCE S256 challenge: the SHA-256 digest of the verifier, base64url-encoded without padding.
     */
    private fun challenge(verifier: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    /**
     * Takes everything after "state=", so the login URL must end with the state parameter for this
     * to yield the bare ticket.
     */
    private fun ticket(url: String) = URL(url).query.substringAfter("state=")

    @Test
    fun readsSignInOptions() {
        // Only Yandex is switched off, which the expected AuthOptions shows as its second field
        // being false.
        serve(AccountService(yandexEnabled = false, message = "Технические работы"))
        assertEquals(
            ClientAccountApi.AuthOptions(true, false, true, true, "Технические работы"),
            ClientAccountApi.authOptions(),
        )
        serve(AccountService(message = null))
        assertNull(ClientAccountApi.authOptions().message)
        // A whitespace-only message reads as null, just as an absent one does.
        serve(AccountService(message = " "))
        assertNull(ClientAccountApi.authOptions().message)
    }

    @Test
    fun signsInByEmailCodeAndReadsAccount() {
        val service = serve()
        val account = ClientAccountApi.account(signIn(service, "anna@example.com"))
        assertEquals(
            ClientAccountApi.Account(
                "anna@example.com", "Анна", setOf("email", "yandex"), "anna", "active", "2027-01-01T00:00:00Z",
                1024, 1L shl 30, "https://service.example/sub/anna",
            ),
            account,
        )
        // The padded name is expected back trimmed, and the new user's subscription URL is built
        // from the username the service assigned.
        val registered = ClientAccountApi.account(signIn(service, "new@example.com", "  Пётр Иванов "))
        assertEquals("Пётр Иванов", registered.name)
        assertEquals("https://service.example/sub/${registered.username}", registered.subscriptionUrl)
        assertEquals(
            "Ссылка подписки ведёт на неожиданный сервер",
            failure { ClientAccountApi.account(signIn(service, "foreign@example.com")) }?.message,
        )
        assertEquals(
            "Сервер вернул неизвестный формат ссылки подписки",
            failure { ClientAccountApi.account(signIn(service, "odd@example.com")) }?.message,
        )
    }

    @Test
    fun reportsServiceErrors() {
        serve()
        ClientAccountApi.requestEmailCode("anna@example.com", null)
        // A wrong code gives 400 together with the service's own message text.
        val wrong = failure { ClientAccountApi.verifyEmailCode("anna@example.com", "000000", null) } as AccountApiException
        assertEquals(400 to "Неверный или уже использованный код", wrong.statusCode to wrong.message)
        serve(AccountService(emailEnabled = false))
        // With email sign-in off, the 404 carries the generic message with the status code in
        // parentheses.
        val empty = failure { ClientAccountApi.requestEmailCode("anna@example.com", null) } as AccountApiException
        assertEquals(404 to "Ошибка запроса (404)", empty.statusCode to empty.message)
    }

    @Test
    fun signsInAndLinksWithYandexAndTelegram() {
        val service = serve()
        val yandex = ClientAccountApi.startYandexLogin(challenge("verifier-1"), null)
        assertEquals("oauth.yandex.ru", URL(yandex).host)
        // A mismatched verifier is refused, and a fresh login is then started for the exchange
        // that succeeds.
        assertTrue(failure { ClientAccountApi.exchangeYandexTicket(ticket(yandex), "other") } is AccountApiException)
        val again = ClientAccountApi.startYandexLogin(challenge("verifier-2"), null)
        val yandexToken = ClientAccountApi.exchangeYandexTicket(ticket(again), "verifier-2")
        assertEquals("anna", ClientAccountApi.account(yandexToken).username)

        val token = signIn(service, "new@example.com")
        assertFalse("telegram" in ClientAccountApi.account(token).authProviders)
        // Passing an existing token links Telegram to that account rather than signing in; the
        // exchange result is ignored and the account's providers are checked instead.
        val telegram = ClientAccountApi.startTelegramLogin(challenge("verifier-3"), token)
        assertEquals("oauth.telegram.org", URL(telegram).host)
        ClientAccountApi.exchangeTelegramTicket(ticket(telegram), "verifier-3")
        assertTrue("telegram" in ClientAccountApi.account(token).authProviders)
    }

    @Test
    fun logsOut() {
        val token = signIn(serve(), "anna@example.com")
        ClientAccountApi.logout(token)
        // The token from before logout is refused with 401.
        assertEquals(401, (failure { ClientAccountApi.account(token) } as AccountApiException).statusCode)
    }
}
