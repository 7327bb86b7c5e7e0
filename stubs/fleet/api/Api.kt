// Stand-in for the host's platform API: paths, file addresses, and the filesystem and process services of a
// host, which here do the real work on this machine (java.nio, ProcessBuilder).
package fleet.api

import kotlinx.serialization.Serializable
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.CompletableFuture
import kotlin.io.path.name

enum class Os { Linux, Windows, Macos }

fun Os.isWindows(): Boolean = this == Os.Windows

fun Os.isUnix(): Boolean = this != Os.Windows

@Serializable
data class ProtocolPath(val path: String) {
  val name: String get() = Path.of(path).name

  fun joinToString(): String = path

  companion object {
    // Absolute paths only.
    fun ofOrNull(path: String, os: Os): ProtocolPath? =
      runCatching { Path.of(path) }.getOrNull()?.takeIf { it.isAbsolute }?.let { ProtocolPath(it.normalize().toString()) }
  }
}

fun ProtocolPath.child(vararg names: String): ProtocolPath = ProtocolPath(Path.of(path, *names).toString())

@Serializable
data class FileAddress(val hostId: String, val path: ProtocolPath)

fun FileAddress.child(vararg names: String): FileAddress = copy(path = path.child(*names))

fun FileAddress.parent(): FileAddress? = Path.of(path.path).parent?.let { copy(path = ProtocolPath(it.toString())) }

class FsApi(val os: Os)

fun FsApi.exists(path: ProtocolPath): Boolean = Files.exists(Path.of(path.path))

fun FsApi.listDirectoryOrNull(dir: ProtocolPath, followSymlinks: Boolean): List<FileInfo>? = runCatching {
  val options = if (followSymlinks) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)
  Files.list(Path.of(dir.path)).use { files ->
    files.map {
      val attributes = Files.readAttributes(it, BasicFileAttributes::class.java, *options)
      FileInfo(it.name, FileAttributes(attributes.size(), attributes.isDirectory))
    }.toList()
  }
}.getOrNull()

data class FileAttributes(val length: Long, val isDirectory: Boolean)

data class FileInfo(val name: String, val attributes: FileAttributes?)

fun FileInfo.isDirectoryOrDirectorySymlink(): Boolean = attributes?.isDirectory == true

class ExecApi

data class ExecResult(val exitCode: Int, val stdout: String, val stderr: String)

fun ExecApi.execute(command: String, args: List<String>): ExecResult {
  val process = ProcessBuilder(listOf(command) + args).start()
  process.outputStream.close()
  val stderr = CompletableFuture.supplyAsync { process.errorStream.bufferedReader().readText() }
  val stdout = process.inputStream.bufferedReader().readText()
  return ExecResult(process.waitFor(), stdout, stderr.get())
}

@Serializable
data class Location(val url: String)

@Serializable
@JvmInline
value class ProjectRootId(val id: String)
