/*
 * Runs one language server over JSON-RPC for a plugin and keeps a DocumentState for each served
 * document. Control enters through processEvent for host document events and through Request for
 * queries, and both reach the server through synchronizedConnection. Under the mutex, that call
 * reuses a live connection or starts a process, initializes it and re-opens every tracked
 * document. Each open or change first stores the new state and notifies the server, then starts a
 * markup job that fetches code lenses, inlay hints and semantic tokens and emits a
 * SubscriptionStatus for that version. The documents map, the reads list and the connection field
 * are shared by these coroutines and by the lsp4j threads that call the LanguageClient overrides.
 */
package fleet.workspace.lsp

import andel.operation.Operation
import andel.text.TextRange
import com.jetbrains.rhizomedb.change
import com.jetbrains.rhizomedb.lookupOne
import fleet.api.BackendProgress
import fleet.api.BackendProgressId
import fleet.api.FileDescriptor
import fleet.api.ProjectRoot
import fleet.api.exec.ExecApiProcess
import fleet.api.workspace.CodeInsightEditor
import fleet.api.workspace.DocumentLocation
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.document.documentFileEntity
import fleet.common.document.getMediaType
import fleet.common.document.timestamp
import fleet.common.topology.Host
import fleet.common.util.fileAddress
import fleet.util.UID
import fleet.util.logging.logger
import fleet.workspace.workspace.CodeInsightSubscriptionEvent
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.CodeLensParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.CompletionItem
import org.eclipse.lsp4j.CompletionList
import org.eclipse.lsp4j.CompletionParams
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.DefinitionParams
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.DocumentFormattingParams
import org.eclipse.lsp4j.DocumentHighlight
import org.eclipse.lsp4j.DocumentHighlightParams
import org.eclipse.lsp4j.DocumentOnTypeFormattingParams
import org.eclipse.lsp4j.DocumentRangeFormattingParams
import org.eclipse.lsp4j.DocumentSymbol
import org.eclipse.lsp4j.DocumentSymbolParams
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.Hover
import org.eclipse.lsp4j.HoverParams
import org.eclipse.lsp4j.ImplementationParams
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.InlayHint
import org.eclipse.lsp4j.InlayHintParams
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.LocationLink
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ReferenceParams
import org.eclipse.lsp4j.RenameFilesParams
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.SelectionRange
import org.eclipse.lsp4j.SelectionRangeParams
import org.eclipse.lsp4j.SemanticTokens
import org.eclipse.lsp4j.SemanticTokensDelta
import org.eclipse.lsp4j.SemanticTokensDeltaParams
import org.eclipse.lsp4j.SemanticTokensParams
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureHelpParams
import org.eclipse.lsp4j.SymbolInformation
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.TypeDefinitionParams
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkspaceEdit
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.WorkspaceSymbol
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.MessageConsumer
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

private val logger = logger<LspLanguageClient>()

/** How many of the server's last stderr lines are kept. */
private const val STDERR_LINES = 100

/**
 * The client of one language server for a plugin: it starts the server on the host at the first
 * request, keeps it in sync with the host's documents, forwards requests to it and answers its
 * calls. The server's calls land in the LanguageClient members.
 */
