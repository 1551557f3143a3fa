// Stand-in for the IntelliJ Platform logger: warnings and errors go to standard error, debug output only when
// the system property "lsp.debug" is set.
package com.intellij.openapi.diagnostic

open class Logger(private val category: String) {
    val isDebugEnabled: Boolean get() = System.getProperty("lsp.debug") != null

    fun debug(message: String) { if (isDebugEnabled) System.err.println("DEBUG [$category] $message") }
    fun debug(t: Throwable) { if (isDebugEnabled) System.err.println("DEBUG [$category] $t") }
    fun debug(message: String, t: Throwable) { if (isDebugEnabled) System.err.println("DEBUG [$category] $message: $t") }
    fun info(message: String) = System.err.println("INFO [$category] $message")
    fun warn(message: String) = System.err.println("WARN [$category] $message")
    fun warn(message: String, t: Throwable?) = System.err.println("WARN [$category] $message: $t")
    fun warn(t: Throwable) = System.err.println("WARN [$category] $t")
    /**
     * Errors are only printed here, whereas the platform reports them to the IDE's error reporting
     * and its test logger fails the test.
     */
    fun error(message: String) = System.err.println("ERROR [$category] $message")
    fun error(message: String, t: Throwable?) = System.err.println("ERROR [$category] $message: $t")
    fun error(t: Throwable) = System.err.println("ERROR [$category] $t")

    companion object {
        @JvmStatic
        fun getInstance(category: String): Logger = Logger(category)
        @JvmStatic
        fun getInstance(cls: Class<*>): Logger = Logger("#" + cls.name)
    }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
