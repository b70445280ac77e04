/*
 * Converts between lsp4j protocol values and the editor's own text, position, location and diff
 * types. LSP positions become character offsets by clamping against the text, and offsets go back
 * to line and column through the text's line index. URIs map to protocol paths and to file
 * addresses on a given host. File text comes from an already loaded document when there is one,
 * otherwise it is opened through the workspace document service. The largest flow,
 * workspaceEditToGlobalDiff, asks the server about renames, turns every edit list into an
 * Operation through textEditToOperations, and sorts the results into a GlobalDiff.
 */
package fleet.workspace.lsp

import andel.operation.Op
import andel.operation.Operation
import andel.operation.plus
import andel.text.LineColumnPosition
import andel.text.Text
import andel.text.TextRange
import andel.text.lastLine
import andel.text.line
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.SourcePosition
import fleet.api.SourceRange
import fleet.api.SymbolLocation
import fleet.api.codeinsight.GlobalDiff
import fleet.api.codeinsight.ProtocolIcon
import fleet.api.codeinsight.StandardProtocolIcons
import fleet.api.workspace.document.VersionedOperation
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.timestamp
import fleet.common.document.openTextDocument
import fleet.common.document.documentFileEntity
import fleet.common.DocumentService
import fleet.common.util.fileAddress
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import java.net.URI
import java.nio.file.Path
import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.FileRename
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.ResourceOperation
import org.eclipse.lsp4j.SymbolKind
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentEdit
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceSymbolLocation
import org.eclipse.lsp4j.jsonrpc.messages.Either

private val logger: KLogger by lazy { KLoggers.logger { } }

/**
 * The line is clamped to the last line, and the column is added to that line's start, with only
 * the sum clamped to the character count. For "ab\ncd" (5 chars), Position(7, 0) gives 3 and
 * Position(1, 10) gives 5. An overlong column on an earlier line runs on into the following lines.
 * The body shown always returns a value, even though the result type is nullable.
 */
fun Position.toOffset(text: Text): Long? {
  val textView = text.view()
  val lineStart = textView.lineStartOffset(line.coerceAtMost(textView.lastLine).line)
  return (lineStart + character).coerceAtMost(textView.charCount).toLong()
}

/**
 * Maps the offset to line and column through the text's line index, then narrows it to an LSP
 * Position.
 */
private fun SourcePosition.toLsp(text: Text): Position =
  text.lines().offsetToColumnPosition(offset).toLsp()

/**
 * lsp4j positions hold Int fields, so the line and column are narrowed with toInt.
 */
fun LineColumnPosition.toLsp(): Position =
  Position(line.toInt(), column.toInt())

/**
 * Throws through pathToURI when the document has no file entity or no file address.
 */
fun DocumentEntity.uri(): String =
  pathToURI(path = documentFileEntity?.fileAddress?.path)

fun FileAddress.uri(): String =
  pathToURI(path)

fun ProtocolPath.uri(): String =
  pathToURI(this)

/**
 * normalize drops "." and ".." segments before the file URI is built, so equal paths give equal
 * strings. A null path raises IllegalStateException.
 */
private fun pathToURI(path: ProtocolPath?): String {
  return (path?.let { it.toNio().normalize().toUri().toString() }
          ?: error("Document entity doesn't have a path to be converted to a URI"))
}

/**
 * Yields null only when an endpoint cannot be converted. The order of start and end is passed
 * through as it is.
 */
fun Range.toTextRange(text: Text): TextRange? {
  val start = start.toOffset(text)
  val end = end.toOffset(text)
  return if (start != null && end != null) TextRange(start, end) else null
}

/**
 * Inverse of toTextRange: both offsets are mapped to line and column in the given text.
 */
fun TextRange.toLsp(text: Text): org.eclipse.lsp4j.Range =
  org.eclipse.lsp4j.Range(text.lines().offsetToColumnPosition(start).toLsp(),
                          text.lines().offsetToColumnPosition(end).toLsp())

