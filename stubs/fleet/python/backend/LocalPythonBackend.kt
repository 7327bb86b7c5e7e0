// Stand-in for the IDE backend that serves PythonApi (a whole host program): answers from its arguments
// and from this machine, and keeps the files it was asked to mark or add.
package fleet.python.backend

import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.api.parent
import fleet.common.topology.localHost
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask
import fleet.python.common.binPython
import fleet.python.common.getVirtualEnvRoot
import fleet.python.protocol.PythonApi
import fleet.python.protocol.TestFramework
import fleet.python.protocol.TestHelper
import fleet.util.UID
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name

class LocalPythonBackend(private val helpersPath: String) : PythonApi {
  val markedModules = mutableListOf<FileAddress>()
  val replFiles = mutableListOf<FileAddress>()

  override suspend fun findTestLocation(projectRoot: ProjectRootId?, attributes: TeamCityAttributes): Location =
    Location(attributes.attributes["locationHint"].orEmpty())

  override suspend fun findTestRunTasks(
    projectRoot: ProjectRootId?,
    parentRunTask: RunTask,
    testsWithAttributes: Map<UID, TeamCityAttributes>,
  ): Map<RunTask, Set<UID>> = mapOf(parentRunTask to testsWithAttributes.keys)

  override suspend fun addPythonReplFileToProject(fileAddress: FileAddress, projectRootId: ProjectRootId) {
    replFiles += fileAddress
  }

  override suspend fun findAvailableSocketPort(): Int =
    ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }

  // The project root id is the root's path here; Django's commands are the modules in <app>/management/commands.
  override suspend fun findDjangoCommands(projectRootId: ProjectRootId): List<String> {
    val root = Path.of(projectRootId.id)
    if (!root.isDirectory()) return emptyList()
    return Files.walk(root).use { paths ->
      paths.filter { it.parent?.name == "commands" && it.parent.parent?.name == "management" }
        .map { it.name }
        .filter { it.endsWith(".py") && !it.startsWith("_") }
        .map { it.removeSuffix(".py") }
        .sorted().toList()
    }
  }

  override suspend fun findHelpersPath(): String = helpersPath

  override suspend fun findTestHelper(testFramework: TestFramework): TestHelper =
    TestHelper(Path.of(helpersPath, "${testFramework.name}.py").toString())

  override suspend fun markPythonModule(relatedFile: FileAddress, projectRootId: ProjectRootId) {
    markedModules += relatedFile
  }

  // The environment of an activated virtual env, when sdkHome is the interpreter of one.
  override suspend fun maybeActivateVenv(sdkHome: String): Map<String, String> {
    val interpreter = ProtocolPath.ofOrNull(sdkHome, localHost.fs.os) ?: return emptyMap()
    val root = FileAddress(localHost.fs.hostId, interpreter).getVirtualEnvRoot() ?: return emptyMap()
    val bin = root.binPython(localHost.fs.os).parent()!!.path.joinToString()
    return mapOf("VIRTUAL_ENV" to root.path.joinToString(), "PATH" to bin + File.pathSeparator + System.getenv("PATH").orEmpty())
  }
}
