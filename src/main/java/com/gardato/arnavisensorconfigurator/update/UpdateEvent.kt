package com.gardato.arnavisensorconfigurator.update

/**
 * Progress and outcome events an [UpdateProvider] streams while an update runs.
 */
sealed interface UpdateEvent {
  /**
   * percent is null when the download size is unknown.
   */
  data class DownloadProgress(
    val percent: Int?,
  ) : UpdateEvent

  data object Verifying : UpdateEvent

  data object AwaitingUserAction : UpdateEvent

  data object ReadyToComplete : UpdateEvent

  data object Installing : UpdateEvent

  data object Cancelled : UpdateEvent

  data class Failed(
    val message: String,
    val cause: Throwable? = null,
  ) : UpdateEvent
}
