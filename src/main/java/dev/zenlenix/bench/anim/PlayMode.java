package dev.zenlenix.bench.anim;

/**
 * How the timeline treats the end of the animation.
 */
public enum PlayMode {
    /**
     * The loop mode declared in the file.
     */
    FILE,
    /** Repeat until stopped. */
    LOOP,
    /** Play once, then leave the playing set. */
    ONCE,
    /** Stay on the final pose. */
    HOLD }
