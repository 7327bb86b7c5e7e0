/*
 * Implements PythonService by turning each call into a method name string plus an argument array
 * and handing both to the supplied suspend invocationHandler. Whatever the handler returns is cast
 * to the method's declared return type. For the methods that return nothing, the handler's result
 * is dropped. The stub keeps no state of its own, so where a call goes and what it does belong
 * entirely to the handler.
 */
package fleet.python.common

import fleet.api.FileAddress
import fleet.api.Location
import fleet.api.ProjectRootId
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask
import fleet.python.protocol.TestFramework
import fleet.python.protocol.TestHelper
import fleet.util.UID

class PythonServiceClientStub(val invocationHandler: suspend (methodName: String, args: Array<Any?>) -> Any?) : PythonService {

    override suspend fun findTestLocation(projectRoot: ProjectRootId?, attributes: TeamCityAttributes): Location {
        return invocationHandler("findTestLocation", arrayOf(projectRoot, attributes)) as Location
    }

    override suspend fun findTestRunTasks(projectRoot: ProjectRootId?, parentRunTask: RunTask, testsWithAttributes: Map<UID, TeamCityAttributes>): Map<RunTask, Set<UID>> {
        // The cast to a generic Map is unchecked: only the Map itself is verified here, so wrong
        // key or value types surface later, where the entries are used.
        return invocationHandler("findTestRunTasks", arrayOf(projectRoot, parentRunTask, testsWithAttributes)) as Map<RunTask, Set<UID>>
    }

    override suspend fun addPythonReplFileToProject(fileAddress: FileAddress, projectRootId: ProjectRootId) {
        invocationHandler("addPythonReplFileToProject", arrayOf(fileAddress, projectRootId))
    }

    override suspend fun findAvailableSocketPort(): Int {
        // A null or non-Int result makes this cast throw, and the same holds for every
        // non-nullable cast in this class.
        return invocationHandler("findAvailableSocketPort", arrayOf()) as Int
    }

    override suspend fun findDjangoCommands(projectRootId: ProjectRootId): List<String> {
        return invocationHandler("findDjangoCommands", arrayOf(projectRootId)) as List<String>
    }

    override suspend fun findHelpersPath(): String {
        return invocationHandler("findHelpersPath", arrayOf()) as String
    }

    override suspend fun findTestHelper(testFramework: TestFramework): TestHelper {
        return invocationHandler("findTestHelper", arrayOf(testFramework)) as TestHelper
    }

    override suspend fun markPythonModule(relatedFile: FileAddress, projectRootId: ProjectRootId) {
        invocationHandler("markPythonModule", arrayOf(relatedFile, projectRootId))
    }

    override suspend fun maybeActivateVenv(sdkHome: String): Map<String, String> {
        return invocationHandler("maybeActivateVenv", arrayOf(sdkHome)) as Map<String, String>
    }
}
