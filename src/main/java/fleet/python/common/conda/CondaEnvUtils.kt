/*
 * Decides whether an interpreter path lies in a conda environment rather than a base install, by
 * finding a nearby conda-meta folder and then checking for a sibling envs folder.
 */
package fleet.python.common.conda

import fleet.api.FileAddress
import fleet.api.child
import fleet.api.exists
import fleet.api.isWindows
import fleet.api.parent
import fleet.common.fs.fsService

internal suspend fun FileAddress.isCondaVirtualEnv(): Boolean {
  val condaMetaFile = findCondaMeta() ?: return false
  val condaMetaParent = condaMetaFile.parent() ?: return false
  val fs = fsService(condaMetaFile) ?: return false
  // An "envs" folder next to conda-meta marks a base conda installation, not a virtual env.
  val anotherCondaEnvFolder = condaMetaParent.child("envs")
  return !fs.exists(anotherCondaEnvFolder.path)
}

private suspend fun FileAddress.findCondaMeta(): FileAddress? {
  val fs = fsService(this) ?: return null
  val condaInfoCandidate = when {
    // conda-meta is sought one level up on Windows and two levels up elsewhere, so env/bin/python
    // maps to env/conda-meta.
    fs.os.isWindows() -> parent()
    else -> parent()?.parent()
  }

  val condaInfo = condaInfoCandidate ?: return null
  val condaMeta = condaInfo.child("conda-meta")
  return if (fs.exists(condaMeta.path)) condaMeta else null
}
