/*
 * Groups a device's name, platform, model and app version; unlike Credential, it has no
 * @Serializable annotation.
 */
package uk.co.elvilio.shared

data class DeviceInfo(
    val name: String,
    val platform: String,
    val model: String,
    val appVersion: String,
)
