// Stand-in for Flutter's BinaryMessenger (Flutter's embedding is served by no registry here): it
// keeps each channel's handler by name, and send plays the Flutter side, delivering a call on a
// named channel and handing the reply to the caller's Result.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Without a handler on the channel, the reply is notImplemented, as Flutter answers. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}
