/*
 * Abstract base that holds endpoint URLs, account, channel and mode; subclasses implement init,
 * which emits JSON objects as a flow.
 */
package com.valnolio.storket

import com.google.gson.JsonObject
import kotlinx.coroutines.flow.Flow

abstract class Storket(
    protected val storketURL: String?,
    protected val initURL: String,
    protected val pingURL: String,
    protected val accountId: String,
    protected val channelSlug: String,
    protected val mode: Mode,
) {
    /**
     * Each mode pairs with a lowercase string label kept in type.
     */
    enum class Mode(val type: String) {
        STORKET("storket"),
        INJECTION("injection"),
        CHAT("chat"),
        STATS("stats")
    }

    abstract fun init(): Flow<JsonObject>
}
