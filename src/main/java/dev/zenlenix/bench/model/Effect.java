/*
 * A timeline event with a time, a kind and three strings.
 */
package dev.zenlenix.bench.model;

/**
 * An event placed on an animation's timeline.
 *
 * @param time    position on the timeline
 * @param effect  the particle or sound identifier; never {@code null}
 * @param locator the locator an effect is anchored at; never {@code null}
 * @param script  the script; never {@code null}
 */
public record Effect(double time, Kind kind, String effect, String locator, String script) {

    /** The kinds of effect. */
    public enum Kind { SOUND, PARTICLE, TIMELINE }

    /**
     * Any null string becomes empty here, which is what makes the never-null promises hold for
     * every constructed effect.
     */
    public Effect {
        effect = effect == null ? "" : effect;
        locator = locator == null ? "" : locator;
        script = script == null ? "" : script;
    }
}
