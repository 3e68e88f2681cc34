/*
 * Polls remote endpoints for JSON objects and streams each new object to whoever collects init.
 * When no fixed storketURL is given, init first loads settings from initURL. It then merges two
 * endless loops: a ping loop that ticks every second and a fetch loop. The fields key, storage and
 * blob bounds, interval and pingRatio are shared by both loops and are refreshed from the meta of
 * every fetched payload, so the next request builds its URL from the newest values. Objects are
 * sent only once per "__id" and are dropped when their "__expireAt" is older than the response
 * date.
 */
package com.valnolio.storket

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.valnolio.storket.model.InitialMeta
import com.valnolio.storket.model.InitialPayload
import com.valnolio.storket.model.Meta
import com.valnolio.storket.model.StorketPayload
import com.valnolio.storket.util.Logger
import com.valnolio.storket.util.OkHttpUtil
import java.io.IOException
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * A non-empty storketURL is fetched as given, and the meta fetch and the URL template are skipped;
 * a null or empty one means the template from initURL builds every fetch URL.
 */
class StorketImpl(
    storketURL: String?,
    initURL: String,
    pingURL: String,
    accountId: String,
    channelSlug: String,
    mode: Storket.Mode = Storket.Mode.STORKET
) : Storket(storketURL, initURL, pingURL, accountId, channelSlug, mode) {

    /**
     * Ids of objects already handled. The pool only grows and survives init retries, so an object
     * returned by later fetches is never sent twice.
     */
    private val idPool: MutableSet<String> = mutableSetOf()
    /**
     * Both stay empty until the meta fetch fills them; generateURL puts them into the URL.
     */
    private var key: String = ""
    private var template: String = ""
    private var maxStorageIdx: Int = 0
    private var minStorageIdx: Int = 0
    private var maxBlobIdx: Int = 0
    /**
     * The ping fires on roughly one tick in pingRatio when a fixed storketURL is used.
     */
    private var pingRatio: Int = 3
    /**
     * Seconds between fetches when the mode is not STATS.
     */
    private var interval: Int = 3
    private var initialized: Boolean = false
    /**
     * Connect and read each time out after TIMEOUT, 10 s.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
            .build()
    }
    private val gson: Gson by lazy { Gson() }

    override fun init(): Flow<JsonObject> {
        return flow {
            Logger.d(TAG, "init storket")
            // This runs only when no fixed URL is set. A failure here throws into the catch
            // below, which restarts the whole flow.
            if (storketURL.isNullOrEmpty()) {
                val metaResult = fetchMeta()
                setInitialMetaValues(metaResult.meta)
                initialized = true
            }
            // Only payload objects reach the collector; every other message from the merged
            // loops is dropped.
            emitAll(
                merge(
                    pingFlow(),
                    injectionsFlow()
                )
                    .mapNotNull { it as? StorketMessages.PayloadMessage }
                    .map { it.data }
            )
        }.catch { e ->
            if (e !is Exception) throw e
            // Only failures from above reach here; the collector's own error or early stop, such
            // as first(), passes on to the caller.
            e.printStackTrace()
            Logger.e(TAG, "ex ${e.message}")
            // retry the whole initialization after a pause
            delay(5000)
            // The restarted flow fetches meta again. idPool keeps the ids it has already seen.
            emitAll(init())
        }.catch { it.printStackTrace() }
    }

    /**
     * Example: with a storketURL and pingRatio 3, getRandomNumberCeil gives 1 to 3, so about a
     * third of the ticks ping. Without a storketURL, every tick pings.
     */
    private fun pingFlow(): Flow<StorketMessages> = channelFlow {
        while (currentCoroutineContext().isActive) {
            Logger.d(TAG, "ping interval execution")
            // The call runs as a child coroutine, so a slow request does not delay the next tick.
            executeAsync {
                val pingDraw = getRandomNumberCeil(pingRatio)
                if (storketURL.isNullOrEmpty() || pingDraw == 1) {
                    pingChannelSlug()
                }
            }
            delay(1000)
        }
    }

    private fun injectionsFlow(): Flow<StorketMessages> = channelFlow {
        while (currentCoroutineContext().isActive) {
            Logger.d(TAG, "fetch interval execution, context=${currentCoroutineContext()}")
            executeAsync {
                // Child coroutines send through the channel of the enclosing channelFlow.
                proceedFetchInjection(storketURL.takeUnless { it.isNullOrEmpty() }) { send(it) }
            }
            Logger.d(TAG, "execute sleep delay")
            if (mode == Storket.Mode.STATS) {
                delay(1000)
            } else {
                // interval is read again on each pass, so meta updates apply to the next wait.
                // Example: interval 5 waits 5000 ms, and 0 or a negative value waits 1000 ms.
                delay(if (interval > 0) interval * 1000L else 1000L)
            }
        }
    }

    /**
     * Exceptions from block are printed and swallowed. A failed fetch or ping therefore neither
     * ends the loop nor triggers the retry in init.
     */
    private fun <T> ProducerScope<T>.executeAsync(block: suspend () -> Unit) {
        launch {
            try {
                block()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private suspend fun proceedFetchInjection(
        url: String?,
        send: suspend (StorketMessages.PayloadMessage) -> Unit
    ) {
        // Example: minStorageIdx 2 and maxStorageIdx 4 give a storage index from 2 to 5, and
        // maxBlobIdx 3 gives a blob index from 0 to 2.
        fetchInjection(
            url,
            storageIdx = getRandomStorageNumber(minStorageIdx, maxStorageIdx),
            blobIdx = getRandomNumber(maxBlobIdx)
        )?.apply {
            Logger.d(TAG, "fetched injection, date $responseTimestamp")
            // Meta is applied before filtering, so the next request already uses the new bounds
            // and key.
            updateMetaValues(storketPayload.meta)
            storketPayload.data
                .filter { idPool.add(it.getStorketId()) }
                .filter { responseTimestamp == null || it.getExpireAt() >= responseTimestamp }
                .onEach { send(StorketMessages.PayloadMessage(data = it)) }
        }
    }

    private fun setInitialMetaValues(initialMeta: InitialMeta) {
        key = initialMeta.key.id
        template = initialMeta.template
        maxStorageIdx = initialMeta.maxStorageCount
        minStorageIdx = initialMeta.minStorageIdx
        maxBlobIdx = initialMeta.maxBlobCount
        interval = initialMeta.interval
        pingRatio = initialMeta.pingRatio
    }

    /**
     * A null field keeps the current value. template is set only at init.
     */
    private fun updateMetaValues(meta: Meta) {
        key = meta.key?.id ?: key
        maxStorageIdx = meta.maxStorageCount ?: maxStorageIdx
        minStorageIdx = meta.minStorageIdx ?: minStorageIdx
        maxBlobIdx = meta.maxBlobCount ?: maxBlobIdx
        interval = meta.interval ?: interval
        pingRatio = meta.pingRatio ?: pingRatio
    }

    private suspend fun fetchInjection(
        url: String?, storageIdx: Int, blobIdx: Int
    ): StorketResponse? {
        // The fixed URL wins over the template, and then the random indices go unused.
        val request = Request.Builder().url(url ?: generateURL(storageIdx, blobIdx)).build()
        val response = withContext(Dispatchers.IO) { client.newCall(request).execute() }
        // A failed answer's body is not read, so it is closed here to free the connection.
        if (!response.isSuccessful) response.close()
        return if (response.isSuccessful) {
            val responseDate = with(OkHttpUtil) { response.dateHeader }
            StorketResponse(responseDate, gson.fromJson(response.body()?.string(), StorketPayload::class.java))
        } else if(response.code() == 404 || response.code() == 405){
            null
        } else {
            throw IllegalArgumentException("template is invalid!")
        }
    }

    /**
     * Fails with an exception on any non-2xx status, which sends init into its 5 s retry.
     */
    private suspend fun fetchMeta(): InitialPayload {
        val request = Request.Builder()
            .url("$initURL?accountId=$accountId&channelSlug=$channelSlug").build()
        val response = withContext(Dispatchers.IO) { client.newCall(request).execute() }
        // A failed answer's body is not read, so it is closed here to free the connection.
        if (!response.isSuccessful) response.close()
        return if (response.isSuccessful) {
            gson.fromJson(response.body()?.string(), InitialPayload::class.java)
        } else {
            throw IllegalArgumentException("initURL is invalid!")
        }
    }

    private data class StorketResponse(
        val responseTimestamp : Long?,
        val storketPayload: StorketPayload
    )

    /**
     * Messages produced by the loops. Only PayloadMessage carries data to the collector.
     */
    sealed class StorketMessages {
        object PING : StorketMessages()
        data class PayloadMessage(val data: JsonObject) : StorketMessages()
    }

    private fun getRandomNumber(maxIdx: Int): Int {
        return Math.floor(Math.random() * maxIdx).roundToInt()
    }

    private fun getRandomStorageNumber(minIdx: Int, maxIdx: Int): Int {
        return (minIdx + Math.floor(Math.random() * maxIdx)).toInt()
    }

    /**
     * Example: maxNumber 3 maps random values above 0 and up to 1 to 1, 2 or 3.
     */
    private fun getRandomNumberCeil(maxNumber: Int): Int {
        return Math.ceil(Math.random() * maxNumber).toInt()
    }

    /**
     * The request is sent without waiting. The body is closed without being read, and the result
     * changes nothing.
     */
    private fun pingChannelSlug() {
        val request = Request.Builder()
            .url("$pingURL?accountId=$accountId&channelSlug=$channelSlug").build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

    companion object {
        private const val TIMEOUT: Long = 10000
        private val TAG: String = StorketImpl::class.java.simpleName
    }

    /**
     * Each literal placeholder such as ${key} is replaced by its value. The current epoch
     * milliseconds are added as ts, so every URL differs. Example: ".../${storageIdx}/${blobIdx}"
     * with indices 2 and 0 becomes ".../2/0?ts=…".
     */
    private fun generateURL(storageIdx: Int, blobIdx: Int): String {
        return template.replace("\${channelSlug}", channelSlug)
            .replace("\${type}", mode.type)
            .replace("\${key}", key)
            .replace("\${storageIdx}", storageIdx.toString())
            .replace("\${blobIdx}", blobIdx.toString()) + "?ts=${Date().time}"
    }

    private fun JsonObject.getStorketId(): String {
        // The primitive's JSON form has its quotes removed, so "abc" becomes abc and a number
        // stays as it is.
        return getAsJsonPrimitive("__id").toString().replace("\"", "")
    }

    private fun JsonObject.getExpireAt(): Long {
        // A value that is not numeric throws NumberFormatException here, inside the fetch
        // coroutine.
        return getAsJsonPrimitive("__expireAt").toString().replace("\"", "").toLong()
    }
}
