/*
 * Keeps one animation's playback clock: each advance scales the step by the speed, reports which
 * timeline effects the step passed over, and then folds the time back into the timeline according
 * to the resolved loop mode. The play mode is resolved to a loop mode once, in the constructor,
 * and only the speed can change after that. Effects are collected from the unwrapped time before
 * wrapping, so a step that passes the end can report effects on both sides of the boundary. The
 * crossed list is shared state that is rewritten on every advance.
 */
package dev.zenlenix.bench.anim;

import dev.zenlenix.bench.model.Animation;
import dev.zenlenix.bench.model.Effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One playing animation: its clock and resolved loop mode. The pose itself comes from {@link
 * ChannelSampler} and {@link PoseSolver}, driven by {@link #time()}. FILE honours the loop declared
 * in the file; LOOP, ONCE and HOLD override it.
 */
public final class AnimationState {

    private final Animation animation;
    private final Animation.LoopMode loop;
    private double speed;
    private double time;

    /** Whether any time has advanced yet. */
    private boolean started;

    /**
     * Start with no elapsed time.
     *
     * @param anim the animation to play
     * @param mode how the timeline treats the end
     * @param speed the time multiplier (&lt; 0 plays backwards); not finite means 1
     */
    public AnimationState(Animation anim, PlayMode mode, double speed) {
        this.animation = Objects.requireNonNull(anim, "animation");
        Objects.requireNonNull(mode, "mode");
        // Exhaustive switch - a new mode can't be silently ignored.
        this.loop = switch (mode) {
            case FILE -> anim.loop();
            case LOOP -> Animation.LoopMode.LOOP;
            case ONCE -> Animation.LoopMode.ONCE;
            case HOLD -> Animation.LoopMode.HOLD;
        };
        // A NaN or infinite speed would spoil the time for good, so it falls back to normal speed
        // here, and setSpeed ignores such values later.
        this.speed = Double.isFinite(speed) ? speed : 1.0;
    }

    /** Effects crossed by the last {@link #advance}. Replaced at the start of each step. */
    private final List<Effect> crossed = new ArrayList<>();

    /**
     * Advances the clock by {@code seconds} times the speed, records the effects crossed, then
     * wraps or clamps the time by the loop mode.
     *
     * @param seconds time in seconds of the next step
     * @return false once a ONCE animation has reached its end
     */
    public boolean advance(double seconds) {
        double dt = seconds * speed;
        double before = time;
        // first is true only on the very first advance, even when that step is zero seconds long;
        // it lets an effect sitting exactly at the start time fire once.
        boolean first = !started;
        started = true;
        // A non-finite step leaves the time where it was, so crossEffects sees a window of zero
        // width.
        if (Double.isFinite(dt)) time += dt;
        // Effects are gathered from the raw, unwrapped time so that a lap passing the end is still
        // visible; the wrapping below would hide it.
        crossEffects(before, time, first);
        double length = animation.length();
        if (length <= 0 || !Double.isFinite(length)) {
            // Empty timeline: rest at zero; only ONCE ends.
            time = 0;
            // With no usable length, LOOP and HOLD keep returning true, while ONCE ends on its
            // first advance.
            return loop != Animation.LoopMode.ONCE;
        }
        switch (loop) {
            case LOOP -> {
                // Wrap into [0, length).
                time = time % length;
                if (time < 0) time += length;
            }
            case HOLD -> time = Math.max(0, Math.min(time, length));
            case ONCE -> {
                // The animation ends as soon as the time reaches the length, and ModelAnimator
                // drops the state in that same step, so the pose at exactly the end is never
                // sampled.
                if (time >= length) return false;
                time = Math.max(0, time);
            }
            // A loop mode not matched above leaves the time unbounded, neither wrapped nor
            // clamped.
            default -> {}
        }
        return true;
    }

    /** Effects crossed by the last {@link #advance}. */
    public List<Effect> crossed() {
        // A copy, so callers can keep the result after the next advance clears the list.
        return List.copyOf(crossed);
    }

    /**
     * Collects the effects crossed between {@code before} and {@code raw}. On the first step an
     * effect at the start fires too; afterwards the window is half-open {@code (before, raw]}, or
     * {@code [raw, before)} played backwards, so nothing fires twice across step boundaries. An
     * empty timeline fires its effects at zero once, on the first step.
     */
    private void crossEffects(double before, double raw, boolean first) {
        // The list is cleared even when nothing fires, so crossed() never reports effects from an
        // earlier step.
        crossed.clear();
        var effects = animation.effects();
        double length = animation.length();
        if (effects.isEmpty() || !Double.isFinite(raw)) return;
        if (length <= 0 || !Double.isFinite(length)) {
            if (first) collect(effects, 0, 0, true);
            return;
        }
        // Example: with length 2, before 1.5 and raw 2.5, the rest of the lap (1.5, 2] fires, laps
        // is 1, and then [0, 0.5] of the new lap fires. With raw 6.5, laps is 3, and the middle
        // full lap is collected once however many laps were passed.
        if (loop == Animation.LoopMode.LOOP && raw >= length) {
            // The step wrapped past the end: the rest of this lap, one full lap if more
            // were skipped, then the start of the new lap.
            collect(effects, before, length, first);
            long laps = (long) Math.floor(raw / length);
            if (laps > 1) collect(effects, 0, length, true);
            collect(effects, 0, Math.min(raw - laps * length, length), true);
        } else if (loop == Animation.LoopMode.LOOP && raw < 0) {
            // Played backwards past the start: the mirror of the case above, down to 0, one full
            // lap if more were skipped, then down from the end of the lap before.
            collect(effects, before, 0, first);
            long laps = (long) Math.ceil(-raw / length);
            if (laps > 1) collect(effects, length, 0, true);
            collect(effects, length, Math.max(raw + laps * length, 0), true);
        } else {
            // Cap at both ends so an effect exactly at the end or the start still fires.
            collect(effects, before, Math.max(0, Math.min(raw, length)), first);
        }
    }

    private void collect(List<Effect> effects,
            double from, double to, boolean includeFrom) {
        // Played backwards (to below from) the window is mirrored by negating every time.
        double s = to < from ? -1 : 1;
        for (var effect : effects) {
            double t = effect.time();
            // The 1e-9 tolerance absorbs floating-point drift, so an effect at 1.0 still fires
            // when the summed time lands a hair below it. includeFrom widens the window to take an
            // effect sitting on its edge at from.
            boolean after = includeFrom ? s * t >= s * from - 1e-9 : s * t > s * from + 1e-9;
            if (after && s * t <= s * to + 1e-9) crossed.add(effect);
        }
    }

    /**
     * Change the playback speed; a value that isn't finite is ignored. @param speed the new time
     * multiplier
     */
    public void setSpeed(double speed) {
        if (Double.isFinite(speed)) this.speed = speed;
    }

    /**
     * The current playback speed.
     *
     * @return the time multiplier
     */
    public double speed() {
        return speed;
    }

    /**
     * The loop behaviour the timeline applies, after resolving the play mode.
     *
     * @return the resolved loop mode
     */
    public Animation.LoopMode loop() {
        return loop;
    }

    /**
     * The animation being played.
     *
     * @return the animation
     */
    Animation animation() {
        return animation;
    }

    /**
     * The current playback time in seconds, wrapped or clamped by the loop.
     *
     * @return time
     */
    double time() {
        return time;
    }
}
