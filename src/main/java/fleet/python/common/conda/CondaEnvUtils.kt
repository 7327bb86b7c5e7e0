package fleet.python.common.conda

import fleet.api.FileAddress
import fleet.api.child
import fleet.api.exists
import fleet.api.isWindows
import fleet.api.parent
import fleet.common.fs.fsService

internal suspend fun FileAddress.isCondaVirtualEnv(): Boolean {
  val condaMetaFile = findCondaMeta() ?: return false
  val condaMetaParent = parent(condaMetaFile) ?: return false
  val fs = condaMetaFile.fsService() ?: return false
  // An "envs" folder next to conda-meta marks a base conda installation, not a virtual env.
  val anotherCondaEnvFolder = condaMetaParent.child("envs")
  return !fs.exists(anotherCondaEnvFolder.path)
}

private suspend fun FileAddress.findCondaMeta(): FileAddress? {
  val fs = this.fsService() ?: return null
  val condaInfoCandidate = when {
    fs.os.isWindows -> parent(this)
    else -> parent(this)?.let { parent(it) }
  }

  val condaInfo = condaInfoCandidate ?: return null
  val condaMeta = condaInfo.child("conda-meta")
  return if (fs.exists(condaMeta.path)) condaMeta else null
}
