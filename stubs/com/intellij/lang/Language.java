// Stand-in for the IntelliJ Platform languages: this stand-in knows only plain text (any language).
package com.intellij.lang;

public class Language {
    public static final Language ANY = new Language("");
    private final String id;

    protected Language(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    @Override
    public String toString() {
        return "Language(" + id + ")";
    }

    public static java.util.Collection<Language> getRegisteredLanguages() {
        // Only ANY; the platform lists every registered language.
        return java.util.List.of(ANY);
    }
}
