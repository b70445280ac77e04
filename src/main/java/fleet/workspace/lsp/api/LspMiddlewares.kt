/*
 * Declares the hooks a plugin can give a language-server client, each with a companion default
 * used when the plugin sets none. The experimental default turns every extra off: no refactoring
 * options, no run tasks from code lenses, no lens highlight and no linearizing. The formatter
 * default only logs a warning. The completion, document-change and element-info hooks declare no
 * members, so their defaults are empty objects.
 */
package fleet.workspace.lsp.api

import andel.text.Text
import fleet.api.HostId
import fleet.protocol.code.daemon.DaemonApi
import fleet.protocol.run.RunTask
import fleet.util.logging.logger
import kotlinx.serialization.json.Json
import org.eclipse.lsp4j.CodeLens
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError

/**
 * Only the formatter default below writes to this logger.
 */
private val logger = logger<LspFormatterMiddleware>()

interface LspExperimentalMiddleware {
    val extractRefactoringConfiguration: ExtractRefactoringConfiguration?

    /** The run tasks that the plugin makes of a document's code lenses, by the lens's start. */
    fun getRunConfigsFromCodeLenses(json: Json, hostId: HostId, lenses: List<CodeLens>): Map<Position, RunTask>

    // Gives the highlight for one code lens, or null when there is none; the default always gives
    // null.
    suspend fun codeLens2Highlight(id: Long, text: Text, hostId: HostId, codeLens: CodeLens): DaemonApi.Highlight?

    /** While on, a document change cancels the write-sensitive reads still running. */
    fun linearizeWritesAndHighlighting(host: HostId): Boolean

    companion object {
        val default: LspExperimentalMiddleware = object : LspExperimentalMiddleware {
            override val extractRefactoringConfiguration: ExtractRefactoringConfiguration? = null
            override fun getRunConfigsFromCodeLenses(json: Json, hostId: HostId, lenses: List<CodeLens>): Map<Position, RunTask> = emptyMap()
            override suspend fun codeLens2Highlight(id: Long, text: Text, hostId: HostId, codeLens: CodeLens): DaemonApi.Highlight? = null
            override fun linearizeWritesAndHighlighting(host: HostId): Boolean = false
        }
    }
}

interface LspFormatterMiddleware {
    /** Called when the server answers a formatting request of [method] with an error. */
    suspend fun onResponseError(method: String, error: ResponseError)

    companion object {
        val default: LspFormatterMiddleware = object : LspFormatterMiddleware {
            override suspend fun onResponseError(method: String, error: ResponseError) {
                // Logs the method with the server's message, so a failed whole-document request
                // shows as "formatting failed: …".
                logger.warn { "$method failed: ${error.message}" }
            }
        }
    }
}

interface LspCompletionMiddleware {
    companion object {
        val default: LspCompletionMiddleware = object : LspCompletionMiddleware {}
    }
}

interface LspDidChangeDocumentMiddleware {
    companion object {
        val default: LspDidChangeDocumentMiddleware = object : LspDidChangeDocumentMiddleware {}
    }
}

interface LspElementInfoMiddleware {
    companion object {
        val default: LspElementInfoMiddleware = object : LspElementInfoMiddleware {}
    }
}
