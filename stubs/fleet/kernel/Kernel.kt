// Stand-in for the host's kernel: the APIs that service providers serve, looked up by API name.
package fleet.kernel

import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.delay
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class Kernel(val apis: Map<String, Any>) : AbstractCoroutineContextElement(Kernel) {
  companion object Key : CoroutineContext.Key<Kernel>
}

fun CoroutineContext.getKernel(): Kernel = checkNotNull(this[Kernel]) { "No Kernel in the coroutine context" }

suspend fun <T : Any> waitForNotNull(f: suspend () -> T?): T {
  while (true) {
    f()?.let { return it }
    delay(10)
  }
}

interface SharedEntity

interface DurableEntity {
  val uid: UID get() = error("$this holds no entity state")
}

interface ResolvableApiEntity {
  @Suppress("UNCHECKED_CAST")
  fun <A : Any> resolve(kernel: Kernel, remoteApiDescriptor: RemoteApiDescriptor<A>): A =
    checkNotNull(kernel.apis[remoteApiDescriptor.getApiFqn()]) { "${remoteApiDescriptor.getApiFqn()} is not served" } as A
}
