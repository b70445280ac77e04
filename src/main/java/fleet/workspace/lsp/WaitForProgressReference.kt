package fleet.workspace.lsp

/**
 * Invoking this calls the receiver's waitForProgress, bound at construction.
 */
private class WaitForProgressReference(receiver: LspLanguageClient) : suspend (Int) -> Unit by receiver::waitForProgress
