/*
 * Drives a model's pose from several animations playing at once. Each step advances every playing
 * AnimationState, collects fired effects and finished ONCE animations, samples each bone's
 * channels at that animation's own time, and folds them into one summed layer. If a crossfade is
 * running, that layer is mixed from a snapshot; override tweens and look rotations are then
 * stacked on top, and PoseSolver turns the result into matrices. The last animated layer is kept
 * so that play or blendOver can start a crossfade from what was shown, and the last pose is kept
 * so step can report which bones changed.
 */
package dev.zenlenix.bench.anim;

import dev.zenlenix.bench.model.Animation;
import dev.zenlenix.bench.model.Channel;
import dev.zenlenix.bench.model.Effect;
import dev.zenlenix.bench.model.Keyframe;
import dev.zenlenix.bench.model.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joml.Matrix4f;

/**
 * The animation layer over a {@link Model}: advances the playing set, blends, applies overrides
 * and look rotations, and solves the pose.
 */
public final class ModelAnimator {

    /** An effect crossed during a step, with the animation that crossed it. */
    public record Fired(String animation, Effect effect) {}

    private final Model model;
    /**
     * Insertion order is play order; it sets the order of fired effects, of finished names and of
     * the summed contributions.
     */
    private final Map<String, AnimationState> playing = new LinkedHashMap<>();
    /**
     * Bones whose matrix differs from the previous step ({@code changedSinceLastStep}).
     */
    private final Set<String> changed = new HashSet<>();

    /** An override tween per overridden bone, advanced in {@link #step}. */
    private final Map<String, PartTween> overrides = new LinkedHashMap<>();
    /**
     * Look rotations per bone, added on top of the animated pose and the overrides.
     */
    private final Map<String, double[]> look = new HashMap<>();
    /** ONCE animations that ended during the last step. */
    private final List<String> finished = new ArrayList<>();
    /** Effects crossed during the last step. */
    private final List<Fired> fired = new ArrayList<>();
    /**
     * The solver's matrices from the previous step, compared against the new pose to fill changed;
     * callers only ever get copies, so these stay as solved.
     */
    private Map<String, Matrix4f> last = Map.of();

    /**
     * The animated layer from the last step, after crossfading but before overrides and looks;
     * blendOver snapshots this map so a new crossfade starts from what was actually shown.
     */
    private Map<String, double[][]> layer = Map.of();

    /**
     * The animated layer to crossfade from, or null once settled. Blending the layers ({@link
     * Blend#mix}) rather than the posed matrices keeps an animation that is still playing moving
     * the whole way.
     */
    private Map<String, double[][]> blendFrom;

    /**
     * blendTotal is the crossfade length in seconds and blendElapsed the time spent in it so far;
     * their ratio is the mix weight.
     */
    private double blendTotal;
    private double blendElapsed;

    private boolean paused;

    /**
     * Set when an override or look changes or an animation stops, cleared by {@link #step}.
     */
    private boolean poseDirty;

    /**
     * Set the bind model, with nothing playing. The model's animations are available to {@link
     * #play}.
     */
    public ModelAnimator(Model m) {
        this.model = Objects.requireNonNull(m, "model");
    }

    // ---- the playing set ----------------------------------------

    /** Plays {@code name} at the given speed with no crossfade. Playing a name again restarts it. */
    public void play(String name, PlayMode mode, double speed) {
        play(name, mode, speed, 0);
    }

    /**
     * Plays {@code name}, crossfading from the current animated layer over {@code blendSeconds}.
     *
     * @throws IllegalArgumentException if the model has no such animation
     */
    public void play(String name, PlayMode mode, double speed, double blendSeconds) {
        // An unknown name throws, listing the model's animation names, rather than silently
        // playing nothing.
        Animation a = model.animations().get(name);
        if (a == null) {
            throw new IllegalArgumentException(
                    "Model '"
                            + model.name()
                            + "' has no animation '"
                            + name
                            + "'; its animations are "
                            + model.animations().keySet());
        }
        // A new state starts from time zero, so playing a name that is already playing restarts
        // it.
        AnimationState state = new AnimationState(a, mode, speed);
        // Remove first so a restarted animation moves to the end of the order.
        playing.remove(name);
        playing.put(name, state);
        // Called after the new state is in place, but the snapshot is the previous step's layer,
        // so the fade runs from the old mix to one that includes the new animation. A blend length
        // of 0 changes nothing.
        blendOver(blendSeconds);
    }

    /**
     * Starts a crossfade from the layer the last step produced.
     *
     * @param seconds the transition length; ignored unless positive and finite
     */
    public void blendOver(double seconds) {
        // A zero, negative or non-finite length leaves any running crossfade untouched.
        if (seconds <= 0 || !Double.isFinite(seconds)) return;
        // The layer the last step produced - layers are blended, not the posed matrices.
        blendFrom = layer;
        blendTotal = seconds;
        blendElapsed = 0;
    }

