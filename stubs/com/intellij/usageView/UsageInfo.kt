// Stand-in for the IntelliJ Platform usage info: a usage found by a classic Find Usages handler.
package com.intellij.usageView

import com.intellij.psi.PsiElement

/**
 * Drops isNonCodeUsage, which the platform keeps as a field.
 */
class UsageInfo(val element: PsiElement?, isNonCodeUsage: Boolean)
