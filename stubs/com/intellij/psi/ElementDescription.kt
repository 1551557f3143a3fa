// Stand-in for the IntelliJ Platform element descriptions: a provider names an element for a kind of place.
package com.intellij.psi

interface ElementDescriptionLocation

interface ElementDescriptionProvider {
    fun getElementDescription(element: PsiElement, location: ElementDescriptionLocation): String?
}
