// Stand-in for the IntelliJ Platform structure view elements: a tree element with a value that can be navigated to.
package com.intellij.ide.structureView;

import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.pom.Navigatable;

public interface StructureViewTreeElement extends TreeElement, Navigatable {
    Object getValue();
}
