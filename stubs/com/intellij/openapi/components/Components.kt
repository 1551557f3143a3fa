// Stand-in for the IntelliJ Platform component managers: services from plugin.xml created on first request,
// light services marked with @Service, a message bus with the declared listeners, and disposal in reverse order.
package com.intellij.openapi.components

import com.intellij.ide.plugins.PluginXml
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}

interface ComponentManager : Disposable {
    fun <T> getService(serviceClass: Class<T>): T?
    val messageBus: MessageBus
    val isDisposed: Boolean
}

abstract class ComponentManagerImpl(private val level: String, parentBus: MessageBus?) : UserDataHolderBase(), ComponentManager {
    private val services = LinkedHashMap<String, Any>()
    private val listeners = HashMap<String, Any>()
    private val listenerDeclarations = if (level == "project") PluginXml.projectListeners else PluginXml.applicationListeners
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile
    override var isDisposed = false
        protected set

    override val messageBus = MessageBus(parentBus) { topic -> declaredListeners(topic) }

    private fun declaredListeners(topic: Topic<*>): List<Any> = synchronized(listeners) {
        listenerDeclarations.filter { it["topic"] == topic.listenerClass.name }.map { declaration ->
            val className = declaration["class"]!!
            listeners.getOrPut(className) { PluginXml.instantiate(className, this) }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> getService(serviceClass: Class<T>): T? {
        synchronized(services) {
            services[serviceClass.name]?.let { return it as T }
            if (isDisposed) return null
            val declaration = PluginXml.extensions("com.intellij.${level}Service").firstOrNull {
                (it["serviceInterface"] ?: it["serviceImplementation"]) == serviceClass.name
            }
            // Any class annotated with Service is created at either level here, whatever levels
            // the annotation names; the platform checks them.
            val implementation = declaration?.get("serviceImplementation")
                ?: serviceClass.name.takeIf { serviceClass.isAnnotationPresent(Service::class.java) }
                ?: return null
            val service = PluginXml.instantiate(implementation, this, coroutineScope)
            services[serviceClass.name] = service
            return service as T
        }
    }

    override fun dispose() {
        isDisposed = true
        coroutineScope.cancel()
        val created = synchronized(services) { services.values.toList().asReversed() }
        created.filterIsInstance<Disposable>().forEach { Disposer.dispose(it) }
        messageBus.dispose()
    }
}

fun serviceNotFoundError(componentManager: ComponentManager, key: Class<*>): Nothing =
    throw IllegalStateException("Cannot find service ${key.name} in $componentManager")

/**
 * A missing service ends in a NullPointerException from !! here, unlike the platform, which throws
 * through serviceNotFoundError.
 */
inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)!!

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)!!
