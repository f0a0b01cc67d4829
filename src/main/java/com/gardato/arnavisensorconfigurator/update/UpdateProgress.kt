/*
 * Update stages run from start through download, verification and install to completion or user
 * action. Only Downloading carries data: a nullable percent.
 */
package com.gardato.arnavisensorconfigurator.update

sealed interface UpdateProgress {
  data object Starting : UpdateProgress

  data class Downloading(
    val percent: Int?,
  ) : UpdateProgress

  data object Verifying : UpdateProgress

  data object Installing : UpdateProgress

  data object ReadyToComplete : UpdateProgress

  data object AwaitingUserAction : UpdateProgress
}
