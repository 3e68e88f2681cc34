/*
 * Runs the library as a caller would: collects init() and prints each object on its own line until
 * stopped. Arguments: initURL pingURL accountId channelSlug [modeType] [storketURL].
 */
package com.valnolio.storket

import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
    val mode = args.getOrNull(4)?.let { type -> Storket.Mode.entries.first { it.type == type } }
        ?: Storket.Mode.STORKET
    StorketImpl(args.getOrNull(5), args[0], args[1], args[2], args[3], mode)
        .init()
        .collect { println(it) }
}
