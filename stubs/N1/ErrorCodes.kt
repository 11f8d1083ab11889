// Stand-in for the location plugin's error codes, under the short name CallbackAdapter uses.
package N1

enum class b_2(private val description: String) {
    errorWhileAcquiringPosition("An error occurred while acquiring the position."),
    locationServicesDisabled("Location services are disabled.");

    fun toDescription() = description
}
