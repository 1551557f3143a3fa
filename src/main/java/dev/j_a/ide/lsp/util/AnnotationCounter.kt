package dev.j_a.ide.lsp.util

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * For example, List<Foo> with only Foo annotated counts 1. Wildcards, type variables and arrays
 * count 0.
 */
object AnnotationCounter {
    /** Counts [annotation] on the raw class of [type] and, recursively, on its type arguments. */
    @JvmStatic
    fun countAnnotations(type: Type, annotation: Class<out Annotation>): Int = when (type) {
        is Class<*> -> if (type.isAnnotationPresent(annotation)) 1 else 0
        is ParameterizedType -> countAnnotations(type.rawType, annotation) + type.actualTypeArguments.sumOf { countAnnotations(it, annotation) }
        else -> 0
    }
}
