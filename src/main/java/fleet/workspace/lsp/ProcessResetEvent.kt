/*
 * Rebuilds client state from a reset event by closing all known documents, then reopening the
 * event's documents.
 */
package fleet.workspace.lsp

import fleet.workspace.workspace.CodeInsightSubscriptionEvent

internal suspend fun LspLanguageClient.processResetEvent(e: CodeInsightSubscriptionEvent) {
    getAllDocuments().forEach { d ->
        documentClosed(d.id)
    }
    (e as CodeInsightSubscriptionEvent.Reset).resetEvent.documents.forEach { d ->
        documentOpened(d)
    }
    // Editors are opened after documents, so their document states already exist.
    e.resetEvent.editors.forEach { editor ->
        editorOpened(editor)
    }
}
