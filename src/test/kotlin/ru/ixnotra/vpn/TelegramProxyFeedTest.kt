package ru.ixnotra.vpn

import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixnotra.vpn.TelegramProxyFeed.Entry
import stubs.HttpsStandIn

@RunWith(RobolectricTestRunner::class)
class TelegramProxyFeedTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var github: HttpsStandIn
    /**
     * A 32-character hex secret; base64 below is a secret in base64 form, which the parser must
     * also accept.
     */
    private val hex = "0123456789abcdef0123456789abcdef"
    private val base64 = "7gAAAAAAAAAAAAAAAAAAAABnb29nbGUuY29t"

    @Before
    fun start() {
        github = HttpsStandIn(folder.root)
    }

    @After
    fun stop() = github.close()

    /**
     * Writes a file under the folder at the repository path that fetch is expected to request.
     */
    private fun serve(path: String, text: String) = File(folder.root, path).apply { parentFile.mkdirs() }.writeText(text)

    @Test
    fun fetchesListFromGithubBlobOrRawLink() {
        serve("owner/repo/main/lists/proxies.md", "- tg://proxy?server=1.2.3.4&port=443&secret=$hex\n")
        val expected = listOf(Entry("1.2.3.4", 443, hex))
        assertEquals(expected, TelegramProxyFeed.fetch("https://github.com/owner/repo/blob/main/lists/proxies.md"))
        assertEquals(expected, TelegramProxyFeed.fetch("https://raw.githubusercontent.com/owner/repo/main/lists/proxies.md"))
    }

    @Test
    fun fetchRefusesWhatItCannotUse() {
        serve("owner/repo/main/empty.txt", "no links here")
        // Each source maps to the exact error message it must give, and a missing file gives just
        // "404".
        val failures = mapOf(
            "https://github.com/owner/repo/blob/main/empty.txt" to "В списке не нашлось ссылок MTProto",
            "http://github.com/owner/repo/blob/main/empty.txt" to "Источник должен использовать HTTPS",
            "https://gitlab.com/owner/repo/blob/main/empty.txt" to "Нужна ссылка на GitHub",
            "https://github.com/owner/repo/tree/main/empty.txt" to
                "Нужна ссылка на файл: github.com/<владелец>/<репозиторий>/blob/<ветка>/<путь>",
            "https://raw.githubusercontent.com/owner/repo/main/missing.txt" to "404",
        )
        failures.forEach { (source, message) ->
            assertEquals(source, message, runCatching { TelegramProxyFeed.fetch(source) }.exceptionOrNull()?.message)
        }
    }

    @Test
    fun findsProxiesInText() {
        // HTML-escaped &amp;, the t.me form and a dd-prefixed secret are accepted, and the
        // repeated proxy.example link counts once. Dropped: an underscore in the host, port 70000,
        // a short secret, and any host other than Telegram's.
        val text = """
            <a href="tg://proxy?server=proxy.example&amp;port=443&amp;secret=$hex">one</a>
            [two](https://t.me/proxy?server=2.2.2.2&port=8443&secret=dd$hex).
            again: tg://proxy?server=proxy.example&port=443&secret=$hex, and tg://proxy?server=b.example&port=1&secret=$base64;
            dropped: tg://proxy?server=bad_host&port=443&secret=$hex tg://proxy?server=c.example&port=70000&secret=$hex
            tg://proxy?server=d.example&port=443&secret=short https://example.com/proxy?server=e.example&port=443&secret=$hex
        """.trimIndent()
        assertEquals(
            listOf(Entry("proxy.example", 443, hex), Entry("2.2.2.2", 8443, "dd$hex"), Entry("b.example", 1, base64)),
            TelegramProxyFeed.parse(text),
        )
    }

    @Test
    fun keepsAndRestoresList() {
        val entries = listOf(Entry("proxy.example", 443, hex), Entry("2.2.2.2", 8443, base64))
        assertEquals(entries, TelegramProxyFeed.fromJson(TelegramProxyFeed.toJson(entries)))
        // Port 0 and the bare 7 are skipped, while the valid record is kept.
        val stored = """[{"server":"a.example","port":443,"secret":"$hex"},{"server":"a.example","port":0,"secret":"$hex"},7]"""
        assertEquals(listOf(Entry("a.example", 443, hex)), TelegramProxyFeed.fromJson(stored))
        // Text that is not JSON gives an empty list, not an exception.
        assertEquals(emptyList<Entry>(), TelegramProxyFeed.fromJson("not json"))
    }

    @Test
    fun opensProxyInTelegram() {
        // The secret is percent-encoded in the URI, so + becomes %2B and = becomes %3D.
        assertEquals(
            "tg://proxy?server=proxy.example&port=443&secret=ab%2Bc%3D",
            Entry("proxy.example", 443, "ab+c=").telegramUri().toString(),
        )
    }
}
