/*
 * Groups seven nullable strings into one immutable value that Java serialization can write and
 * read.
 */
package platform.android.java

import java.io.Serializable

/**
 * Any field may be null, and equality compares all seven values.
 */
data class Payload(
    val appId: String?,
    val siteName: String?,
    val alarmId: String?,
    val alarmScenarioName:String?,
    val alarmChannelName:String?,
    val notificationId: String?,
    val systemId: String?,
): Serializable