class LspLanguageClient internal constructor(
  internal val config: LspConfiguration,
  private val host: Host,
  private val roots: List<ProjectRoot>,
) : LanguageClient {
  /**
   * Held while a connection is created, replaced or stopped, so concurrent callers never start two
   * servers; plain reads of connection go through the volatile field without it.
   */
  internal val mutex = Mutex()
  internal val progressReporter = LspProgressReporter(config.id)
  /**
   * Bounded to STDERR_LINES entries: a send into a full channel drops the oldest line and never
   * suspends, and the channel is drained only when a dead server is logged.
   */
  internal val stderrBuffer = Channel<String>(STDERR_LINES, BufferOverflow.DROP_OLDEST)

  /** What the running server offers, from its reply to initialize. */
  @Volatile
  internal var serverCapabilities: ServerCapabilities? = null
    /**
     * Written only by connect, after the initialize reply arrives and before any document is
     * re-opened.
     */
    private set

  @Volatile
  internal var connection: LspConnection? = null
    /**
     * Within this class it is changed only while mutex is held.
     */
    private set

  /**
   * Computed once and used for both initialize and the answer to workspaceFolders, so the two
   * always agree.
   */
  private val rootAddresses = roots.map { it.fileAddress }
  /**
   * Keyed by document uid; it holds only served documents, from documentOpened until
   * documentClosed.
   */
  private val documents = ConcurrentHashMap<UID, DocumentState>()
  /**
   * One flow per uid, made on first use by either a subscriber or storeMarkup and never removed,
   * so a subscriber that starts before the open still sees later statuses.
   */
  private val statusFlows = ConcurrentHashMap<UID, MutableSharedFlow<SubscriptionStatus>>()
  /**
   * Copy-on-write because markup jobs add and remove entries while documentChanged and stop
   * iterate over the list.
   */
  private val reads = CopyOnWriteArrayList<ReadRequest>()

  /** A markup refresh of a document that runs while the document may change. */
  internal class ReadRequest(val id: UID, val job: Job)

  /** The markup of a document is stored for its [documentTimestamp]. */
  data class SubscriptionStatus(val documentTimestamp: Int)

  /** The running connection; a dead one is replaced by a new server that gets the open documents. */
  internal suspend fun unsynchronizedGetOrCreateConnection(): LspConnection {
    val current = connection
    // A live process is reused as it is, because its initialize handshake has already run.
    if (current != null && current.process.isAlive) return current
    if (current != null) {
      // Drains every buffered line without waiting, so the warning shows the last stderr output of
      // the dead server.
      val lines = generateSequence { stderrBuffer.tryReceive().getOrNull() }.joinToString("\n")
      logger.warn { "${config.id} has stopped; its last stderr lines:\n$lines" }
    }
    // The new server is fully started and initialized before the old connection is retired.
    val created = progressReporter.withLocalProgress("Starting ${config.id}") { connect() }
    connection = created
    // Retiring runs only after the new connection is stored, and it cancels the old watcher job.
    current?.let { retire(it) }
    return created
  }

  /** Cancels the job that watches [old] and ends its lifetime. */
  private fun retire(old: LspConnection) {
    // Stops watching the old process; deleting the lifetime entity also ends any waitForProgress
    // that is waiting on it.
    old.job.cancel()
    change { delete(old.lifetime) }
  }

  private suspend fun connect(): LspConnection {
    // The host starts the process with the module and arguments that the plugin's binary
    // configuration derives from the host and project roots.
    val process = host.startProcess(config.binary.module(host, roots), config.binary.execArgv(host, roots))
    // The server's calls can land in this client or in any of the plugin's message handlers, each
    // of which is built for this client.
    val launcher = Launcher.Builder<LanguageServer>()
      .setLocalServices(listOf(this) + config.messageHandlers.map { it(this) })
      .setRemoteInterface(LanguageServer::class.java)
      .setClassLoader(javaClass.classLoader)
      // Daemon threads, so that a stopped server's idle ones don't hold the host's process.
      .setExecutorService(Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } })
      .setInput(process.stdout)
      .setOutput(process.stdin)
      .wrapMessages { consumer ->
        MessageConsumer { message ->
          LspTraceLoggerDefault(message.toString())
          // Each message, incoming or outgoing, is traced before it is passed on unchanged.
          consumer.consume(message)
        }
      }
      .create()
    // Listening has to start before initialize is sent; otherwise the reply would never be read
    // and the await below would never return.
    launcher.startListening()
    // Capabilities are stored before initialized is sent and before documents are re-opened, so
    // storeMarkup can see what this server offers.
    serverCapabilities = launcher.remoteProxy.initialize(config.createInitializeParams(rootAddresses)).await().capabilities
    launcher.remoteProxy.initialized(InitializedParams())
    // Re-opens every tracked document with its last text and timestamp. On a first start the map
    // is still empty, because documentOpened asks for the launcher before it stores its state.
    documents.values.forEach { sendOpened(it, launcher) }
    // The watcher job runs in the plugin's scope and is cancelled by retire.
    val job = config.pluginScope.launch { runConnection(rootAddresses, process) }
    // The lifetime entity is created in a database change and lives exactly as long as this
    // connection.
    return LspConnection(launcher, process, change(ConnectionLifetime), job)
  }

  /**
   * Every path to the server goes through this call, so concurrent first requests start only one
   * process.
   */
  private suspend fun synchronizedConnection(): LspConnection = mutex.withLock { unsynchronizedGetOrCreateConnection() }

  private suspend fun launcher(): Launcher<out LanguageServer> = synchronizedConnection().launcher

  /** Stops the server and starts it anew, as for new initialization options. */
  internal suspend fun forceReconfigureRoots() {
    mutex.withLock {
      connection?.let { old ->
        retire(old)
        // Retired first, so that its watcher job is cancelled before the process is destroyed.
        old.process.destroy(true)
      }
      // Cleared so the next call starts a fresh server instead of checking the destroyed process.
      connection = null
      // The caller may run in the old connection's job, which is cancelled now.
      withContext(NonCancellable) { unsynchronizedGetOrCreateConnection() }
    }
  }

  /** Shuts the server down and lets it exit; it is not started again until the next request. */
  suspend fun stop() {
    // Pending markup jobs are cancelled first; a running one would go through
    // synchronizedConnection and could start a new server after this one is gone.
    reads.forEach { it.job.cancel() }
    mutex.withLock {
      // With no connection there is nothing to stop; this return leaves stop and releases the
      // lock.
      val current = connection ?: return
      // A dead process gets no shutdown handshake; it is only retired.
      if (current.process.isAlive) {
        // The protocol's order: await the shutdown reply, send exit, then wait for the process to
        // end.
        current.launcher.remoteProxy.shutdown().await()
        current.launcher.remoteProxy.exit()
        current.process.waitFor()
      }
      retire(current)
      connection = null
    }
  }

  /**
   * Each Request goes to whichever connection is current when one of its calls is made.
   */
  fun newRequest(): Request = Request()

  /** The requests to the server; each awaits the reply, and a server error gives null. */
  inner class Request internal constructor() {
    private suspend fun <T> send(
      request: (Launcher<out LanguageServer>) -> CompletableFuture<T>,
      onResponseError: suspend (ResponseError) -> Unit = {},
    ): T? {
      // Only getting the connection takes the mutex; the request itself is sent outside it, so
      // many requests can run at once.
      val connection = synchronizedConnection()
      return try {
        // The cast is unchecked; the result type comes from the request function passed in.
        @Suppress("UNCHECKED_CAST")
        SendAsyncRequest(request, connection)().await() as T?
      }
      catch (e: ResponseErrorException) {
        // Only server error replies become null; cancellation and any other failure propagate to
        // the caller.
        logger.warn { "${config.id} answered with an error: ${e.responseError.message}" }
        onResponseError(e.responseError)
        null
      }
    }

    // Formatting is the only request here whose error replies reach the caller, together with a
    // method name, through FormattingErrorHandler.
    suspend fun formatting(
      params: DocumentFormattingParams,
      onResponseError: suspend (method: String, error: ResponseError) -> Unit,
    ): List<TextEdit>? = send(FormattingCall(params), FormattingErrorHandler(onResponseError)::invoke)

    suspend fun rangeFormatting(params: DocumentRangeFormattingParams): List<TextEdit>? = send(RangeFormattingRequest(params))
    suspend fun onTypeFormatting(params: DocumentOnTypeFormattingParams): List<TextEdit>? = send(OnTypeFormattingRequest(params))
    suspend fun hover(params: HoverParams): Hover? = send(HoverCall(params))
    suspend fun completion(params: CompletionParams): Either<List<CompletionItem>, CompletionList>? = send(CompletionCall(params))
    suspend fun resolveCompletionItem(item: CompletionItem): CompletionItem? = send(ResolveCompletionItemRequest(item))
    suspend fun signatureHelp(params: SignatureHelpParams): SignatureHelp? = send(SignatureHelpRequest(params))
    suspend fun definition(params: DefinitionParams): Either<List<Location>, List<LocationLink>>? = send(DefinitionCall(params))
    suspend fun typeDefinition(params: TypeDefinitionParams): Either<List<Location>, List<LocationLink>>? = send(TypeDefinitionRequest(params))
    suspend fun implementation(params: ImplementationParams): Either<List<Location>, List<LocationLink>>? = send(ImplementationRequest(params))
    suspend fun references(params: ReferenceParams): List<Location>? = send(ReferencesRequest(params))
    suspend fun documentHighlight(params: DocumentHighlightParams): List<DocumentHighlight>? = send(DocumentHighlightCall(params))
    suspend fun documentSymbol(params: DocumentSymbolParams): List<Either<SymbolInformation, DocumentSymbol>>? = send(DocumentSymbolCall(params))
    suspend fun workspaceSymbol(params: WorkspaceSymbolParams): Either<List<SymbolInformation>, List<WorkspaceSymbol>>? = send(LspRequestWorkspaceSymbol(params))
    suspend fun resolveWorkspaceSymbol(symbol: WorkspaceSymbol): WorkspaceSymbol? = send(ResolveWorkspaceSymbolRequest(symbol))
    suspend fun selectionRange(params: SelectionRangeParams): List<SelectionRange>? = send(SelectionRangeRequest(params))
    suspend fun codeAction(params: CodeActionParams): List<Either<Command, CodeAction>>? = send(CodeActionCall(params))
    suspend fun resolveCodeAction(action: CodeAction): CodeAction? = send(ResolveCodeActionRequest(action))
    suspend fun executeCommand(params: ExecuteCommandParams): Any? = send(ExecuteCommandCall(params))
    suspend fun prepareRename(params: PrepareRenameParams): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? = send(PrepareRenameRequest(params))
    suspend fun rename(params: RenameParams): WorkspaceEdit? = send(RenameRequest(params))
    suspend fun codeLens(params: CodeLensParams): List<CodeLens>? = send(CodeLensCall(params))
    suspend fun resolveCodeLens(codeLens: CodeLens): CodeLens? = send(ResolveCodeLensRequest(codeLens))
    suspend fun inlayHint(params: InlayHintParams): List<InlayHint>? = send(InlayHintsRequest(params))
    suspend fun resolveInlayHint(hint: InlayHint): InlayHint? = send(ResolveInlayHintRequest(hint))
    suspend fun semanticTokensFull(params: SemanticTokensParams): SemanticTokens? = send(SemanticTokensFullRequest(params))
    suspend fun semanticTokensFullDelta(params: SemanticTokensDeltaParams): Either<SemanticTokens, SemanticTokensDelta>? = send(SemanticTokensFullDeltaRequest(params))
    // The reply, if any, is discarded.
    suspend fun cancelProgress(params: WorkDoneProgressCancelParams) { send(CancelProgressCall(params)) }

    /** Null, with nothing sent, unless the server asks for renames before they happen. */
    suspend fun willRenameFiles(params: RenameFilesParams): WorkspaceEdit? =
      if (serverCapabilities?.workspace?.fileOperations?.willRename == null) null else send(LspRequestWillRenameFiles(params))

    // These three go through launcher() as well, so they too start a server if none is running,
    // and server errors are not caught here.
    suspend fun didCreateFiles(params: CreateFilesParams) = DidCreateFilesCall(params)(launcher())
    suspend fun didRenameFiles(params: RenameFilesParams) = DidRenameFilesCall(params)(launcher())
    suspend fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = DidChangeWatchedFilesCall(params)(launcher())
  }

  /** The host's document, if the plugin's document selector serves it. */
  internal fun lookupApplicableDocument(fileDescriptor: FileDescriptor): DocumentEntity? =
    lookupOne(DocumentFileEntity::fileAddress, fileDescriptor.fileAddress)?.document?.takeIf { isServed(it) }

  /**
   * Looks the document up by uid, with the same served check as the lookup by file.
   */
  internal fun lookupApplicableDocument(uid: UID): DocumentEntity? =
    lookupOne(DocumentEntity::uid, uid)?.takeIf { isServed(it) }

  private fun isServed(document: DocumentEntity): Boolean {
    // A document with no file binding is never served, whatever its media type.
    val file = document.documentFileEntity ?: return false
    return config.documentSelector(DocumentLocation(file.fileAddress), document.getMediaType()).enabled
  }

  /**
   * Null for a document that was never opened, was not served, or is already closed.
   */
  internal fun documentState(uid: UID): DocumentState? = documents[uid]

  internal fun getAllDocuments(): List<DocumentState> = documents.values.toList()

  /** The run task at [position] of the document; with no position, its first. */
  internal fun getRunConfigurationFor(uid: UID, position: Position?) = documents[uid]?.runConfigurations?.let {
    // With no position the first value is taken, in whatever iteration order the middleware's map
    // has; with a position, only an exact match of a lens start counts.
    if (position == null) it.values.firstOrNull() else it[position]
  }

  /** The document's markup statuses; the latest is replayed to a new collector. */
  fun subscriptionStatus(uid: UID): Flow<SubscriptionStatus> = statusFlow(uid)

  /**
   * Two callers racing here may each build a flow, but only one is stored, and both get that one.
   */
  private fun statusFlow(uid: UID) = statusFlows.getOrPut(uid) { SubscriptionFlowFactory(uid) }

  /** Takes the host's code-insight events, in the order that they happen. */
  suspend fun processEvent(event: CodeInsightSubscriptionEvent) {
    // Events are handled one at a time and in order, because each branch is awaited before
    // processEvent returns.
    when (event) {
      is CodeInsightSubscriptionEvent.Reset -> processResetEvent(event)
      is CodeInsightSubscriptionEvent.DocumentOpened -> documentOpened(event.document)
      is CodeInsightSubscriptionEvent.DocumentChanged -> documentChanged(event.documentId, event.operation, event.timestamp)
      is CodeInsightSubscriptionEvent.DocumentSaved -> documentSaved(event.documentId)
      is CodeInsightSubscriptionEvent.DocumentClosed -> documentClosed(event.documentId)
      is CodeInsightSubscriptionEvent.EditorOpened -> editorOpened(event.editor)
    }
  }

  internal suspend fun documentOpened(document: DocumentEntity) {
    // Unserved documents are dropped before any server is started for them.
    if (!isServed(document)) return
    // Getting the launcher before the state is stored means a newly started server does not
    // re-open this document, so sendOpened below sends it exactly once.
    val launcher = launcher()
    val state = DocumentState(
      document.uid, document.uri(), document.text, document.timestamp, persistentSetOf(), null, null, null, emptyMap()
    )
    documents[state.id] = state
    sendOpened(state, launcher)
    refreshMarkup(state)
  }

  private fun sendOpened(state: DocumentState, launcher: Launcher<out LanguageServer>) {
    // With no entity or media type, nothing is sent to the server, yet the state stays tracked.
    val languageId = lookupOne(DocumentEntity::uid, state.id)?.getMediaType()?.id ?: return
    DidOpenCall(DidOpenTextDocumentParams(
      TextDocumentItem(state.uri, languageId, state.documentTimestamp, state.text.toString())
    ))(launcher)
  }

  internal suspend fun documentChanged(uid: UID, operation: Operation, timestamp: Int) {
    // Changes to documents that are not tracked, whether unserved or closed, are ignored.
    val state = documents[uid] ?: return
    val launcher = launcher()
    // When the middleware linearizes writes and highlighting, every running markup job is
    // cancelled and awaited before the change goes out, so no markup read overlaps this edit.
    if (config.experimentalMiddleware.linearizeWritesAndHighlighting(host.hostId)) {
      reads.forEach { it.job.cancelAndJoin() }
    }
    // The new version is the host's timestamp, not a counter kept here.
    val updated = state.copy(text = state.text.edit(operation), documentTimestamp = timestamp)
    documents[uid] = updated
    // The change event is computed against the text before the edit, because the operation's
    // offsets refer to that text; the identifier carries the new version.
    DidChangeCall(DidChangeTextDocumentParams(
      VersionedTextDocumentIdentifier(state.uri, timestamp), operationToTextChangeEvent(state.text, operation)
    ))(launcher)
    // Refreshes markup for the updated state; an older job still running can only store results
    // tagged with its own, older version.
    refreshMarkup(updated)
  }

  internal suspend fun documentSaved(uid: UID) {
    val state = documents[uid] ?: return
    DidSaveCall(DidSaveTextDocumentParams(TextDocumentIdentifier(state.uri)))(launcher())
  }

  internal suspend fun documentClosed(uid: UID) {
    // Removed first, so markup jobs still running for this document find no state, and their
    // updateDocument calls do nothing.
    val state = documents.remove(uid) ?: return
    DidCloseCall(DidCloseTextDocumentParams(TextDocumentIdentifier(state.uri)))(launcher())
  }

  internal fun editorOpened(editor: CodeInsightEditor) {
    // Only updates a document that is already tracked; an editor for an unknown document is
    // ignored.
    updateDocument(editor.documentId.id, EditorOpenedDocumentUpdate(editor))
  }

  private fun updateDocument(uid: UID, update: (DocumentState?) -> DocumentState?) {
    // computeIfPresent does nothing for an absent uid, and an update that returns null removes the
    // entry.
    documents.computeIfPresent(uid) { _, state -> update(state) }
  }

  /** Asks for the document's markup in a write-sensitive job of the plugin's scope. */
  private fun refreshMarkup(document: DocumentState) {
    // Started lazily so that the entry is registered and its completion handler attached first; a
    // job that finished before being added would leave its entry in reads for good.
    val job = config.pluginScope.launch(start = CoroutineStart.LAZY) {
      try {
        runWriteSensitiveJob { storeMarkup(document) }
      }
      catch (e: Exception) {
        // Cancellation is rethrown so that cancelling from documentChanged or stop still works;
        // any other failure is only logged and never reaches the plugin's scope.
        if (e is CancellationException) throw e
        logger.warn { "Markup of ${document.uri} failed: $e" }
      }
    }
    // Each request gets a random id, so removeIf drops only this entry.
    val request = ReadRequest(UID.random(), job)
    reads.add(request)
    // If the job has already finished, the handler runs at once.
    job.invokeOnCompletion { reads.removeIf(ReadRequestIdMatcher(request)) }
    job.start()
  }

  private suspend fun storeMarkup(document: DocumentState) {
    // Without capabilities nothing is stored and no status is emitted, so subscribers keep
    // waiting.
    val capabilities = serverCapabilities ?: return
    val request = newRequest()
    val identifier = TextDocumentIdentifier(document.uri)
    // A lens is resolved only if it has no command and the server offers resolve; a failed resolve
    // keeps the lens unresolved.
    capabilities.codeLensProvider?.let { provider ->
      val lenses = request.codeLens(CodeLensParams(identifier)).orEmpty().map { lens ->
        if (lens.command == null && provider.resolveProvider == true) request.resolveCodeLens(lens) ?: lens else lens
      }
      updateDocument(document.id, CodeLensDocumentUpdate(lenses, document))
      // Run tasks are derived from every lens, including those that are still unresolved.
      val runConfigurations = config.experimentalMiddleware.getRunConfigsFromCodeLenses(Json, host.hostId, lenses)
      updateDocument(document.id, RunConfigsDocumentUpdate(runConfigurations))
    }
    capabilities.inlayHintProvider?.let { provider ->
      val range = TextRange(0, document.text.charsCount()).toLsp(document.text)
      // Hints are resolved only when the provider is given as options with resolveProvider set; a
      // plain boolean provider means no resolve.
      val hints = request.inlayHint(InlayHintParams(identifier, range)).orEmpty().map { hint ->
        if (provider.right?.resolveProvider == true) request.resolveInlayHint(hint) ?: hint else hint
      }
      updateDocument(document.id, InlayHintDocumentUpdate(hints, document))
    }
    capabilities.semanticTokensProvider?.let { provider ->
      val held = documents[document.id]?.semanticTokens
      // The held tokens come from the current map entry, which may already belong to a newer
      // version than this job's document.
      val resultId = held?.resultId
      // A delta is asked for only if the server supports it and a previous resultId is held; a
      // first refresh has no resultId, so it always takes the full path.
      if (provider.full?.right?.delta == true && resultId != null) {
        // The server may answer a delta request with full tokens on the left side or a delta on
        // the right, and a delta is applied to the held data; a null reply stores nothing.
        request.semanticTokensFullDelta(SemanticTokensDeltaParams(identifier, resultId))?.let { reply ->
          updateDocument(
            document.id,
            if (reply.isLeft) SemanticTokensFullUpdate(held, reply.left, document) else SemanticTokensDeltaUpdate(held, reply.right, document)
          )
        }
      }
      else {
        request.semanticTokensFull(SemanticTokensParams(identifier))?.let { tokens ->
          val state = held ?: SemanticTokenState(null, emptyList(), document.documentTimestamp)
          updateDocument(document.id, SemanticTokensFullUpdate(state, tokens, document))
        }
      }
    }
    // The status is emitted for this job's version even when some providers are absent or their
    // replies were null.
    statusFlow(document.id).emit(SubscriptionStatus(document.documentTimestamp))
  }

  internal fun subscribeForProgressUpdates(): Flow<List<BackendProgress>> = progressReporter.subscribeForProgressUpdates()

  internal suspend fun cancelProgress(progressId: BackendProgressId) {
    // A progress id with no known server token sends nothing.
    val token = progressReporter.getProgressToken(progressId) ?: return
    newRequest().cancelProgress(WorkDoneProgressCancelParams(token))
  }

  /** Waits, looking every [delayMs] ms, until the server's progress is done or its connection is gone. */
  internal suspend fun waitForProgress(delayMs: Int) {
    // With no connection there is nothing to wait for, and the call returns at once.
    val current = connection ?: return
    progressReporter.waitUntilDone(current.lifetime, delayMs.toLong())
  }

  override fun createProgress(params: WorkDoneProgressCreateParams): CompletableFuture<Void> {
    // Accepted at once, so the server can start sending progress for the token.
    progressReporter.createProgress(params)
    return CompletableFuture.completedFuture(null)
  }

  override fun notifyProgress(params: ProgressParams) {
    progressReporter.updateProgress(params)
  }

  /**
   * Each item is answered on its own and in order, so the reply lines up with the server's
   * request.
   */
  override fun configuration(params: ConfigurationParams): CompletableFuture<List<Any?>> =
    CompletableFuture.completedFuture(params.items.map { config.workspaceConfiguration(it) })

  /**
   * Rebuilt on each call from the initialize parameters, so the answer matches what initialize
   * sent.
   */
  override fun workspaceFolders(): CompletableFuture<List<WorkspaceFolder>> =
    CompletableFuture.completedFuture(config.createInitializeParams(rootAddresses).workspaceFolders)

  override fun telemetryEvent(data: Any?) {
    logger.debug { "${config.id} telemetry: $data" }
  }

  /**
   * Diagnostics are only counted in the log and are not stored.
   */
  override fun publishDiagnostics(params: PublishDiagnosticsParams) {
    logger.debug { "${config.id} diagnostics of ${params.uri}: ${params.diagnostics.size}" }
  }

  override fun showMessage(params: MessageParams) {
    logger.debug { "${config.id} says: ${params.message}" }
  }

  /**
   * No action is ever chosen, so the server always gets null.
   */
  override fun showMessageRequest(params: ShowMessageRequestParams): CompletableFuture<MessageActionItem?> =
    CompletableFuture.completedFuture(null)

  override fun logMessage(params: MessageParams) {
    logger.debug { "${config.id} log: ${params.message}" }
  }
}
