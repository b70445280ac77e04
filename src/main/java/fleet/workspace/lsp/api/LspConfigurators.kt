package fleet.workspace.lsp.api

import andel.text.Text
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProtocolPath
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.topology.Host
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.run.RunTask
import fleet.workspace.lsp.LspLanguageClient
import fleet.workspace.lsp.ReportingOptions
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.Position

/**
 * What a plugin sets in [LspServerConfigurator.configureClient].
 */
interface LspClientConfigurator {
    var completionMiddleware: LspCompletionMiddleware
    var didChangeDocumentMiddleware: LspDidChangeDocumentMiddleware
    var elementInfoMiddleware: LspElementInfoMiddleware
    var formatterMiddleware: LspFormatterMiddleware

    /** Each gives an object whose lsp4j-annotated methods receive the server's own messages. */
    var messageHandlers: List<LspLanguageClient.() -> Any?>

    /** The answer to each item of the server's workspace/configuration request. */
    var workspaceConfiguration: ConfigurationItem.() -> Any?

    /** Whether a document at this location, of this media type, is served. */
    var documentSelector: DocumentLocation.(MediaType) -> ReportingOptions

    /** The server's initializationOptions for the project roots; read again after each change. */
    var initializationOptions: (List<FileAddress>) -> Map<String, Any?>

    fun clientCapabilities(setup: ClientCapabilities.() -> Unit)

    fun experimental(builder: ExperimentalOptionsBuilder.() -> Unit)

    interface ExperimentalOptionsBuilder {
        var extractRefactoringConfiguration: ExtractRefactoringConfiguration?
        var getRunConfigsFromCodeLenses: (Json, HostId, List<CodeLens>) -> Map<Position, RunTask>
        var codeLens2Highlight: suspend (Long, Text, HostId, CodeLens) -> DaemonApi.Highlight?
        var linearizeWritesAndHighlighting: (HostId) -> Boolean
    }
}

/**
 * How the server is started on a host: [module] is the executable and [execArgv] its arguments.
 */
interface LspBinaryConfigurator {
    var execArgv: suspend (Host, List<ProjectRoot>) -> List<String>
    var module: suspend (Host, List<ProjectRoot>) -> ProtocolPath
}

/** The options of an extract refactoring; nothing reads them yet. */
class ExtractRefactoringConfiguration
