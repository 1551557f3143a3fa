// Stand-in for the IntelliJ Platform navigation items: a named, presented thing to navigate to.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;

public interface NavigationItem extends Navigatable {
    String getName();

    ItemPresentation getPresentation();
}
