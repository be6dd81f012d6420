/*
 * Source formats; ModelLibrary maps each one to a display name for its load log.
 */
package dev.zenlenix.bench.model;

/** The model formats the readers understand. */
public enum ModelFormat {
    GENERIC,
    MODDED_ENTITY,
    BEDROCK_ENTITY,
    BEDROCK_BLOCK,
    JAVA_BLOCK
}
