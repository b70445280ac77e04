// Stand-in for the host: a machine that runs processes; this one runs them on this machine.
package fleet.common.topology

import fleet.api.HostId
import fleet.api.ProtocolPath
import fleet.api.exec.ExecApiProcess

class Host(val hostId: HostId) {
  fun startProcess(executable: ProtocolPath, arguments: List<String>): ExecApiProcess =
    ExecApiProcess(ProcessBuilder(listOf(executable.toNio().toString()) + arguments).start())
}
