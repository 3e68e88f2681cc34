/*
 * Wraps the initial metadata as the single meta field of a startup payload.
 */
package com.valnolio.storket.model

data class InitialPayload(val meta: InitialMeta)
