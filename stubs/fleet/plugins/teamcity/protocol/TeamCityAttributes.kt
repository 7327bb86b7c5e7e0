// Stand-in for the host's TeamCity plug-in: the attributes of a test's service messages.
package fleet.plugins.teamcity.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TeamCityAttributes(val attributes: Map<String, String>)
