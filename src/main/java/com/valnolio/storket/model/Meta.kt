/*
 * Per-payload metadata where only maxIdx is declared non-null; every other setting may be absent.
 */
package com.valnolio.storket.model

data class Meta(val interval: Int?, val maxIdx: Int, val key: Key?, val maxBlobCount: Int?, val maxStorageCount: Int?, val minStorageIdx: Int?, val pingRatio: Int?)
