/*
 * Declares the remote Python API, whose suspend methods find test locations, group tests into run
 * tasks, look up helpers, ports and Django commands, mark modules and return a venv map, along
 * with two serializable value types. Its descriptor has no logic of its own apart from the API
 * name. Calls wrap the implementation in an object that is both a PythonService and, by
 * delegation, a PythonApi. Signatures and client stubs come from PythonService's descriptor.
 */
package fleet.python.protocol

import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask
import fleet.python.common.PythonService
import fleet.python.common.PythonServiceRemoteApiDescriptorImpl
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import fleet.rpc.RpcSignature
import fleet.util.UID

import kotlinx.serialization.Serializable

interface PythonApi : RemoteApi<Unit> {
  suspend fun findTestLocation(projectRoot: ProjectRootId?, attributes: TeamCityAttributes): Location
  /**
   * Each run task in the result maps to the set of test UIDs it covers.
   */
  suspend fun findTestRunTasks(projectRoot: ProjectRootId?, parentRunTask: RunTask, testsWithAttributes: Map<UID, TeamCityAttributes>): Map<RunTask, Set<UID>>
  suspend fun addPythonReplFileToProject(fileAddress: FileAddress, projectRootId: ProjectRootId)
  suspend fun findAvailableSocketPort(): Int
  suspend fun findDjangoCommands(projectRootId: ProjectRootId): List<String>
  suspend fun findHelpersPath(): String
  suspend fun findTestHelper(testFramework: TestFramework): TestHelper
  suspend fun markPythonModule(relatedFile: FileAddress, projectRootId: ProjectRootId)
  suspend fun maybeActivateVenv(sdkHome: String): Map<String, String>
}

/**
 * Serializable, so it can cross JSON as an RPC argument.
 */
@Serializable
data class TestFramework(val name: String)

@Serializable
data class TestHelper(val path: String)

// PythonApi has the methods of PythonService, so its RPC goes through PythonService's descriptor.
object PythonApiRemoteApiDescriptorImpl : RemoteApiDescriptor<PythonApi> {
  override suspend fun call(impl: PythonApi, methodName: String, args: Array<Any?>): Any? =
    PythonServiceRemoteApiDescriptorImpl.call(object : PythonService, PythonApi by impl {}, methodName, args)

  override fun getSignature(methodName: String): RpcSignature = PythonServiceRemoteApiDescriptorImpl.getSignature(methodName)

  override fun getApiFqn(): String = "fleet.python.protocol.PythonApi"

  /**
   * The stub built for PythonService is returned typed as a PythonApi.
   */
  override fun clientStub(proxy: suspend (methodName: String, args: Array<Any?>) -> Any?): PythonApi =
    PythonServiceRemoteApiDescriptorImpl.clientStub(proxy)
}
