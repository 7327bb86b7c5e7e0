package fleet.python.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.common.topology.ServiceEntity2
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.Kernel
import fleet.kernel.ResolvableApiEntity
import fleet.kernel.getKernel
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask
import fleet.python.protocol.PythonApi
import fleet.python.protocol.PythonApiRemoteApiDescriptorImpl
import fleet.python.protocol.TestFramework
import fleet.python.protocol.TestHelper
import fleet.rpc.RemoteApiDescriptor
import fleet.util.UID

class PythonServiceGeneratedImpl(
  eid: Int,
  initialized: Boolean,
  val entitySchema: PythonServiceGeneratedSchema
) : BaseEntity(eid, PythonService::class, initialized),
    PythonService {

  override var uid: UID
    get() = RTget(this as Entity, entitySchema.uidAttr) as UID
    set(value) {
      RTset(this as Entity, entitySchema.uidAttr, value)
    }

  override var api: String
    get() = RTget(this as Entity, entitySchema.apiAttr) as String
    set(value) {
      RTset(this as Entity, entitySchema.apiAttr, value)
    }

  override var provider: ServiceProviderEntity
    get() = RTget(this as Entity, entitySchema.providerAttr) as ServiceProviderEntity
    set(value) {
      RTset(this as Entity, entitySchema.providerAttr, value)
    }

  override var sourceOfTruth: ServiceEntity2?
    get() = RTget(this as Entity, entitySchema.sourceOfTruthAttr) as ServiceEntity2?
    set(value) {
      RTset(this as Entity, entitySchema.sourceOfTruthAttr, value)
    }

  override suspend fun addPythonReplFileToProject(fileAddress: FileAddress,
      projectRootId: ProjectRootId) {
    val kernel = kotlin.coroutines.coroutineContext.getKernel()
    val apiDescriptor = PythonApiRemoteApiDescriptorImpl
    (this as ResolvableApiEntity).resolve(kernel, apiDescriptor).addPythonReplFileToProject(fileAddress,
        projectRootId)
  }

  override suspend fun findAvailableSocketPort(): Int {
    val kernel = kotlin.coroutines.coroutineContext.getKernel()
    val apiDescriptor = PythonApiRemoteApiDescriptorImpl
    return (this as ResolvableApiEntity).resolve(kernel, apiDescriptor).findAvailableSocketPort()
  }

  override suspend fun findDjangoCommands(projectRootId: ProjectRootId): List<String> {
    val kernel = kotlin.coroutines.coroutineContext.getKernel()
    val apiDescriptor = PythonApiRemoteApiDescriptorImpl
    return (this as ResolvableApiEntity).resolve(kernel, apiDescriptor).findDjangoCommands(projectRootId)
  }

  override suspend fun findHelpersPath(): String {
    val kernel = kotlin.coroutines.coroutineContext.getKernel()
    val apiDescriptor = PythonApiRemoteApiDescriptorImpl
    return (this as ResolvableApiEntity).resolve(kernel, apiDescriptor).findHelpersPath()
  }

  override suspend fun findTestHelper(testFramework: TestFramework): TestHelper {
    val kernel = kotlin.coroutines.coroutineContext.getKernel()
    val apiDescriptor = PythonApiRemoteApiDescriptorImpl
    return (this as ResolvableApiEntity).resolve(kernel, apiDescriptor).findTestHelper(testFramework)
  }

  override suspend fun findTestLocation(projectRoot: ProjectRootId?,
      attributes: TeamCityAttributes): Location {
    val kernel = kotlin.coroutines.coroutineContext.getKernel()
    val apiDescriptor = PythonApiRemoteApiDescriptorImpl
    return (this as ResolvableApiEntity).resolve(kernel, apiDescriptor).findTestLocation(projectRoot,
        attributes)
  }

  override suspend fun findTestRunTasks(
    projectRoot: ProjectRootId?,
    parentRunTask: RunTask,
    testsWithAttributes: Map<UID, TeamCityAttributes>
  ): Map<RunTask, Set<UID>> {
    val kernel = kotlin.coroutines.coroutineContext.getKernel()
    val apiDescriptor = PythonApiRemoteApiDescriptorImpl
    return (this as ResolvableApiEntity).resolve(kernel, apiDescriptor).findTestRunTasks(projectRoot,
        parentRunTask, testsWithAttributes)
  }

  override suspend fun markPythonModule(relatedFile: FileAddress, projectRootId: ProjectRootId) {
    val kernel = kotlin.coroutines.coroutineContext.getKernel()
    val apiDescriptor = PythonApiRemoteApiDescriptorImpl
    (this as ResolvableApiEntity).resolve(kernel, apiDescriptor).markPythonModule(relatedFile,
        projectRootId)
  }

  override suspend fun maybeActivateVenv(sdkHome: String): Map<String, String> {
    val kernel = kotlin.coroutines.coroutineContext.getKernel()
    val apiDescriptor = PythonApiRemoteApiDescriptorImpl
    return (this as ResolvableApiEntity).resolve(kernel, apiDescriptor).maybeActivateVenv(sdkHome)
  }

  override fun resolve(kernel: Kernel, remoteApiDescriptor: RemoteApiDescriptor<PythonApi>):
      PythonApi {
    return super<PythonService>.resolve(kernel, remoteApiDescriptor)
  }
}
