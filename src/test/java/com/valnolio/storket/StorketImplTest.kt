/*
 * One test a job of StorketImpl.init(), collected as a caller collects it, against a MockWebServer
 * that answers the init, blob and ping paths; then the rules those jobs rest on.
 */
package com.valnolio.storket

import com.valnolio.storket.util.OkHttpUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Headers
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * JUnit builds a new instance for each test, so every test starts with its own server, empty path
 * log, connection count and routes.
 */
class StorketImplTest {
    private val server = MockWebServer()
    /** Every requested path with its query, in order. */
    private val paths = CopyOnWriteArrayList<String>()
    /** Requests that came on a new connection. */
    private val connections = AtomicInteger()
    /** Answers by path; the last one of a path is repeated, a path with none answers 404. */
    private val routes = ConcurrentHashMap<String, ConcurrentLinkedDeque<MockResponse>>()

    @Before
    fun start() {
        // Logs each request, counts new connections, then answers by the path with its query cut
        // off, so the changing ts query never affects routing.
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                paths.add(request.path)
                // MockWebServer numbers requests within a connection from 0, so this counts
                // connections, not requests.
                if (request.sequenceNumber == 0) connections.incrementAndGet()
                val answers = routes[request.path.substringBefore('?')] ?: return MockResponse().setResponseCode(404)
                // Queued answers are used up one by one until one is left, which then repeats;
                // with serve(path, 500, init) the first request gets 500 and every later one gets
                // init.
                return if (answers.size > 1) answers.poll() else answers.peek()
            }
        })
        server.start()
        // Pings get an empty 200 in every test, so they never end up on the 404 route.
        serve("/ping", MockResponse())
    }

    @After
    fun stop() = server.shutdown()

    private fun serve(path: String, vararg answers: MockResponse) {
        routes[path] = ConcurrentLinkedDeque(answers.toList())
    }

    private fun json(body: String) = MockResponse().setBody(body)

    /**
     * ${'$'} writes a literal dollar sign, so the template keeps its ${channelSlug}-style
     * placeholders; with key k1, storket mode and minStorageIdx 2 it becomes /demo/storket/k1/2/0.
     */
    private fun init(interval: Int = 1, minStorageIdx: Int = 0) = json(
        """{"meta": {"key": {"id": "k1", "expireAt": 0}, "interval": $interval, "maxIdx": 1, "pingRatio": 3,
        "template": "${server.url("/")}${'$'}{channelSlug}/${'$'}{type}/${'$'}{key}/${'$'}{storageIdx}/${'$'}{blobIdx}",
        "maxBlobCount": 1, "maxStorageCount": 1, "minStorageIdx": $minStorageIdx}}"""
    )

    /**
     * Each pair becomes an object with __id and __expireAt in __data, and meta is put in raw as
     * __meta.
     */
    private fun blob(meta: String, vararg objects: Pair<String, Long>) = json(
        """{"__data": [${objects.joinToString { (id, expireAt) -> """{"__id": "$id", "__expireAt": $expireAt}""" }}],
        "__meta": $meta}"""
    )

    /**
     * A null storketURL selects template mode through /init; a URL selects fixed-URL mode.
     */
    private fun storket(storketURL: String? = null, mode: Storket.Mode = Storket.Mode.STORKET) =
        StorketImpl(storketURL, server.url("/init").toString(), server.url("/ping").toString(), "acc", "demo", mode)

    /** Collects init() in a job until done says so or the time is up, then cancels it. */
    private fun collect(
        storket: Storket,
        millis: Long = 8000,
        done: (List<String>) -> Boolean
    ): List<String> = runBlocking {
        // A thread-safe list, since done reads it while the job is still appending.
        val ids = CopyOnWriteArrayList<String>()
        val job = launch { storket.init().collect { ids.add(it.get("__id").asString) } }
        // Running out of time gives null instead of throwing, so the assertions still see what was
        // collected.
        withTimeoutOrNull(millis) { while (!done(ids)) delay(50) }
        // Without this cancel, runBlocking would wait for the polling job to end.
        job.cancel()
        ids
    }

    /**
     * Counts requests to one path, whatever their query.
     */
    private fun requests(path: String) = paths.count { it.substringBefore('?') == path }

    @Test
    fun templateModeLoadsSettingsAndPollsTheTemplate() {
        serve("/init", init(minStorageIdx = 2))
        // No Date header in the answer, so an object long expired is not dropped for age.
        serve("/demo/storket/k1/2/0", blob("{}", "a" to 0L))
        assertEquals(listOf("a"), collect(storket()) { it.isNotEmpty() })
        assertEquals("/init?accountId=acc&channelSlug=demo", paths.first())
        // The template fetch carries a ts query, so only its prefix is matched.
        assertTrue(paths.any { it.startsWith("/demo/storket/k1/2/0?ts=") })
        // Taking the first object ends the flow at once, and an error thrown by the collector
        // reaches the caller.
        assertEquals("a", runBlocking { withTimeout(3000) { storket().init().first() } }.get("__id").asString)
        val error = runCatching {
            runBlocking { withTimeout(3000) { storket().init().collect { throw IllegalStateException("caller") } } }
        }.exceptionOrNull()
        assertEquals("caller", error?.message)
    }

    @Test
    fun fixedUrlModePollsTheUrlAsGivenWithoutInit() {
        serve("/fixed", blob("{}", "a" to 0L))
        assertEquals(listOf("a"), collect(storket(server.url("/fixed").toString())) { it.isNotEmpty() })
        assertTrue("/fixed" in paths)
        assertEquals(0, requests("/init"))
    }

    @Test
    fun objectsComeOncePerIdAndNotWhenExpiredBeforeTheResponseDate() {
        // These epoch millis equal the Date header set below; "old" expired one second before that
        // date and must be dropped.
        val date = 784111777000L
        serve("/fixed", blob("""{"interval": 1}""", "a" to date, "old" to date - 1000)
            .setHeader("Date", "Sun, 06 Nov 1994 08:49:37 GMT"))
        // Waiting for three fetches of the same blob shows that "a" is not emitted again on
        // repeats.
        val ids = collect(storket(server.url("/fixed").toString())) { requests("/fixed") >= 3 }
        assertEquals(listOf("a"), ids)
    }

    @Test
    fun metaKeyAppliesToTheNextRequestAndANullKeyKeepsIt() {
        serve("/init", init())
        serve("/demo/storket/k1/0/0", blob("""{"key": {"id": "k2", "expireAt": 0}}""", "a" to 0L))
        serve("/demo/storket/k2/0/0", blob("{}", "b" to 0L))
        // The k1 blob's meta switches the key to k2 for the next request; the k2 blob has no key
        // in its meta, so polling stays on k2 and that path is hit at least twice.
        assertEquals(listOf("a", "b"), collect(storket()) { requests("/demo/storket/k2/0/0") >= 2 })
        assertTrue(requests("/demo/storket/k2/0/0") >= 2)
    }

    @Test
    fun pingCarriesAccountAndChannel() {
        serve("/init", init())
        collect(storket()) { "/ping?accountId=acc&channelSlug=demo" in paths }
        assertTrue("/ping?accountId=acc&channelSlug=demo" in paths)
    }

    @Test
    fun statsModePutsItsTypeInThePathAndPollsEachSecond() {
        // The interval is 60, yet two stats fetches are expected within 10 seconds, so stats mode
        // must not wait for it.
        serve("/init", init(interval = 60))
        collect(storket(mode = Storket.Mode.STATS), 10000) { requests("/demo/stats/k1/0/0") >= 2 }
        assertTrue(requests("/demo/stats/k1/0/0") >= 2)
    }

    @Test
    fun initIsRetriedAfterAFailure() {
        // The first init gets 500 and the retry gets the settings, so exactly two init requests
        // are expected.
        serve("/init", MockResponse().setResponseCode(500), init())
        serve("/demo/storket/k1/0/0", blob("{}", "a" to 0L))
        assertEquals(listOf("a"), collect(storket(), 15000) { it.isNotEmpty() })
        assertEquals(2, requests("/init"))
    }

    @Test
    fun failedFetchesAreSkippedAndPollingGoesOn() {
        serve("/init", init())
        // A failed answer with a body holds its connection until the response is closed.
        fun failed(code: Int) = MockResponse().setResponseCode(code).setBody("no")
        // Four failed answers come before the blob; at most three connections shows each failed
        // response was closed so its connection could be reused.
        serve("/demo/storket/k1/0/0", failed(404), failed(404), failed(500), failed(500), blob("{}", "a" to 0L))
        assertEquals(listOf("a"), collect(storket(), 8000) { it.isNotEmpty() })
        assertEquals(1, requests("/init"))
        assertTrue("failed fetches hold their connections: ${connections.get()}", connections.get() <= 3)
    }

    @Test
    fun dateHeaderIsReadAsEpochMillisOrNullWhenAbsent() {
        // Builds a Response by hand, with no network, to test the header parsing alone.
        fun response(vararg headers: String) = Response.Builder()
            .request(Request.Builder().url(server.url("/")).build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK").headers(Headers.of(*headers)).build()
        // Brings OkHttpUtil's dateHeader extension into scope.
        with(OkHttpUtil) {
            assertEquals(784111777000L, response("Date", "Sun, 06 Nov 1994 08:49:37 GMT").dateHeader)
            assertNull(response().dateHeader)
        }
    }
}
