package fleet.workspace.lsp

import fleet.api.BackendProgress
import fleet.api.BackendProgressId
import fleet.api.ProjectRoot
import fleet.common.topology.Host
import fleet.kernel.plugins.PluginScope
import fleet.protocol.code.formatter.FormatterApi
import fleet.protocol.run.RunTaskCollectorApi
import fleet.workspace.lsp.api.LspServerConfigurator
import kotlinx.coroutines.flow.Flow

/** What the host gets of a started client. */
class LspClientServices internal constructor(
  val client: LspLanguageClient,
  val formatterApi: FormatterApi,
  val runTaskCollectorApi: RunTaskCollectorApi,
  val progressUpdates: Flow<List<BackendProgress>>,
  val cancelProgress: suspend (BackendProgressId) -> Unit,
  /** Waits until the server's progress is done, looking every given number of ms. */
  val waitForProgress: suspend (Int) -> Unit,
)

/**
 * Starts the client of a plugin's configured language server in [pluginScope]. The server itself
 * starts at the first request.
 */
fun startLspClient(
  configurator: LspServerConfigurator,
  pluginScope: PluginScope,
  host: Host,
  roots: List<ProjectRoot>,
): LspClientServices {
  val config = configurator.createLspConfiguration(pluginScope)
  val client = LspLanguageClient(config, host, roots)
  return LspClientServices(
    client,
    LspFormatterApi(client, config.formatterMiddleware),
    LspRunTaskCollector(client),
    client.subscribeForProgressUpdates(),
    client::cancelProgress,
    WaitForProgressReference(client),
  )
}
