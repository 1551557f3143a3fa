// Stand-in for the IntelliJ Platform message bus: topics, connections and synchronous publishers. A bus also
// delivers to the listeners that plugin.xml declares for its level, and to the buses of its children.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

open class Topic<L>(val displayName: String, val listenerClass: Class<L>) {
    constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

    override fun toString() = displayName

    companion object {
        @JvmStatic
        fun <L> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
    }
}

interface MessageBusConnection : Disposable {
    fun <L : Any> subscribe(topic: Topic<L>, handler: L)
}

interface SimpleMessageBusConnection : MessageBusConnection

class MessageBus(private val parent: MessageBus?, private val declared: (Topic<*>) -> List<Any>) {
    private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
    private val children = CopyOnWriteArrayList<MessageBus>()

    init {
        parent?.children?.add(this)
    }

    fun dispose() {
        parent?.children?.remove(this)
        subscriptions.clear()
    }

    fun connect(): MessageBusConnection = Connection()

    fun connect(parentDisposable: Disposable): MessageBusConnection =
        Connection().also { Disposer.register(parentDisposable, it) }

    fun connect(scope: CoroutineScope): SimpleMessageBusConnection = Connection().also { connection ->
        scope.coroutineContext[Job]?.invokeOnCompletion { Disposer.dispose(connection) }
    }

    /**
     * Delivery always reaches every child bus: this stub's Topic has no broadcast direction,
     * unlike the platform, where a topic may instead go to parents or to no other bus.
     */
    private fun handlers(topic: Topic<*>): List<Any> =
        declared(topic) + subscriptions.filter { it.first == topic }.map { it.second } + children.flatMap { it.handlers(topic) }

    @Suppress("UNCHECKED_CAST")
    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
            when (method.name) {
                "toString" -> return@newProxyInstance "publisher($topic)"
                "hashCode" -> return@newProxyInstance System.identityHashCode(proxy)
                "equals" -> return@newProxyInstance proxy === args?.get(0)
            }
            for (handler in handlers(topic)) {
                // The first handler that throws ends delivery here, whereas the platform still
                // calls the remaining handlers before it reports the failure.
                try {
                    method.invoke(handler, *(args ?: emptyArray()))
                } catch (e: InvocationTargetException) {
                    throw e.targetException
                }
            }
            null
        } as L

    private inner class Connection : SimpleMessageBusConnection {
        private val mine = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

        override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
            val entry = topic to handler
            mine.add(entry)
            subscriptions.add(entry)
        }

        override fun dispose() {
            subscriptions.removeAll(mine.toSet())
        }
    }
}