/**
 * Path.of(URI) throws unless the URI's scheme has an installed file system provider, such as file.
 * URI(uri) throws on malformed strings.
 */
fun uriToPath(uri: String): ProtocolPath {
  val path = Path.of(URI(uri))
  return ProtocolPath.fromNioPath(path)
}

fun uriToFileAddress(uri: String, hostId: HostId): FileAddress =
  FileAddress(hostId, uriToPath(uri))

private suspend fun readFile(location: Location, hostId: HostId): Text? {
  val fileAddress = uriToFileAddress(location.uri, hostId)
  return readFile(fileAddress)
}

/**
 * Text from a loaded document is preferred, so unsaved edits are seen. Otherwise the file is
 * opened through the service and its text is read in the callback. Null means neither source
 * produced text.
 */
suspend fun readFile(fileAddress: FileAddress): Text? {
  val contentAlreadyInMemory = lookupOne(DocumentFileEntity::fileAddress, fileAddress)?.document?.text
  if (contentAlreadyInMemory != null) return contentAlreadyInMemory
  return DocumentService.workspaceDocumentService().openTextDocument(fileAddress) { it.text }
}

/**
 * Half-open: start is included, end is not. For the range (1,0)-(1,5), position (1,5) is outside.
 */
operator fun Range.contains(position: Position): Boolean =
  start <= position && end > position

/**
 * Lines are compared first. On the same line the character difference is returned, so only its
 * sign matters: (2,3) against (2,7) gives -4.
 */
operator fun Position.compareTo(other: Position): Int = when {
  line < other.line -> -1
  line > other.line -> 1
  else -> character - other.character
}

/**
 * Null when the location is null, the file cannot be read or the range cannot be converted. The
 * preview is the whole text of the range's start line.
 */
suspend fun toSourceLocationAndPreview(location: Location?, hostId: HostId): Pair<fleet.api.Location, String>? {
  if (location == null) return null
  val targetText = readFile(location, hostId) ?: return null
  val targetRange = location.range.toTextRange(targetText) ?: return null
  val preview = targetText.line(location.range.start.line).toString()
  return Pair(
    SymbolLocation(uriToFileAddress(location.uri, hostId), targetRange, null),
    preview
  )
}

/**
 * A missing host gives null, and the preview is discarded.
 */
suspend fun toSourceLocation(location: Location?, hostId: HostId?): fleet.api.Location? {
  if (hostId == null) return null

  return toSourceLocationAndPreview(location, hostId)?.let { (l, _) -> l }
}

/**
 * A WorkspaceSymbolLocation carries only a URI, so an empty range at the start of the file is
 * used.
 */
fun WorkspaceSymbolLocation.toLocation() =
  Location(uri, Range(Position(0, 0), Position(0, 0)))

suspend fun toSourceIntervalLocation(location: Location?, hostId: HostId): SymbolLocation? {
  return toSourceIntervalLocationAndWholeText(location, hostId)?.first
}

/**
 * The whole text is returned with the location, so callers can convert further offsets without
 * reading the file again.
 */
suspend fun toSourceIntervalLocationAndWholeText(location: Location?, hostId: HostId): Pair<SymbolLocation, Text>? {
  if (location == null) return null
  val targetText = readFile(location, hostId) ?: return null
  val targetRange = location.range.toTextRange(targetText) ?: return null

  return Pair(
    SymbolLocation(FileAddress(hostId, uriToPath(location.uri)), targetRange, null),
    targetText
  )
}

/**
 * Returns GlobalDiff.empty for a null edit. Edits for documents that are loaded and versioned are
 * keyed by document uid, and all others are keyed by file address. Map assignment lets a later
 * entry for the same key replace an earlier one.
 */
