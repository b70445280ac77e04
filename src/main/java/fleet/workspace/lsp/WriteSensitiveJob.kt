package fleet.workspace.lsp

/**
 * Body of the job launched for a write-sensitive read request: runs the request's block.
 */
internal suspend fun runWriteSensitiveJob(block: suspend () -> Unit) {
    // Suspends until the block finishes; exceptions from the block propagate to the caller.
    block()
}
