// Stand-in for the IntelliJ Platform code analysis daemon: a restart asks for the open editors to be analyzed again.
// Analyzing a file runs the external annotators of plugin.xml on it (collect, annotate, apply) and records the
// results they applied.
package com.intellij.codeInsight.daemon

import com.intellij.lang.annotation.Annotation
import com.intellij.lang.annotation.AnnotationHolder
import com.intellij.lang.annotation.ExternalAnnotator
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@Service(Service.Level.PROJECT)
class DaemonCodeAnalyzer(val project: Project) {
    val restarts = AtomicInteger()

    /** The results the annotators applied in the last analysis of each file. */
    val results = ConcurrentHashMap<VirtualFile, List<Any>>()

    fun restart() {
        restarts.incrementAndGet()
        for (file in FileEditorManager.getInstance(project).openFiles) {
            ApplicationManager.getApplication().executeOnPooledThread { if (!project.isDisposed) analyze(file) }
        }
    }

    /** Runs the external annotators on the file's editor, in this thread, and returns the annotations. */
    fun analyze(file: VirtualFile): List<Annotation> {
        val editor = FileEditorManager.getInstance(project).getEditors(file).filterIsInstance<TextEditor>().firstOrNull()?.editor
        val psiFile = PsiManager.getInstance(project).findFile(file)
        if (editor == null || psiFile == null) return emptyList()
        val holder = AnnotationHolder()
        val applied = ArrayList<Any>()
        for (annotator in externalAnnotators.extensionList) {
            @Suppress("UNCHECKED_CAST")
            annotator as ExternalAnnotator<Any?, Any?>
            // hasErrors is always false here, while IntelliJ passes whether the file already has
            // errors.
            val info = annotator.collectInformation(psiFile, editor, false) ?: continue
            val result = annotator.doAnnotate(info) ?: continue
            annotator.apply(psiFile, result, holder)
            applied.add(result)
        }
        results[file] = applied
        return holder.annotations
    }

    companion object {
        private val externalAnnotators = ExtensionPointName<ExternalAnnotator<*, *>>("com.intellij.externalAnnotator")

        @JvmStatic
        fun getInstance(project: Project): DaemonCodeAnalyzer = project.getService(DaemonCodeAnalyzer::class.java)!!
    }
}
