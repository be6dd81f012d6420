/*
 * The box a model takes up at rest, in blocks: x and z measured from the centre of the block the
 * model stands on, y from its bottom. ModelShapes.bounds makes it from the model's textured cubes,
 * turned as they are; a model without such cubes gets an all-zero box.
 */
package dev.zenlenix.bench.api;

/**
 * Bounds of a model at rest, in blocks, relative to where it stands.
 *
 * @param minX the west edge
 * @param minY the bottom
 * @param minZ the north edge
 * @param maxX the east edge
 * @param maxY the top
 * @param maxZ the south edge
 */
public record ModelBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
}
