// Stand-in for the host's highlighting protocol.
package fleet.protocol.code.daemon

import andel.text.TextRange

interface DaemonApi {
  data class Highlight(val range: TextRange)
}
