// Stand-in for the host's highlighting protocol.
package fleet.protocol.code.daemon

interface DaemonApi {
  class Highlight
}
