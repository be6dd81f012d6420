/*
 * The three keyframe channels an animation can drive per bone.
 */
package dev.zenlenix.bench.model;

public enum Channel { ROTATION, POSITION, SCALE }
