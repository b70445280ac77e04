/*
 * Creates a fresh subscription-status flow for each document id. The id itself does not affect the
 * flow.
 */
package fleet.workspace.lsp

import fleet.util.UID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow

internal object SubscriptionFlowFactory : (UID) -> MutableSharedFlow<LspLanguageClient.SubscriptionStatus> {
    /**
     * With replay 1 and DROP_OLDEST, new collectors see only the latest status, and emits never
     * suspend.
     */
    override fun invoke(documentId: UID): MutableSharedFlow<LspLanguageClient.SubscriptionStatus> =
        MutableSharedFlow(
            replay = 1,
            onBufferOverflow = BufferOverflow.DROP_OLDEST
        )

}
