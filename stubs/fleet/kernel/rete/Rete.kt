// Stand-in for the host's reactive queries over the entity store.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.Store
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

class Query<T> internal constructor(internal val compute: () -> T)

fun <T> query(compute: () -> T): Query<T> = Query(compute)

/** The query's value now, and again after each committed change when it differs. */
fun <T> matchesFlow(query: Query<T>): Flow<T> = Store.revision.map { query.compute() }.distinctUntilChanged()
