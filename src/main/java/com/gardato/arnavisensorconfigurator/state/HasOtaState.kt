/*
 * Lets a state type expose its OtaState and return itself with it replaced.
 */
package com.gardato.arnavisensorconfigurator.state

interface HasOtaState<S> {
    val ota: OtaState
    fun withOta(ota: OtaState): S
}
