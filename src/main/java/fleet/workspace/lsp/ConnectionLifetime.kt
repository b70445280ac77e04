/*
 * A function object that, given a change scope, creates and returns a new LegacyEntity within that
 * change.
 */
package fleet.workspace.lsp

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.LegacyEntity

internal object ConnectionLifetime : (ChangeScope) -> LegacyEntity {
  override fun invoke(change: ChangeScope): LegacyEntity {
    return change.new(LegacyEntity::class)
  }
}
