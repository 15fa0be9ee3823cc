/*
 * Update details parsed from the remote version JSON by UpdateRepository.
 */
package com.app.noodtayoapp.data

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String,
    val websiteUrl: String
)
