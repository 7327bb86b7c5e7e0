// Stand-in for the host's smart mode plug-in.
package fleet.plugins.smartMode.common

data class SmartModeProblemId(val id: String)
