/*
 * Wraps a plugin's client configurator as an LspConfiguration. Every configurator property is
 * delegated to the wrapped configurator. The class itself builds the initialize request from the
 * project roots and the given capabilities, and it answers range-formatting support from those
 * same capabilities.
 */
package fleet.workspace.lsp.api

import fleet.api.FileAddress
import fleet.kernel.plugins.PluginScope
import fleet.util.logging.logger
import fleet.workspace.lsp.LspConfiguration
import fleet.workspace.lsp.uri
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.WorkspaceFolder

private val logger = logger<LspGenericConfiguration>()

internal class LspGenericConfiguration(
    override val pluginScope: PluginScope,
    override val id: String,
    private val clientConfigurator: LspClientConfigurator,
    private val clientCapabilities: ClientCapabilities,
    override val binary: LspBinaryConfigurator,
    override val experimentalMiddleware: LspExperimentalMiddleware,
) : LspConfiguration, LspClientConfigurator by clientConfigurator {
    override fun createInitializeParams(roots: List<FileAddress>): InitializeParams = InitializeParams().apply {
        processId = ProcessHandle.current().pid().toInt()
        // Each root becomes a workspace folder named by the last element of its path.
        workspaceFolders = roots.map { WorkspaceFolder(it.uri(), it.path.toNio().fileName.toString()) }
        capabilities = clientCapabilities
        // The options function is called on every initialize, so later initialize requests see
        // whatever it reads at that moment.
        initializationOptions = clientConfigurator.initializationOptions(roots)
    }

    // Range formatting counts as supported only when the capabilities hold a
    // textDocument.rangeFormatting entry; a null textDocument gives false.
    override fun supportsRangeFormatting(): Boolean = clientCapabilities.textDocument?.rangeFormatting != null

    override fun onConnectionClosedUnexpectedly() {
        logger.warn { "Language server $id closed its connection unexpectedly" }
    }
}
