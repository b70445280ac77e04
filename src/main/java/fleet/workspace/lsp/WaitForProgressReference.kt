/*
 * A suspend function object that delegates every call to the receiver client's waitForProgress.
 */
package fleet.workspace.lsp

internal class WaitForProgressReference(receiver: LspLanguageClient) : suspend (Int) -> Unit by receiver::waitForProgress
