package fleet.workspace.lsp

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.exec.ExecApiProcess
import kotlinx.coroutines.Job
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageServer

/**
 * One running server: its launcher, its process, the entity that lives as long as it does, and
 * the job that watches it.
 */
internal class LspConnection(
  val launcher: Launcher<out LanguageServer>,
  val process: ExecApiProcess,
  val lifetime: LegacyEntity,
  val job: Job,
)