suspend fun workspaceEditToGlobalDiff(lspClient: LspLanguageClient, workspaceEdit: WorkspaceEdit?, hostId: HostId): GlobalDiff {
  if (workspaceEdit == null) return GlobalDiff.empty
  val changedFiles = mutableMapOf<FileAddress, Operation>()
  val addedFiles = mutableMapOf<FileAddress, String>()
  val removedFiles = mutableMapOf<FileAddress, String>()
  val renamedFiles = mutableMapOf<FileAddress, FileAddress>()
  val changedDocuments = mutableMapOf<UID, VersionedOperation>()

  val changes: List<Either<TextDocumentEdit, ResourceOperation>> = workspaceEdit.documentChanges.orEmpty()
  val renameFiles = changes.mapNotNull { it.get() as? RenameFile }
  // Every RenameFile is sent to the server through willRenameFiles, so the server can return extra
  // edits that belong to the rename.
  val willRenameFiles = renameFiles.map { FileRename(it.oldUri, it.newUri) }.toMutableList()

  // A null response counts as no extra edits. The server's documentChanges are processed before
  // the original ones, and its changes map before the original map.
  val (nestedModifications, workspaceWideChanges) = if (willRenameFiles.isNotEmpty()) {
    val response = lspClient.newRequest().willRenameFiles(RenameFilesParams(willRenameFiles))
    (response?.documentChanges ?: emptyList<Either<TextDocumentEdit, ResourceOperation>>()) to
      (response?.changes ?: emptyMap<String, List<TextEdit>>())
  }
  else {
    emptyList<Either<TextDocumentEdit, ResourceOperation>>() to emptyMap<String, List<TextEdit>>()
  }

  (nestedModifications + workspaceEdit.documentChanges.orEmpty()).forEach { documentChange ->
    when (val change = documentChange.get()) {
      is TextDocumentEdit -> {
        val fileAddress = uriToFileAddress(change.textDocument.uri, hostId)
        val operation = textEditToOperations(fileAddress, change.edits)
        if (operation != null) {
          val document = lookupOne(DocumentFileEntity::fileAddress, fileAddress)?.document
          val version = change.textDocument.version
          // Without a version the edit goes to changedFiles, even when the document is loaded.
          if (document != null && version != null) {
            changedDocuments[document.uid] = VersionedOperation(version, operation)
          }
          else {
            changedFiles[fileAddress] = operation
          }
        }
      }
      is CreateFile -> {
        // Created files are recorded with empty content.
        addedFiles[uriToFileAddress(change.uri, hostId)] = ""
      }
      is DeleteFile -> {
        removedFiles[uriToFileAddress(change.uri, hostId)] = ""
      }
      is RenameFile -> {
        val oldFileAddress = uriToFileAddress(change.oldUri, hostId)
        val newFileAddress = uriToFileAddress(change.newUri, hostId)
        // Renames are keyed by the old address, so a second rename of the same file replaces the
        // first.
        renamedFiles[oldFileAddress] = newFileAddress
      }
      else -> error("Unknown type of document change")
    }
  }
  (workspaceWideChanges + workspaceEdit.changes.orEmpty()).forEach { (uri, edits) ->
    val fileAddress = uriToFileAddress(uri, hostId)
    // The plain changes map carries no version, so the loaded document's current timestamp is used
    // instead.
    val document = lookupOne(DocumentFileEntity::fileAddress, fileAddress)?.document
    val operation = textEditToOperations(fileAddress, edits)
    if (operation != null) {
      if (document != null) {
        changedDocuments[document.uid] = VersionedOperation(document.timestamp, operation)
      }
      else {
        changedFiles[fileAddress] = operation
      }
    }
  }
  // Arguments go in the order added, removed, renamed, changed files, changed documents.
  return GlobalDiff(addedFiles, removedFiles, renamedFiles, changedFiles, changedDocuments)
}

/**
 * Every edit's offsets are computed against the same unedited text, and replaceAt builds each edit
 * over that text's full length. Edits whose offsets are null are dropped, and the rest are
 * combined with Operation.plus, starting from an empty operation. An empty edit list yields
 * Operation.empty().
 */
