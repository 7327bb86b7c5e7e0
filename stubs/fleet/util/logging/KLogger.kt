// Stand-in for the host's logging: hands on to java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger

class KLogger(private val logger: Logger) {
  fun warn(t: Throwable? = null, msg: () -> Any?) = logger.log(Level.WARNING, t) { msg().toString() }
}

object KLoggers {
  // Named after the class that declares the logger.
  fun logger(): KLogger = KLogger(Logger.getLogger(Throwable().stackTrace[1].className))
}
