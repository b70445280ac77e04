// Stand-in for the host's unique ids.
package fleet.util

import java.util.UUID

data class UID(val id: String) {
  override fun toString(): String = id

  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
  }
}
