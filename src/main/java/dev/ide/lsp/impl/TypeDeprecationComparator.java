/*
 * Compares two Type objects by the count AnnotationCounter returns for the Deprecated annotation,
 * so sorting places types with lower counts first.
 */
package dev.ide.lsp.impl;

import java.lang.reflect.Type;
import java.util.Comparator;

import dev.j_a.ide.lsp.util.AnnotationCounter;

import kotlin.comparisons.ComparisonsKt;

/**
 * Orders types by how many {@link Deprecated} annotations they carry.
 */
public final class TypeDeprecationComparator<T> implements Comparator {
  @Override
  public final int compare(Object a, Object b) {
    // Both arguments are cast to Type, so any other object causes a ClassCastException.
    return ComparisonsKt.compareValues(AnnotationCounter.countAnnotations((Type) a, Deprecated.class),
        AnnotationCounter.countAnnotations((Type) b, Deprecated.class));
  }
}
