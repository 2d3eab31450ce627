package dev.norlano.histoire

/**
 * Implemented by a property's delegate; its entry reads [configValue] in place of the getter.
 */
public interface IDelegatedProperty<T> {
    /**
     * Entries read this instead of the delegate's getter, so the two may differ.
     */
    public val configValue: T
}
