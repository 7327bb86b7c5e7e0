// Stand-in for the host's async utilities.
package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException

// Runs block and catches its failure, but lets cancellation through.
inline fun <T> catching(block: () -> T): Result<T> =
  try {
    Result.success(block())
  } catch (e: CancellationException) {
    throw e
  } catch (e: Throwable) {
    Result.failure(e)
  }
