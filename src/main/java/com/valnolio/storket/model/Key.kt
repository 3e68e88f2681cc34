/*
 * Pairs an id string with an expiry time held as a Double.
 */
package com.valnolio.storket.model

data class Key(val expireAt: Double, val id: String)
