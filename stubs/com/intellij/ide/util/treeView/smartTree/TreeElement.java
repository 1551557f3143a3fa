// Stand-in for the IntelliJ Platform structure tree elements: a presentation and children. Java, so that Kotlin
// can override the getters and read them as properties.
package com.intellij.ide.util.treeView.smartTree;

import com.intellij.navigation.ItemPresentation;

public interface TreeElement {
    TreeElement[] getChildren();

    ItemPresentation getPresentation();
}
