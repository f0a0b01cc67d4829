/*
 * Holds one update release decoded from JSON: package, channel, version, APK URL, checksum and
 * allowed signing-certificate digests. Optional fields that are left out take their defaults.
 */
package com.gardato.arnavisensorconfigurator.update

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class UpdateManifest(
  val packageName: String,
  val channel: String,
  val versionCode: Long,
  val versionName: String,
  val apkUrl: String,
  val sha256: String,
  val signingCertSha256: List<String>,
  val mandatory: Boolean = false,
  val minSupportedVersionCode: Long = 0,
  val releaseNotes: Map<String, String>? = null,
) {
  companion object {
    /**
     * Extra keys in the JSON are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun parse(raw: String): UpdateManifest = json.decodeFromString<UpdateManifest>(raw)
  }
}
