/*
 * Closes the channel taken from a ChannelHolder each time run is called.
 */
package dev.ide.lsp.impl

internal class CloseChannelAction(
    private val channelHolder: ChannelHolder<*>,
) {
    fun run() {
        channelHolder.channel().close()
    }
}
