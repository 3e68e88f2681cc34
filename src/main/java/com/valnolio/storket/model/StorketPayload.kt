/*
 * Maps the JSON keys __data and __meta to data and meta through Gson's SerializedName annotations.
 */
package com.valnolio.storket.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class StorketPayload(
    @SerializedName("__data") val data: List<JsonObject>,
    @SerializedName("__meta") val meta: Meta
)
