/*
 * Writes tagged debug and error lines to standard error, one line a message.
 */
package com.valnolio.storket.util

object Logger {

    fun d(tag: String, message: String) = System.err.println("D/$tag: $message")

    fun e(tag: String, message: String) = System.err.println("E/$tag: $message")
}
