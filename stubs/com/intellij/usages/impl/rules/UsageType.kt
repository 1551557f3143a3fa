// Stand-in for the IntelliJ Platform usage types: the label under which the usage view groups usages.
package com.intellij.usages.impl.rules

import java.util.function.Supplier

class UsageType(private val name: Supplier<String>) {
    override fun toString(): String = name.get()
}
