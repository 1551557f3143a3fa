// Stand-in for the IntelliJ Platform: something the user can navigate to.
package com.intellij.pom;

public interface Navigatable {
    default void navigate(boolean requestFocus) {}

    default boolean canNavigate() {
        return true;
    }

    default boolean canNavigateToSource() {
        return canNavigate();
    }
}
