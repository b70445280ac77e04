package fleet.workspace.lsp

import org.eclipse.lsp4j.*

/**
 * What this client handles; nothing is registered dynamically.
 */
fun defaultClientCapabilities(): ClientCapabilities = ClientCapabilities().apply {
  workspace = WorkspaceClientCapabilities().apply {
    configuration = true
    workspaceFolders = true
    symbol = SymbolCapabilities()
    executeCommand = ExecuteCommandCapabilities()
    didChangeWatchedFiles = DidChangeWatchedFilesCapabilities()
    fileOperations = FileOperationsWorkspaceCapabilities().apply {
      didCreate = true
      didRename = true
      willRename = true
    }
  }
  textDocument = TextDocumentClientCapabilities().apply {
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
    documentSymbol = DocumentSymbolCapabilities().apply { hierarchicalDocumentSymbolSupport = true }
    codeAction = CodeActionCapabilities().apply {
      codeActionLiteralSupport = CodeActionLiteralSupportCapabilities(CodeActionKindCapabilities(listOf(CodeActionKind.QuickFix, CodeActionKind.Refactor, CodeActionKind.Source)))
      dataSupport = true
      resolveSupport = CodeActionResolveSupportCapabilities(listOf("edit"))
    }
    codeLens = CodeLensCapabilities()
    rename = RenameCapabilities(true, false)
    selectionRange = SelectionRangeCapabilities()
    inlayHint = InlayHintCapabilities()
    semanticTokens = SemanticTokensCapabilities(
      SemanticTokensClientCapabilitiesRequests(SemanticTokensClientCapabilitiesRequestsFull(true)),
      SemanticTokenTypes::class.java.fields.map { it.get(null) as String },
      SemanticTokenModifiers::class.java.fields.map { it.get(null) as String },
      listOf(TokenFormat.Relative),
    )
  }
  window = WindowClientCapabilities().apply { workDoneProgress = true }
}