    /** Drops {@code name} only; a no-op if it isn't playing. */
    public void stop(String name) {
        // Stopping starts no fade: the animation's contribution disappears on the next step unless
        // blendOver is called.
        if (playing.remove(name) != null) poseDirty = true;
    }

    /** Empties the playing set. */
    public void stopAll() {
        if (!playing.isEmpty()) poseDirty = true;
        playing.clear();
    }

    /** The playing names, in play order. */
    public List<String> playing() {
        return List.copyOf(playing.keySet());
    }

    /** Is {@code name} playing right now. */
    public boolean isPlaying(String name) {
        return playing.containsKey(name);
    }

    /** Changes an animation's speed; false if it isn't playing. */
    public boolean setSpeed(String name, double speed) {
        AnimationState s = playing.get(name);
        if (s == null) return false;
        s.setSpeed(speed);
        return true;
    }

    // ---- clock ----------------------------------------------

    /** Freeze every timeline at its current instant. */
    public void pause() {
        paused = true;
    }

    /** Continues playing. */
    public void resume() {
        paused = false;
    }

    /** Is the clock paused. */
    public boolean paused() {
        return paused;
    }

    // ---- override -------------------------------------------

    /**
     * Moves {@code boneUuid}'s override from its current value to the given rotation and position
     * over {@code seconds}. A null component keeps its previous target.
     */
    public void setOverride(
            String boneUuid, double[] rotation, double[] position, double seconds) {
        // One tween per bone is created when first needed and then reused, so retargeting an
        // existing override starts from its current in-between value.
        overrides.computeIfAbsent(boneUuid, k -> new PartTween()).set(rotation, position, seconds);
        poseDirty = true;
    }

    /** Removes the override on {@code boneUuid}. */
    public void clearOverride(String boneUuid) {
        // The pose is marked dirty only when an override was actually removed.
        if (overrides.remove(boneUuid) != null) poseDirty = true;
    }

    /** Clear all overrides. */
    public void clearOverrides() {
        if (!overrides.isEmpty()) {
            overrides.clear();
            poseDirty = true;
        }
    }

    /** The current override value {@code [rotation, position]}, or null if there is none. */
    public double[][] override(String boneUuid) {
        PartTween t = overrides.get(boneUuid);
        return t == null ? null : t.current();
    }

    /**
     * Sets the look rotation added to {@code boneUuid}, or removes it. A change within a tenth of
     * a degree on every axis is ignored.
     *
     * @param rotation [rx, ry, rz] in degrees, or null to release the look
     */
    public void setLook(String boneUuid, double[] rotation) {
        double[] before = look.get(boneUuid);
        if (rotation == null) {
            if (before != null) {
                look.remove(boneUuid);
                poseDirty = true;
            }
            return;
        }
        // The 0.1-degree dead zone keeps tiny look jitters from forcing a pose recompute; a change
        // inside it leaves the stored look as it was.
        if (before == null
                || Math.abs(before[0] - rotation[0]) > 0.1
                || Math.abs(before[1] - rotation[1]) > 0.1
                || Math.abs(before[2] - rotation[2]) > 0.1) {
            // Cloned so the caller can reuse its array without changing the stored look.
            look.put(boneUuid, rotation.clone());
            poseDirty = true;
        }
    }

    /**
     * Whether {@link #step} could change the pose: an override or look changed, an animation
     * stopped, a crossfade is running, an unpaused animation is playing, or an override tween is
     * still moving.
     */
    public boolean needsStep() {
        // Because && binds tighter than ||, this reads: poseDirty, or a crossfade running, or
        // animations playing while not paused.
        if (poseDirty || blendFrom != null || ! paused && !playing.isEmpty()) return true;
        // A tween still in motion needs steps even when nothing plays; finished tweens don't.
        for (PartTween t : overrides.values()) if (t.moving()) return true;
        return false;
    }

    /** Effects the last {@link #step} crossed, naming which animation crossed each. */
    public List<Fired> fired() {
        return List.copyOf(fired);
    }

    /** Names of the playing animations whose resolved loop mode is LOOP. */
    public List<String> looping() {
        List<String> out = new ArrayList<>();
        for (var e : playing.entrySet()) {
            // Uses the resolved mode, so a FILE animation counts when its file declares LOOP.
            if (e.getValue().loop() == Animation.LoopMode.LOOP)
                out.add(e.getKey());
        }
        return out;
    }

    /**
     * Names of the animations that ended during the last {@link #step}; they have already been
     * removed from the playing set.
     */
    public List<String> finished() {
        return List.copyOf(finished);
    }

    // ---- step ----------------------------------------------------------

