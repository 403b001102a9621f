/*
 * Holds the backend base address, chosen by the profile name stored in the companion.
 */
package biz.fenmeren.added.sdk

internal class AppConfig(val baseUrl: String) {
    companion object {

        /**
         * The JVM setting added.profile picks the profile; "local" reaches the server at the
         * address in added.localServerUrl.
         */
        var selectedProfile: String = System.getProperty("added.profile") ?: ""

        fun initialize(profile: String) {
            selectedProfile = profile
        }

        /**
         * Builds a new AppConfig on every call. Profiles other than local and devserver, including
         * the default before initialize runs, get the built-in backend address.
         */
        fun getInstance(): AppConfig {
            return if (selectedProfile == "local") {
                AppConfig(System.getProperty("added.localServerUrl") ?: "")
            } else if (selectedProfile == "devserver") {
                AppConfig("")
            } else {
                AppConfig(
                    "https://sdk-backend.example"
                )
            }
        }
    }
}
