/*
 * The two modes an entry reports; unmarked properties are expected to use SOFT_FAIL.
 */
package dev.norlano.histoire.deserialization

public enum class FailureMode {
    HARD_FAIL,
    SOFT_FAIL,
}
