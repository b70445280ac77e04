// Stand-in for the host: the coroutine scope that the host gives a plugin.
package fleet.kernel.plugins

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

class PluginScope(override val coroutineContext: CoroutineContext) : CoroutineScope
