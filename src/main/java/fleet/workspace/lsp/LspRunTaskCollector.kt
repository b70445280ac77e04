/*
 * Answers run-task queries against documents known to the language client; only lookup at a
 * document position does real work, and the rest return null or flows that emit nothing.
 */
package fleet.workspace.lsp

import fleet.api.ProjectRootId
import fleet.protocol.run.RunTask
import fleet.protocol.run.RunTaskCollectorApi
import fleet.protocol.run.RunTasksExecutionProblem
import fleet.protocol.run.TaskDescriptor
import fleet.util.UID

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

public class LspRunTaskCollector(
  private val lspClient: LspLanguageClient,
) : RunTaskCollectorApi {
  override suspend fun findRunTask(documentUid: UID, offset: Long?): RunTask? {
    // An unknown or inapplicable document gives no task rather than an error.
    val document = lspClient.lookupApplicableDocument(documentUid) ?: return null

    // A null offset stays null, so the client is asked with no position; otherwise the offset is
    // mapped over the text's lines to a line and column.
    val pos = offset?.let { document.text.lines().offsetToColumnPosition(it).toLsp() }
    return lspClient.getRunConfigurationFor(documentUid, pos)
  }

  override suspend fun findRunTaskByName(projectId: ProjectRootId, name: String): RunTask? = null

  override suspend fun susbcribeToInterceptedRunTasks(projectId: ProjectRootId): Flow<RunTask> = emptyFlow()

  override suspend fun susbcribeToRunTasksExecutionProblems(projectId: ProjectRootId): Flow<RunTasksExecutionProblem> = emptyFlow()

  override suspend fun subscribeOnRunTask(projectId: ProjectRootId): ReceiveChannel<Unit>? = null

  override suspend fun findAllProjectRunTasks(projectId: ProjectRootId): Flow<TaskDescriptor> = flow { }
}
