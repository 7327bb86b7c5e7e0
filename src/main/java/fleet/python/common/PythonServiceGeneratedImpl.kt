/*
 * Backs a PythonService entity stored in the rhizome database. Its four properties read and write
 * database attributes whose ids come from the shared PythonServiceGeneratedSchema. Its Python
 * operations are forwarded to a remote PythonApi: each one takes the kernel from the calling
 * coroutine's context, resolves the API through the PythonApiRemoteApiDescriptorImpl descriptor,
 * and calls the same-named method with the arguments unchanged. Nothing is cached, so the lookup
 * is repeated on every call, and callers rely on their coroutine context to supply the kernel.
 */
package fleet.python.common

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.common.topology.ServiceEntity2
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.Kernel
import fleet.kernel.getKernel
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask
import fleet.python.protocol.PythonApi
import fleet.python.protocol.PythonApiRemoteApiDescriptorImpl
import fleet.python.protocol.TestFramework
import fleet.python.protocol.TestHelper
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID
import kotlin.coroutines.coroutineContext

/**
 * eid identifies the entity in the database. entitySchema supplies the attribute ids used by every
 * accessor below, and the schema's create passes itself in here.
 */
class PythonServiceGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: PythonServiceGeneratedSchema
) : BaseEntity(eid, PythonService::class, initialized),
    PythonService {

  /**
   * The getter casts whatever RTget returns to UID, so a value of another type fails at the cast
   * instead of being passed on.
   */
  override var uid: UID
    get() = RTget(this, entitySchema.uidAttr) as UID
    set(value) {
      RTset(this, entitySchema.uidAttr, value)
    }

  override var api: String
    get() = RTget(this, entitySchema.apiAttr) as String
    set(value) {
      RTset(this, entitySchema.apiAttr, value)
    }

  override var provider: ServiceProviderEntity
    get() = RTget(this, entitySchema.providerAttr) as ServiceProviderEntity
    set(value) {
      RTset(this, entitySchema.providerAttr, value)
    }

  /**
   * This is the only nullable property, so its cast accepts null, whereas the casts in the other
   * getters would throw on it.
   */
  override var sourceOfTruth: ServiceEntity2?
    get() = RTget(this, entitySchema.sourceOfTruthAttr) as ServiceEntity2?
    set(value) {
      RTset(this, entitySchema.sourceOfTruthAttr, value)
    }

  override suspend fun addPythonReplFileToProject(fileAddress: FileAddress,
      projectRootId: ProjectRootId) {
    // The remote call returns nothing, so the call is awaited and no value is passed back.
    resolve(coroutineContext.getKernel(), PythonApiRemoteApiDescriptorImpl).addPythonReplFileToProject(fileAddress,
        projectRootId)
  }

  override suspend fun findAvailableSocketPort(): Int {
    return resolve(coroutineContext.getKernel(), PythonApiRemoteApiDescriptorImpl).findAvailableSocketPort()
  }

  override suspend fun findDjangoCommands(projectRootId: ProjectRootId): List<String> {
    return resolve(coroutineContext.getKernel(), PythonApiRemoteApiDescriptorImpl).findDjangoCommands(projectRootId)
  }

  override suspend fun findHelpersPath(): String {
    return resolve(coroutineContext.getKernel(), PythonApiRemoteApiDescriptorImpl).findHelpersPath()
  }

  override suspend fun findTestHelper(testFramework: TestFramework): TestHelper {
    return resolve(coroutineContext.getKernel(), PythonApiRemoteApiDescriptorImpl).findTestHelper(testFramework)
  }

  override suspend fun findTestLocation(projectRoot: ProjectRootId?,
      attributes: TeamCityAttributes): Location {
    return resolve(coroutineContext.getKernel(), PythonApiRemoteApiDescriptorImpl).findTestLocation(projectRoot,
        attributes)
  }

  override suspend fun findTestRunTasks(
    projectRoot: ProjectRootId?,
    parentRunTask: RunTask,
    testsWithAttributes: Map<UID, TeamCityAttributes>
  ): Map<RunTask, Set<UID>> {
    return resolve(coroutineContext.getKernel(), PythonApiRemoteApiDescriptorImpl).findTestRunTasks(projectRoot,
        parentRunTask, testsWithAttributes)
  }

  override suspend fun markPythonModule(relatedFile: FileAddress, projectRootId: ProjectRootId) {
    resolve(coroutineContext.getKernel(), PythonApiRemoteApiDescriptorImpl).markPythonModule(relatedFile,
        projectRootId)
  }

  override suspend fun maybeActivateVenv(sdkHome: String): Map<String, String> {
    return resolve(coroutineContext.getKernel(), PythonApiRemoteApiDescriptorImpl).maybeActivateVenv(sdkHome)
  }

  /**
   * Delegates to the resolve declared by PythonService. The super<PythonService> qualifier fixes
   * which supertype's implementation runs, and every forwarding method above goes through it.
   */
  override fun resolve(kernel: Kernel, remoteApiDescriptor: RemoteApiDescriptor<PythonApi>):
      PythonApi {
    return super<PythonService>.resolve(kernel, remoteApiDescriptor)
  }
}
