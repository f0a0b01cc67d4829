package com.gardato.arnavisensorconfigurator.update

/**
 * Typed outcome of the update verification step.
 */
sealed interface VerificationResult {

    /** Verification succeeded. */
    data object Ok : VerificationResult

    /** Verification failed; [reason] is a human-readable message. */
    data class Failure(val reason: String) : VerificationResult
}
