/*
 * Collects an LSP server's settings through builder lambdas and turns them into an
 * LspConfiguration. configureClient and runLsp each build an anonymous configurator with defaults,
 * pass it to the caller's lambda, then store it. Capability changes mutate one shared capabilities
 * object, and an experimental block replaces the experimental middleware. createLspConfiguration
 * reads id and both stored configurators, so id must be assigned and both configureClient and
 * runLsp called first, or lateinit access throws UninitializedPropertyAccessException.
 */
package fleet.workspace.lsp.api

import andel.text.Text
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.ProjectRoot
import fleet.api.ProtocolPath
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.run.RunTask
import fleet.workspace.lsp.LspConfiguration
import fleet.workspace.lsp.LspLanguageClient
import fleet.workspace.lsp.ReportingOptions
import fleet.workspace.lsp.defaultClientCapabilities
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.Position

class LspServerConfigurator {
    /**
     * Has no default; it must be assigned before createLspConfiguration reads it.
     */
    lateinit var id: String

    private lateinit var binaryConfigurator: LspBinaryConfigurator
    private lateinit var clientConfigurator: LspClientConfigurator

    /**
     * One object per configurator, starting from the defaults; every clientCapabilities block
     * mutates it in place, so repeated blocks or repeated configureClient calls accumulate changes
     * rather than reset them.
     */
    private val clientCapabilities = defaultClientCapabilities()
    /**
     * Remains the default unless experimental is called inside a configureClient block; each such
     * call replaces it with a new adapter.
     */
    private var experimentalMiddleware: LspExperimentalMiddleware = LspExperimentalMiddleware.default

    fun configureClient(config: LspClientConfigurator.() -> Unit) {
        val configurator = object : LspClientConfigurator {
            override var completionMiddleware: LspCompletionMiddleware = LspCompletionMiddleware.default
            override var didChangeDocumentMiddleware: LspDidChangeDocumentMiddleware =
                LspDidChangeDocumentMiddleware.default

            override var elementInfoMiddleware: LspElementInfoMiddleware = LspElementInfoMiddleware.default
            override var formatterMiddleware: LspFormatterMiddleware = LspFormatterMiddleware.default
            override var messageHandlers: List<LspLanguageClient.() -> Any?> = emptyList()
            // This and the next two lateinit members have no defaults, so the config lambda has to
            // set them or a later read throws.
            override lateinit var workspaceConfiguration: ConfigurationItem.() -> Any?

            override lateinit var documentSelector: DocumentLocation.(MediaType) -> ReportingOptions
            override lateinit var initializationOptions: (List<FileAddress>) -> Map<String, Any?>

            // Applies the setup directly to the shared capabilities object rather than to a copy.
            override fun clientCapabilities(setup: ClientCapabilities.() -> Unit) {
                setup(this@LspServerConfigurator.clientCapabilities)
            }

            override fun experimental(builder: LspClientConfigurator.ExperimentalOptionsBuilder.() -> Unit) {
                // Defaults mean no extract refactoring, no run configurations from lenses, no
                // highlight per lens, and no linearization for any host.
                val experimentalOptionsBuilder = object : LspClientConfigurator.ExperimentalOptionsBuilder {

                    override var extractRefactoringConfiguration: ExtractRefactoringConfiguration? = null
                    override var getRunConfigsFromCodeLenses: (Json, HostId, List<CodeLens>) -> Map<Position, RunTask> =
                        { _, _, _ -> emptyMap() }
                    override var codeLens2Highlight: suspend (Long, Text, HostId, CodeLens) -> DaemonApi.Highlight? =
                        { _, _, _, _ -> null }
                    override var linearizeWritesAndHighlighting: (HostId) -> Boolean =
                        { false }
                }
                builder(experimentalOptionsBuilder)
                // Each member forwards to the builder's property at call time instead of copying
                // values, so whatever the builder lambda assigned is what gets invoked.
                this@LspServerConfigurator.experimentalMiddleware = object : LspExperimentalMiddleware {
                    override val extractRefactoringConfiguration: ExtractRefactoringConfiguration?
                        get() = experimentalOptionsBuilder.extractRefactoringConfiguration

                    override fun getRunConfigsFromCodeLenses(
                        json: Json,
                        hostId: HostId,
                        lenses: List<CodeLens>,
                    ): Map<Position, RunTask> = experimentalOptionsBuilder.getRunConfigsFromCodeLenses(json, hostId, lenses)

                    override suspend fun codeLens2Highlight(
                        id: Long,
                        text: Text,
                        hostId: HostId,
                        codeLens: CodeLens,
                    ): DaemonApi.Highlight? = experimentalOptionsBuilder.codeLens2Highlight(id, text, hostId, codeLens)

                    override fun linearizeWritesAndHighlighting(host: HostId): Boolean =
                        experimentalOptionsBuilder.linearizeWritesAndHighlighting(host)
                }

            }
        }
        // The lambda runs before the assignment; if it throws, clientConfigurator keeps its
        // earlier value or stays unset, while capability and experimental changes made so far
        // remain.
        config(configurator)
        clientConfigurator = configurator
    }

    fun runLsp(config: LspBinaryConfigurator.() -> Unit) {
        val configurator = object : LspBinaryConfigurator {
            // Defaults to no extra arguments; module is lateinit and must be set inside the config
            // lambda.
            override var execArgv: suspend (Host, List<ProjectRoot>) -> List<String> = { _, _ -> emptyList() }
            override lateinit var module: suspend (Host, List<ProjectRoot>) -> ProtocolPath
        }
        config(configurator)
        // A second runLsp call replaces the earlier binary configurator entirely.
        binaryConfigurator = configurator
    }

    /**
     * Passes the stored state as it is at call time; configurator calls made afterwards do not
     * affect the returned configuration's configurators.
     */
    internal fun createLspConfiguration(pluginScope: PluginScope): LspConfiguration {
        return LspGenericConfiguration(
            pluginScope,
            id,
            clientConfigurator,
            clientCapabilities,
            binaryConfigurator,
            experimentalMiddleware
        )
    }
}
