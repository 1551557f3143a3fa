// Stand-in for the IntelliJ Platform: the Disposer tree, keys, user data holders and text ranges.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.concurrent.ConcurrentHashMap

object Disposer {
    private val children = HashMap<Disposable, MutableList<Disposable>>()
    private val disposed = java.util.Collections.newSetFromMap(java.util.WeakHashMap<Disposable, Boolean>())

    @JvmStatic
    fun newDisposable(): Disposable = object : Disposable { override fun dispose() {} }

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) = synchronized(this) {
        // Here a child registered under an already disposed parent is disposed at once, where
        // IntelliJ throws IncorrectOperationException.
        if (parent in disposed) dispose(child) else children.getOrPut(parent) { mutableListOf() }.add(child)
    }

    @JvmStatic
    fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

    @JvmStatic
    fun dispose(disposable: Disposable) {
        val kids = synchronized(this) {
            if (!disposed.add(disposable)) return
            children.values.forEach { it.remove(disposable) }
            children.remove(disposable).orEmpty()
        }
        kids.asReversed().forEach { dispose(it) }
        disposable.dispose()
    }
}

interface UserDataHolder {
    fun <T> getUserData(key: Key<T>): T?
    fun <T> putUserData(key: Key<T>, value: T?)
}

interface UserDataHolderEx : UserDataHolder {
    fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T
}

open class UserDataHolderBase : UserDataHolderEx {
    private val data = ConcurrentHashMap<Key<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    override fun <T> getUserData(key: Key<T>): T? = data[key] as T?

    override fun <T> putUserData(key: Key<T>, value: T?) {
        if (value == null) data.remove(key) else data[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T = data.putIfAbsent(key, value) as T? ?: value
}

open class Key<T>(private val name: String) {
    fun get(holder: UserDataHolder?): T? = holder?.getUserData(this)
    fun set(holder: UserDataHolder?, value: T?) = holder?.putUserData(this, value)
    override fun toString() = name

    companion object {
        @JvmStatic
        fun <T> create(name: String): Key<T> = Key(name)
    }
}

/**
 * There is no range check here, so negative or reversed offsets are kept as given, unlike
 * IntelliJ's constructor, which checks them.
 */
open class TextRange(val startOffset: Int, val endOffset: Int) {
    val length: Int get() = endOffset - startOffset
    val isEmpty: Boolean get() = startOffset == endOffset
    fun contains(offset: Int) = offset in startOffset until endOffset
    fun containsOffset(offset: Int) = offset in startOffset..endOffset
    fun containsRange(start: Int, end: Int) = startOffset <= start && end <= endOffset
    fun contains(range: TextRange) = containsRange(range.startOffset, range.endOffset)
    fun substring(text: String) = text.substring(startOffset, endOffset)
    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
    fun shiftRight(delta: Int) = TextRange(startOffset + delta, endOffset + delta)
    override fun equals(other: Any?) = other is TextRange && other.startOffset == startOffset && other.endOffset == endOffset
    override fun hashCode() = startOffset * 31 + endOffset
    override fun toString() = "($startOffset,$endOffset)"
}
