// Stand-in for the IntelliJ Platform plugin loader: reads every META-INF/plugin.xml on the class path and keeps
// what it registers (services, listeners, extensions, actions) so that the stand-in creates exactly those.
package com.intellij.ide.plugins

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class PluginElement(val name: String, val attributes: Map<String, String>, val children: List<PluginElement>, val text: String = "") {
    operator fun get(attribute: String): String? = attributes[attribute]
}

object PluginXml {
    /** Extensions by qualified extension point name, e.g. `com.intellij.projectService`. */
    val extensions: Map<String, List<PluginElement>>
    val applicationListeners: List<PluginElement>
    val projectListeners: List<PluginElement>
    val actions: List<PluginElement>

    init {
        val extensions = LinkedHashMap<String, MutableList<PluginElement>>()
        val appListeners = ArrayList<PluginElement>()
        val projectListeners = ArrayList<PluginElement>()
        val actions = ArrayList<PluginElement>()
        // Only these files are read; unlike the platform loader, xi:include and the config-file of
        // depends entries are not followed.
        val resources = PluginXml::class.java.classLoader.getResources("META-INF/plugin.xml")
        for (url in resources) {
            val root = url.openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }.documentElement
            for (section in root.elements()) {
                when (section.tagName) {
                    "extensions" -> {
                        val ns = section.getAttribute("defaultExtensionNs").ifEmpty { "com.intellij" }
                        for (e in section.elements()) extensions.getOrPut("$ns.${e.tagName}") { ArrayList() }.add(e.toPluginElement())
                    }
                    "applicationListeners" -> section.elements().mapTo(appListeners) { it.toPluginElement() }
                    "projectListeners" -> section.elements().mapTo(projectListeners) { it.toPluginElement() }
                    "actions" -> collectActions(section, actions)
                }
            }
        }
        this.extensions = extensions
        this.applicationListeners = appListeners
        this.projectListeners = projectListeners
        this.actions = actions
    }

    fun extensions(name: String): List<PluginElement> = extensions[name].orEmpty()

    private fun collectActions(element: Element, into: MutableList<PluginElement>) {
        for (e in element.elements()) {
            // Groups are searched for actions but not kept themselves, whereas the platform
            // registers action groups too.
            if (e.tagName == "action") into.add(e.toPluginElement()) else collectActions(e, into)
        }
    }

    private fun Element.elements(): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

    private fun Element.toPluginElement(): PluginElement {
        val attrs = (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue }
        return PluginElement(tagName, attrs, elements().map { it.toPluginElement() }, textContent.trim())
    }

    /** Creates [className] with the first constructor whose parameters can all be supplied from [arguments]. */
    fun instantiate(className: String, vararg arguments: Any): Any {
        val cls = Class.forName(className, true, PluginXml::class.java.classLoader)
        cls.declaredFields.firstOrNull { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) }
            ?.let { return it.get(null) }
        for (ctor in cls.declaredConstructors.sortedByDescending { it.parameterCount }) {
            val values = ctor.parameterTypes.map { type -> arguments.firstOrNull { type.isInstance(it) } }
            if (values.all { it != null }) {
                ctor.isAccessible = true
                return ctor.newInstance(*values.toTypedArray())
            }
        }
        error("No usable constructor in $className")
    }
}
