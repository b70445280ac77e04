// Stand-in for the host: a process that the host started on this machine.
package fleet.api.exec

import fleet.api.ExitStatus
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.future.await

class ExecApiProcess(private val process: Process) {
  val stdin: OutputStream get() = process.outputStream
  val stdout: InputStream get() = process.inputStream
  val isAlive: Boolean get() = process.isAlive

  /** The process's stderr, in the chunks it was read in. */
  val stderr: ReceiveChannel<ByteArray> = Channel<ByteArray>(Channel.UNLIMITED).also { channel ->
    thread(isDaemon = true) {
      val buffer = ByteArray(8192)
      process.errorStream.use { stream ->
        while (true) {
          val count = stream.read(buffer).takeIf { it >= 0 } ?: break
          channel.trySend(buffer.copyOf(count))
        }
      }
      channel.close()
    }
  }

  suspend fun waitFor(): ExitStatus = ExitStatus.ExitCode(process.onExit().await().exitValue())

  fun destroy(force: Boolean) {
    if (force) process.destroyForcibly() else process.destroy()
  }
}
