/*
 * Translates editor formatting requests into LSP formatting calls and turns the server's text
 * edits back into one editor operation. reformatDocument first confirms that the client's last
 * seen timestamp still matches the document. It then picks indent settings and sends either a
 * range request or a whole-document request. The returned edits are folded into a
 * VersionedOperation stamped with that timestamp. setGlobalSettings replaces the fallback settings
 * that later calls read.
 */
package fleet.workspace.lsp

import andel.operation.Operation
import andel.operation.plus
import andel.text.LineColumnPosition
import andel.text.TextRange

import fleet.api.FileDescriptor
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.getMediaType
import fleet.common.document.getTimestamp
import fleet.common.document.validate
import fleet.protocol.code.formatter.ExternalFormattingTool
import fleet.protocol.code.formatter.FormatterApi
import fleet.protocol.code.formatter.FormattingFallbackSettings
import fleet.protocol.code.formatter.FormattingSettings
import fleet.workspace.lsp.api.LspFormatterMiddleware
import fleet.util.logging.logger

import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.FormattingOptions
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.TextDocumentIdentifier

private val logger = logger<LspFormatterApi>()

/**
 * The fallback settings default to four-space indentation with no per-media-type entries; the
 * field is volatile so a value set by setGlobalSettings is seen by later calls on other threads.
 */
class LspFormatterApi(
  private val lspClient: LspLanguageClient,
  private val lspFormatterMiddleware: LspFormatterMiddleware,
  @Volatile private var formattingFallbackSettings: FormattingFallbackSettings =
    FormattingFallbackSettings(
      genericSettings = FormattingSettings(
        indentSize = 4,
        useSpaces = true,
      ), mediaTypeSettings = emptyMap()
    )
) : FormatterApi {


  override suspend fun reformatDocument(
    fileDescriptor: FileDescriptor,
    locations: List<TextRange>,
    externalFormattingTools: List<ExternalFormattingTool>,
  ): VersionedOperation? {
    return lspClient.lookupApplicableDocument(fileDescriptor)?.let { doc ->
      val lastSeenDocumentState = lspClient.documentState(doc.uid) ?: return null
      val documentTimestamp = lastSeenDocumentState.documentTimestamp
      val documentText = doc.text
      val uri = doc.uri()
      // A mismatch means the server's copy of the text may be stale and its edit positions may not
      // fit the current text, so null is returned rather than an operation.
      documentTimestamp.takeIf { it != doc.getTimestamp() }?.let {
        if (logger.isDebugEnabled) {
          logger.debug("Formatting will not be performed because the timestamp of the document is different from the last timestamp known to the LSP client")
        }
        return null
      }

      // An entry for the document's media type wins; for example, with no entry, genericSettings'
      // indentSize 4 and useSpaces true become the FormattingOptions.
      val mediaTypeSettings = formattingFallbackSettings.mediaTypeSettings[doc.getMediaType()] ?: formattingFallbackSettings.genericSettings
      val fallbackFormattingOptions = FormattingOptions(mediaTypeSettings.indentSize, mediaTypeSettings.useSpaces)

      val edits = when {
        lspClient.config.supportsRangeFormatting() && locations.isNotEmpty() -> {
          // Only the first location is sent; any further ranges are not formatted.
          val start = locations[0].start
          val end = locations[0].end
          // LSP ranges use line and column positions, so the character offsets are converted
          // first.
          val startPosition: LineColumnPosition = documentText.lines().offsetToColumnPosition(start)
          val endPosition: LineColumnPosition = documentText.lines().offsetToColumnPosition(end)
          lspClient.newRequest().rangeFormatting(
            DocumentRangeFormattingParams(
              TextDocumentIdentifier(uri),
              fallbackFormattingOptions,
              Range(startPosition.toLsp(), endPosition.toLsp())
            )
          )
        }
        else -> {
          // This path runs when range formatting is unsupported or no locations were given, and
          // only here are response errors passed to the middleware.
          lspClient.newRequest().formatting(
            DocumentFormattingParams(TextDocumentIdentifier(uri), fallbackFormattingOptions),
            lspFormatterMiddleware::onResponseError
          )
        }
      }

      // Each edit is mapped against the same documentText, and edits whose start or end cannot be
      // turned into an offset are dropped.
      val operations = edits?.mapNotNull { edit ->
        val rangeStart = edit.range.start.toOffset(documentText)
        val rangeEnd = edit.range.end.toOffset(documentText)

        if (rangeStart != null && rangeEnd != null) {
          documentText.replaceOperation(rangeStart, rangeEnd, edit.newText, false)
        }
        else {
          null
        }
      }

      // reduce everything into single operation
      fileDescriptor.validate()
      VersionedOperation(
        documentTimestamp,
        operations?.takeIf { it.isNotEmpty() }?.reduce(Operation::plus) ?: Operation.empty()
      )
    }
  }

  @Deprecated(message = "Use `formatDocument` overload with tools")
  override suspend fun formatDocument(fileDescriptor: FileDescriptor, locations: List<TextRange>): VersionedOperation? {
    return reformatDocument(fileDescriptor, locations, emptyList())
  }

  override suspend fun setGlobalSettings(formattingFallbackSettings: FormattingFallbackSettings) {
    this.formattingFallbackSettings = formattingFallbackSettings
  }

  override suspend fun optimizeImports(fileDescriptor: FileDescriptor): VersionedOperation? {
    // todo implement
    return null
  }

  override suspend fun canFormat(fileDescriptor: FileDescriptor): Boolean {
    // If either provider is present formatting is allowed; a null serverCapabilities makes both
    // checks null and yields false.
    if (lspClient.serverCapabilities?.documentRangeFormattingProvider == null && lspClient.serverCapabilities?.documentFormattingProvider == null) {
      if (logger.isDebugEnabled) {
        logger.debug("Formatting will not be performed because documentRangeFormattingProvider and documentFormattingProvider server capabilities are disabled")
      }
      return false
    }
    return true
  }
}
