/*
 * Byte-array callback that ignores every chunk it receives and returns at once.
 */
package com.braroza.cosmoviewerng

object TcpVideoDataSink: (ByteArray) -> Unit {
    override fun invoke(data: ByteArray) = Unit
}
