/*
 * Holds the client's diagnostic capability flags in four fields of its own, each tagged with a
 * Gson SerializedName that gives its JSON key. The getters and setters read and write only these
 * fields, not any state of the lsp4j parent, and the constructors fill none, one or two of them.
 */
package dev.ide.lsp.impl;

import com.google.gson.annotations.SerializedName;

import org.eclipse.lsp4j.DiagnosticCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Diagnostic capabilities that declare the diagnostic properties as their own serialized fields.
 */
public final class DiagnosticCapabilitiesSupport extends DiagnosticCapabilities {

  @SerializedName("relatedInformation")
  private Boolean relatedInformation;

  /**
   * Either holds a plain Boolean on the left or a DiagnosticsTagSupport object on the right; the
   * two-argument constructor fills the left side.
   */
  @SerializedName("tagSupport")
  private Either<Boolean, DiagnosticsTagSupport> tagSupport;

  @SerializedName("codeDescriptionSupport")
  private Boolean codeDescriptionSupport;

  @SerializedName("dataSupport")
  private Boolean dataSupport;

  /**
   * Creates a new instance. All properties are initialized to <code>null</code>.
   */
  public DiagnosticCapabilitiesSupport() {
    // Leaves every field null.
    super();
  }

  /**
   * Sets only relatedInformation; the other three fields stay null.
   */
  public DiagnosticCapabilitiesSupport(Boolean relatedInformation) {
    this.relatedInformation = relatedInformation;
  }

  /**
   * Wraps the Boolean as the left side of Either, so getTagSupport().isLeft() is true;
   * codeDescriptionSupport and dataSupport stay null.
   */
  public DiagnosticCapabilitiesSupport(Boolean relatedInformation, Boolean tagSupport) {
    this.relatedInformation = relatedInformation;
    this.tagSupport = Either.forLeft(tagSupport);
  }

  /**
   * The client supports relatedInformation in <code>Diagnostic</code>.
   */
  public final Boolean getRelatedInformation() {
    return relatedInformation;
  }

  /**
   * The client supports relatedInformation in <code>Diagnostic</code>.
   */
  public final void setRelatedInformation(Boolean relatedInformation) {
    this.relatedInformation = relatedInformation;
  }

  /**
   * Null unless a tag argument was given to a constructor or setTagSupport was called, so callers
   * must check for null before testing isLeft or isRight.
   */
  public final Either<Boolean, DiagnosticsTagSupport> getTagSupport() {
    return tagSupport;
  }

  public final void setTagSupport(Either<Boolean, DiagnosticsTagSupport> tagSupport) {
    this.tagSupport = tagSupport;
  }

  public final Boolean getCodeDescriptionSupport() {
    return codeDescriptionSupport;
  }

  public final void setCodeDescriptionSupport(Boolean codeDescriptionSupport) {
    this.codeDescriptionSupport = codeDescriptionSupport;
  }

  public final Boolean getDataSupport() {
    return dataSupport;
  }

  public final void setDataSupport(Boolean dataSupport) {
    this.dataSupport = dataSupport;
  }

}
