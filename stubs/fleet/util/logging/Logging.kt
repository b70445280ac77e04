// Stand-in for the host's logging, over java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger

class KLogger(private val logger: Logger) {
  val isDebugEnabled: Boolean get() = logger.isLoggable(Level.FINE)
  val isTraceEnabled: Boolean get() = logger.isLoggable(Level.FINEST)
  val isWarnEnabled: Boolean get() = logger.isLoggable(Level.WARNING)

  fun debug(message: String) = logger.fine(message)
  fun debug(message: () -> Any?) = logger.fine { message().toString() }
  fun trace(message: String) = logger.finest(message)
  fun trace(message: () -> Any?) = logger.finest { message().toString() }
  fun warn(message: String) = logger.warning(message)
  fun warn(message: () -> Any?) = logger.warning { message().toString() }
}

object KLoggers {
  /** A logger named after the class that declares [owner]. */
  fun logger(owner: () -> Unit): KLogger = KLogger(Logger.getLogger(owner.javaClass.name.substringBefore('$')))
}

inline fun <reified T> logger(): KLogger = KLogger(Logger.getLogger(T::class.java.name))
