// Stand-in for the host's lookup of a file's filesystem and process services: this machine's, for its host id.
package fleet.common.fs

import fleet.api.ExecApi
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.common.topology.localHost

fun fsService(address: FileAddress): FsApi? = localHost.fs.fs.takeIf { address.hostId == localHost.fs.hostId }

fun execService(address: FileAddress): ExecApi? = localHost.exec.takeIf { address.hostId == localHost.fs.hostId }