    /**
     * Advance the playing set, the crossfade and the overrides, compute the final transforms,
     * and diff against the previous ones.
     *
     * <p>
     * The returned matrices are <b>copies</b> and safe to hold across steps.
     *
     * @param seconds interval since the last step
     * @return a copy of the final object-space transform per bone.
     */
    public Map<String, Matrix4f> step(double seconds) {
        // Cleared first so that fired and finished only ever describe this step.
        finished.clear();
        fired.clear();
        // While paused, advance still runs but with zero, so sampling happens at the frozen times.
        double dt = paused ? 0 : seconds;
        // Sample each animation at its own time; rotation and position add, scale multiplies.
        Map<String, double[][]> extra = new HashMap<>();
        for (var it = playing.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            AnimationState s = entry.getValue();
            // Each state advances before it is sampled, so the pose reflects the time after this
            // step.
            boolean goesOn = s.advance(dt);
            for (var e : s.crossed()) fired.add(new Fired(entry.getKey(), e));
            // Removing through the iterator avoids a ConcurrentModificationException; a finished
            // ONCE animation adds nothing to this step's pose, though its effects were recorded
            // just above.
            if (!goesOn) {
                it.remove();
                finished.add(entry.getKey());
                continue;
            }
            double t = s.time();
            for (var e : s.animation().byBone().entrySet()) {
                // Every bone an animation lists gets an entry, even if all its channels are empty;
                // the null slots in it count as silent downstream.
                double[][] acc = extra.computeIfAbsent(e.getKey(), k -> new double[3][]);
                Map<Channel, List<Keyframe>> ch = e.getValue();
                addInto(acc, Blend.ROTATION, ChannelSampler.sample(ch.get(Channel.ROTATION), t), false);
                addInto(acc, Blend.POSITION, ChannelSampler.sample(ch.get(Channel.POSITION), t), false);
                // Scale multiplies across animations, so two animations scaling a bone by 2 and
                // 0.5 leave it at 1.
                addInto(acc, Blend.SCALE, ChannelSampler.sample(ch.get(Channel.SCALE), t), true);
            }
        }

        Map<String, double[][]> animated = extra;
        if (blendFrom != null) {
            // Example: a 0.5-second crossfade stepped every 0.1 seconds gives weights 0.2, 0.4 and
            // so on, and reaches 1 on the fifth step, where blendFrom is dropped and later steps
            // use the live layer directly.
            blendElapsed += Double.isFinite(seconds) && seconds > 0 ? seconds : 0;
            double w = blendTotal > 0 ? blendElapsed / blendTotal : 1;
            animated = Blend.mix(blendFrom, extra, w);
            // Crossfade done.
            if (w >= 1) blendFrom = null;
        }

        // Stored before overrides and looks are added, so a later crossfade never bakes them into
        // its snapshot.
        layer = animated;

        Map<String, double[][]> total = animated;
        if (!overrides.isEmpty() || !look.isEmpty()) {
            Map<String, double[][]> overrideLayer = new HashMap<>();
            for (var e : overrides.entrySet()) {
                e.getValue().advance(seconds);
                double[][] now = e.getValue().current();
                // Overrides carry only rotation and position; scale is left null so that Blend.add
                // keeps the animated scale.
                overrideLayer.put(e.getKey(), new double[][] {now[0], now[1], null});
            }
            total = Blend.add(total, overrideLayer);

            Map<String, double[][]> turn = new HashMap<>();
            for (var e : look.entrySet()) {
                turn.put(e.getKey(), new double[][] {e.getValue(), null, null});
            }
            // Looks are added after overrides, so both offsets sum on top of the animated
            // rotation.
            total = Blend.add(total, turn);
        }

        // Cleared before solving, so any override or look set after this marks the next step as
        // needed.
        poseDirty = false;
        Map<String, Matrix4f> pose = PoseSolver.solve(model, total);

        changed.clear();
        Map<String, Matrix4f> result = new LinkedHashMap<>();
        for (var e : pose.entrySet()) {
            // Matrix4f.equals compares elements exactly, so any small float change counts as a
            // change; a bone missing from the last pose compares against null and is reported as
            // changed.
            if (!e.getValue().equals(last.get(e.getKey()))) changed.add(e.getKey());
            // Each matrix is copied so callers can modify or keep it without touching last.
            result.put(e.getKey(), new Matrix4f(e.getValue()));
        }
        last = pose;
        return Collections.unmodifiableMap(result);
    }

    /** Whether {@code boneUuid}'s matrix changed in the last step. */
    public boolean changedSinceLastStep(String boneUuid) {
        return changed.contains(boneUuid);
    }

    /**
     * Fold one animation's sampled component into the aggregate, allocating a slot on first use. A
     * silent layer contributes nothing. {@code multiply} is the scale's case ({@code m[x] *= v[x]});
     * rotation and position add.
     */
    private static void addInto(double[][] acc, int slot, double[] v, boolean multiply) {
        if (v == null || v.length < 3) return;
        if (acc[slot] == null) {
            // A slot starts at the identity for its operation, 1 for scale and 0 otherwise, so the
            // first animation's value passes through unchanged.
            acc[slot] = multiply ? new double[] {1, 1, 1} : new double[3];
        }
        for (int i = 0; i < 3; i++) {
            if (multiply) acc[slot][i] *= v[i];
            else acc[slot][i] += v[i];
        }
    }
}
