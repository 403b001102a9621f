/*
 * Holds the backend base address, chosen by the profile name stored in the companion.
 */
package biz.fenmeren.added.sdk

internal class AppConfig(val baseUrl: String) {
    companion object {

        var selectedProfile: String = ""

        fun initialize(profile: String) {
            selectedProfile = profile
        }

        /**
         * Builds a new AppConfig on every call. Profiles other than local and devserver, including
         * the default before initialize runs, get the built-in backend address.
         */
        fun getInstance(): AppConfig {
            return if (selectedProfile == "local") {
                AppConfig("")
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