suspend fun textEditToOperations(fileAddress: FileAddress, edits: Collection<TextEdit>): Operation? =
  readFile(fileAddress)?.let { text ->
    edits.mapNotNull { edit ->
      val start = edit.range.start.toOffset(text)
      val end = edit.range.end.toOffset(text)
      if (start != null && end != null) {
        Operation.replaceAt(
          start,
          text.substring(start, end),
          edit.newText,
          text.charsCount()
        )
      }
      else {
        null
      }
    }.fold(Operation.empty(), Operation::plus)
  } ?: run {
    // Null is returned only when the file text cannot be read.
    logger.warn { "Unable to read text for file ${fileAddress.uri()}" }
    null
  }

fun operationToTextChangeEvent(textBefore: Text, operation: Operation): List<TextDocumentContentChangeEvent> {
  // Each op is paired with its start offset in textBefore by summing the lenBefore of the ops
  // before it. For Retain(3), Replace(lenBefore 2, "xyz"), Retain(5) the offsets are 0, 3 and 5,
  // and the Replace becomes one event covering offsets 3 to 5.
  var processedOffset = 0L
  return operation.ops
    .map { op -> (op to processedOffset).also { processedOffset += op.lenBefore } }
    // events are produced from the end of the text towards its start
    .reversed()
    .mapNotNull { (op, opStartOffset) ->
      when (op) {
        is Op.Retain -> null
        is Op.Replace -> {
          // Ranges are measured in textBefore. This holds because of the reversed order: applying
          // a later edit first leaves the positions of earlier edits unchanged.
          val start = textBefore.lines().offsetToColumnPosition(opStartOffset).toLsp()
          val end = textBefore.lines().offsetToColumnPosition(opStartOffset + op.lenBefore).toLsp()
          TextDocumentContentChangeEvent(
            Range(start, end),
            op.insert,
          )
        }
      }
    }
}

/**
 * Kinds not listed give null. TypeParameter maps to the parameter icon, Struct to record and
 * Module to javaModule.
 */
fun SymbolKind.toProtocolIcon(): ProtocolIcon.Id? {
  return when (this) {
    SymbolKind.Enum -> StandardProtocolIcons.`enum`
    SymbolKind.Constant -> StandardProtocolIcons.constant
    SymbolKind.Field -> StandardProtocolIcons.field
    SymbolKind.Interface -> StandardProtocolIcons.`interface`
    SymbolKind.Variable -> StandardProtocolIcons.variable
    SymbolKind.TypeParameter -> StandardProtocolIcons.parameter
    SymbolKind.Function -> StandardProtocolIcons.function
    SymbolKind.Method -> StandardProtocolIcons.method
    SymbolKind.Class -> StandardProtocolIcons.`class`
    SymbolKind.Struct -> StandardProtocolIcons.record
    SymbolKind.Module -> StandardProtocolIcons.javaModule
    else -> null
  }
}

/**
 * Same table as for SymbolKind, applied to completion item kinds.
 */
fun CompletionItemKind.toProtocolIcon(): ProtocolIcon.Id? {
  return when (this) {
    CompletionItemKind.Enum -> StandardProtocolIcons.`enum`
    CompletionItemKind.Constant -> StandardProtocolIcons.constant
    CompletionItemKind.Field -> StandardProtocolIcons.field
    CompletionItemKind.Interface -> StandardProtocolIcons.`interface`
    CompletionItemKind.Variable -> StandardProtocolIcons.variable
    CompletionItemKind.TypeParameter -> StandardProtocolIcons.parameter
    CompletionItemKind.Function -> StandardProtocolIcons.function
    CompletionItemKind.Method -> StandardProtocolIcons.method
    CompletionItemKind.Class -> StandardProtocolIcons.`class`
    CompletionItemKind.Struct -> StandardProtocolIcons.record
    CompletionItemKind.Module -> StandardProtocolIcons.javaModule
    else -> null
  }
}

/**
 * Null when the position has no file address or no document file entity matches it.
 */
fun SourcePosition.findDocumentFile(): DocumentFileEntity? =
  fileAddress?.let { lookupOne(DocumentFileEntity::fileAddress, it) }

fun SourceRange.findDocumentFile(): DocumentFileEntity? =
  fileAddress?.let { lookupOne(DocumentFileEntity::fileAddress, it) }
