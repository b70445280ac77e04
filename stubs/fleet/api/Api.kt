// Stand-in for the host's API types: addresses, positions, locations, progress and exit codes.
package fleet.api

import andel.text.TextRange
import fleet.util.UID
import java.io.ByteArrayOutputStream
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

data class HostId(val id: String)

data class ProtocolPath(val path: String) {
  fun toNio(): Path = Path.of(path)

  companion object {
    fun fromNioPath(path: Path): ProtocolPath = ProtocolPath(path.toString())
  }
}

data class FileAddress(val hostId: HostId, val path: ProtocolPath)

/** A root folder of the project. */
data class ProjectRoot(val fileAddress: FileAddress)

class ProjectRootId

/** The file that the host asks about. */
data class FileDescriptor(val fileAddress: FileAddress)

data class SourcePosition(val fileAddress: FileAddress?, val offset: Long)

data class SourceRange(val fileAddress: FileAddress?)

sealed interface Location

data class SymbolLocation(val fileAddress: FileAddress, val range: TextRange, val name: String?) : Location

data class BackendProgressId(val id: UID)

enum class BackendProgressState { RUNNING }

data class BackendProgress(
  val id: BackendProgressId,
  val title: String,
  val message: String?,
  val details: String,
  val state: BackendProgressState,
  val indeterminate: Boolean,
  val cancellable: Boolean,
  val fraction: Double?,
)

sealed class ExitStatus {
  data class ExitCode(val code: Int) : ExitStatus()
}

/** Splits byte chunks into UTF-8 text lines. */
fun Flow<ByteArray>.lines(): Flow<String> = flow {
  val pending = ByteArrayOutputStream()
  collect { chunk ->
    chunk.forEach { byte ->
      if (byte == '\n'.code.toByte()) {
        emit(pending.toString(Charsets.UTF_8).removeSuffix("\r"))
        pending.reset()
      }
      else pending.write(byte.toInt())
    }
  }
  if (pending.size() > 0) emit(pending.toString(Charsets.UTF_8))
}
