// Stand-in for the IntelliJ Platform item presentations: the text and location an item is shown with.
package com.intellij.navigation;

public interface ItemPresentation {
    String getPresentableText();

    default String getLocationString() {
        return null;
    }
}
