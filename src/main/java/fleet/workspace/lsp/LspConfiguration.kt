package fleet.workspace.lsp

import fleet.api.FileAddress
import fleet.kernel.plugins.PluginScope
import fleet.workspace.lsp.api.LspBinaryConfigurator
import fleet.workspace.lsp.api.LspClientConfigurator
import fleet.workspace.lsp.api.LspExperimentalMiddleware
import org.eclipse.lsp4j.InitializeParams

/**
 * What the client needs of a plugin's configuration of one language server: the plugin's client
 * configuration, and how to start and initialize the server.
 */
internal interface LspConfiguration : LspClientConfigurator {
  val id: String
  val pluginScope: PluginScope
  val binary: LspBinaryConfigurator
  val experimentalMiddleware: LspExperimentalMiddleware

  fun createInitializeParams(roots: List<FileAddress>): InitializeParams

  /** Whether the client capabilities declare range formatting. */
  fun supportsRangeFormatting(): Boolean

  fun onConnectionClosedUnexpectedly()
}

/** What a plugin's document selector answers for a document: whether the server gets it. */
data class ReportingOptions(val enabled: Boolean)
