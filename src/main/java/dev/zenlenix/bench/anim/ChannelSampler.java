/*
 * Evaluates one keyframe channel at a given time. It orders the keys, clamps outside their range,
 * finds the surrounding pair, and interpolates with the mode stored on the later key of that pair:
 * step, Catmull-Rom or linear.
 */
package dev.zenlenix.bench.anim;

import dev.zenlenix.bench.model.Keyframe;

import java.util.ArrayList;
import java.util.List;

/**
 * Samples one bone channel at an absolute time. Stateless: the keyframes are never mutated. The
 * step that turns component slots into pose matrices is {@link PoseSolver}.
 */
public final class ChannelSampler {

    private ChannelSampler() {}

    /**
     * The component value at the given time. Does not wrap - the caller supplies the time.
     * Clamped before the first and after the last key; no keys gives {@code null}, i.e. nothing
     * to layer. Keys out of time order are sorted first.
     */
    public static double[] sample(List<Keyframe> keys, double time) {
        if (keys == null || keys.isEmpty()) return null;
        List<Keyframe> k = sorted(keys);
        int n = k.size();
        // A single key, or a time at or before the first key, clamps to the first value.
        if (n == 1 || time <= k.get(0).time()) return k.get(0).value();
        if (time >= k.get(n - 1).time()) return k.get(n - 1).value();
        // Find the pair with a.time <= time < b.time.
        int i = 0;
        while (i < n - 2 && k.get(i + 1).time() <= time) i++;
        Keyframe a = k.get(i);
        Keyframe b = k.get(i + 1);
        double[] v1 = a.value();
        double[] v2 = b.value();
        double span = b.time() - a.time();
        // A zero span is guarded so there is no division by zero; t is then 0 and the earlier
        // key's value is used.
        double t = span <= 0 ? 0 : (time - a.time()) / span;
        // The mode comes from the later key b, so a key's interpolation controls the segment
        // leading into it.
        switch (b.interpolation()) {
            case STEP:
                return v1;
            case CATMULLROM:
                {
                    // Missing neighbours at either end repeat the end keys.
                    double[] v0 = i > 0 ? k.get(i - 1).value() : v1;
                    double[] v3 = i + 2 < n ? k.get(i + 2).value() : v2;
                    double t2 = t * t;
                    double t3 = t2 * t;
                    double[] out = new double[v1.length];
                    for (int c = 0; c < out.length; c++) {
                        out[c] = 0.5
                                * ((2 * v1[c])
                                        + (-v0[c] + v2[c]) * t
                                        + (2 * v0[c] - 5 * v1[c] + 4 * v2[c] - v3[c]) * t2
                                        + (-v0[c] + 3 * v1[c] - 3 * v2[c] + v3[c]) * t3);
                    }
                    return out;
                }
            default:
                {
                    double[] out = new double[v1.length];
                    // Example: keys at 0 and 2 seconds with values 0 and 10, sampled at 0.5, give
                    // t = 0.25 and a value of 2.5.
                    for (int c = 0; c < out.length; c++) out[c] = v1[c] + (v2[c] - v1[c]) * t;
                    return out;
                }
        }
    }

    /**
     * The keyframes in time order. Sorted defensively, but in the common case the given list is
     * returned as is, since this runs for every channel on every sample.
     */
    private static List<Keyframe> sorted(List<Keyframe> keys) {
        // A single pass looks for the first out-of-order pair, and only then is a sorted copy
        // made, so a list already in order costs no allocation.
        for (int i = 1; i < keys.size(); i++) {
            if (keys.get(i).time() < keys.get(i - 1).time()) {
                List<Keyframe> copy = new ArrayList<>(keys);
                copy.sort((x, y) -> Double.compare(x.time(), y.time()));
                return copy;
            }
        }
        return keys;
    }
}
