// Stand-in for the host's topology: service entities, and the hosts with their filesystem and process services.
package fleet.common.topology

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.api.ExecApi
import fleet.api.FsApi
import fleet.api.Os
import fleet.kernel.DurableEntity
import fleet.kernel.Kernel
import fleet.kernel.ResolvableApiEntity
import fleet.kernel.SharedEntity
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor

interface ServiceEntity<A : RemoteApi<*>> : LegacyEntity, DurableEntity, SharedEntity, ResolvableApiEntity {
  val api: String get() = error("$this holds no entity state")
  val provider: ServiceProviderEntity get() = error("$this holds no entity state")
  val sourceOfTruth: ServiceEntity2? get() = null

  fun resolve(kernel: Kernel, remoteApiDescriptor: RemoteApiDescriptor<A>): A = super.resolve(kernel, remoteApiDescriptor)
}

interface ServiceProviderEntity

interface ServiceEntity2

class Filesystem(val hostId: String, val os: Os) {
  val fs: FsApi = FsApi(os)
}

class Host(val fs: Filesystem, val exec: ExecApi)

// This machine.
val localHost: Host = Host(
  Filesystem("local", System.getProperty("os.name").let {
    when {
      it.startsWith("Windows") -> Os.Windows
      it.startsWith("Mac") -> Os.Macos
      else -> Os.Linux
    }
  }),
  ExecApi(),
)
