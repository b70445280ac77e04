// Stand-in for the host's run-task protocol.
package fleet.protocol.run

import fleet.api.ProjectRootId
import fleet.util.UID
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow

/** A task that a plugin makes, for the host to run. */
data class RunTask(val name: String, val command: List<String>)

class RunTasksExecutionProblem

class TaskDescriptor

interface RunTaskCollectorApi {
  suspend fun findRunTask(documentUid: UID, offset: Long?): RunTask?

  suspend fun findRunTaskByName(projectId: ProjectRootId, name: String): RunTask?

  suspend fun susbcribeToInterceptedRunTasks(projectId: ProjectRootId): Flow<RunTask>

  suspend fun susbcribeToRunTasksExecutionProblems(projectId: ProjectRootId): Flow<RunTasksExecutionProblem>

  suspend fun subscribeOnRunTask(projectId: ProjectRootId): ReceiveChannel<Unit>?

  suspend fun findAllProjectRunTasks(projectId: ProjectRootId): Flow<TaskDescriptor>
}
