/*
 * Builds the ClientCapabilities that the client declares to a server during initialize: workspace
 * features, per-document features and window progress. Every value is fixed here, and no dynamic
 * registration flag is turned on, so whatever a server offers must come in its own reply to
 * initialize. Each flag set here lets the server send or expect something, and LspLanguageClient
 * has to answer it; turning a flag on without matching handling there leaves the server's calls or
 * replies unanswered.
 */
package fleet.workspace.lsp

import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeActionCapabilities
import org.eclipse.lsp4j.CodeActionKind
import org.eclipse.lsp4j.CodeActionKindCapabilities
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities
import org.eclipse.lsp4j.CodeLensCapabilities
import org.eclipse.lsp4j.CompletionCapabilities
import org.eclipse.lsp4j.DefinitionCapabilities
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities
import org.eclipse.lsp4j.DocumentHighlightCapabilities
import org.eclipse.lsp4j.DocumentSymbolCapabilities
import org.eclipse.lsp4j.ExecuteCommandCapabilities
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities
import org.eclipse.lsp4j.FormattingCapabilities
import org.eclipse.lsp4j.HoverCapabilities
import org.eclipse.lsp4j.ImplementationCapabilities
import org.eclipse.lsp4j.InlayHintCapabilities
import org.eclipse.lsp4j.OnTypeFormattingCapabilities
import org.eclipse.lsp4j.RangeFormattingCapabilities
import org.eclipse.lsp4j.ReferencesCapabilities
import org.eclipse.lsp4j.RenameCapabilities
import org.eclipse.lsp4j.SelectionRangeCapabilities
import org.eclipse.lsp4j.SemanticTokenModifiers
import org.eclipse.lsp4j.SemanticTokenTypes
import org.eclipse.lsp4j.SemanticTokensCapabilities
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull
import org.eclipse.lsp4j.SignatureHelpCapabilities
import org.eclipse.lsp4j.SymbolCapabilities
import org.eclipse.lsp4j.SynchronizationCapabilities
import org.eclipse.lsp4j.TextDocumentClientCapabilities
import org.eclipse.lsp4j.TokenFormat
import org.eclipse.lsp4j.TypeDefinitionCapabilities
import org.eclipse.lsp4j.WindowClientCapabilities
import org.eclipse.lsp4j.WorkspaceClientCapabilities

/**
 * What this client handles; nothing is registered dynamically.
 */
fun defaultClientCapabilities(): ClientCapabilities = ClientCapabilities().apply {
  workspace = WorkspaceClientCapabilities().apply {
    // Lets the server send workspace/configuration; LspLanguageClient.configuration answers each
    // item from the plugin's workspaceConfiguration.
    configuration = true
    // Server calls for workspace folders are answered by LspLanguageClient.workspaceFolders from
    // the same roots that initialize uses.
    workspaceFolders = true
    symbol = SymbolCapabilities()
    executeCommand = ExecuteCommandCapabilities()
    didChangeWatchedFiles = DidChangeWatchedFilesCapabilities()
    // Only create and rename are declared, and no delete; willRename pairs with
    // Request.willRenameFiles, which sends nothing unless the server's own capabilities ask for
    // it.
    fileOperations = FileOperationsWorkspaceCapabilities().apply {
      didCreate = true
      didRename = true
      willRename = true
    }
  }
  textDocument = TextDocumentClientCapabilities().apply {
    // The arguments are willSave, willSaveWaitUntil and didSave, so only didSave is declared,
    // which matches documentSaved being the only save notification the client sends.
    synchronization = SynchronizationCapabilities(false, false, true)
    formatting = FormattingCapabilities()
    rangeFormatting = RangeFormattingCapabilities()
    onTypeFormatting = OnTypeFormattingCapabilities()
    hover = HoverCapabilities()
    completion = CompletionCapabilities()
    signatureHelp = SignatureHelpCapabilities()
    definition = DefinitionCapabilities()
    typeDefinition = TypeDefinitionCapabilities()
    implementation = ImplementationCapabilities()
    references = ReferencesCapabilities()
    documentHighlight = DocumentHighlightCapabilities()
    // With hierarchical support the server may answer documentSymbol with DocumentSymbol trees,
    // the right side of the Either that Request.documentSymbol returns.
    documentSymbol = DocumentSymbolCapabilities().apply { hierarchicalDocumentSymbolSupport = true }
    codeAction = CodeActionCapabilities().apply {
      // Code action literals are accepted only for these three kinds.
      codeActionLiteralSupport = CodeActionLiteralSupportCapabilities(CodeActionKindCapabilities(listOf(CodeActionKind.QuickFix, CodeActionKind.Refactor, CodeActionKind.Source)))
      dataSupport = true
      // The server may leave out a code action's edit and fill it in later through
      // codeAction/resolve, which Request.resolveCodeAction sends.
      resolveSupport = CodeActionResolveSupportCapabilities(listOf("edit"))
    }
    codeLens = CodeLensCapabilities()
    // The arguments are prepareSupport and dynamicRegistration: prepareRename is declared, and
    // dynamic registration is not.
    rename = RenameCapabilities(true, false)
    selectionRange = SelectionRangeCapabilities()
    inlayHint = InlayHintCapabilities()
    // Full requests are declared with delta support, which storeMarkup relies on. The type and
    // modifier lists are every public static field of the lsp4j constant classes, read by
    // reflection, so they follow whichever lsp4j is on the classpath, and each field must hold a
    // String for the cast to succeed.
    semanticTokens = SemanticTokensCapabilities(
      SemanticTokensClientCapabilitiesRequests(SemanticTokensClientCapabilitiesRequestsFull(true)),
      SemanticTokenTypes::class.java.fields.map { it.get(null) as String },
      SemanticTokenModifiers::class.java.fields.map { it.get(null) as String },
      listOf(TokenFormat.Relative),
    )
  }
  // Lets the server call window/workDoneProgress/create, which LspLanguageClient.createProgress
  // hands to the progress reporter.
  window = WindowClientCapabilities().apply { workDoneProgress = true }
}
