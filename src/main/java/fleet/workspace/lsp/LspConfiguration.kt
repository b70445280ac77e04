package fleet.workspace.lsp

import fleet.api.FileAddress
import fleet.api.workspace.DocumentLocation
import fleet.api.workspace.document.MediaType
import fleet.kernel.plugins.PluginScope
import fleet.workspace.lsp.api.LspBinaryConfigurator
import fleet.workspace.lsp.api.LspExperimentalMiddleware
import fleet.workspace.lsp.api.LspFormatterMiddleware
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.InitializeParams

/**
 * What the client needs of a plugin's configuration of one language server.
 */
internal interface LspConfiguration {
  val id: String
  val pluginScope: PluginScope
  val binary: LspBinaryConfigurator
  val messageHandlers: List<LspLanguageClient.() -> Any?>
  val workspaceConfiguration: ConfigurationItem.() -> Any?
  val documentSelector: DocumentLocation.(MediaType) -> ReportingOptions
  val formatterMiddleware: LspFormatterMiddleware
  val experimentalMiddleware: LspExperimentalMiddleware

  fun createInitializeParams(roots: List<FileAddress>): InitializeParams

  /** Whether the client capabilities declare range formatting. */
  fun supportsRangeFormatting(): Boolean

  fun onConnectionClosedUnexpectedly()
}

/** What a plugin's document selector answers for a document: whether the server gets it. */
data class ReportingOptions(val enabled: Boolean)
