/*
 * Checks the world math through round trips. A Transformation from DisplayMath.decompose is
 * rebuilt into a matrix and compared with the input. LookMath.toWorld is matched against
 * PartPicker.world, and a head rotation from LookMath is turned back into a facing vector.
 */
package dev.zenlenix.bench.world;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** DisplayMath.decompose and LookMath against the matrices they stand for. */
class WorldMathTest {

    @Test
    void decomposePutsBackTurnedScaledAndMirroredMatrices() {
        // The second matrix has a negative scale, so decompose must also handle a mirrored matrix.
        for (Matrix4f m : new Matrix4f[] {
                new Matrix4f().translation(1, 2, -3).rotateY(0.7f).rotateX(0.4f).scale(2f, 0.5f, 1.5f).rotateZ(0.3f),
                new Matrix4f().rotateZ(1.1f).scale(-1f, 3f, 0.25f).rotateY(-0.5f)}) {
            Transformation t = DisplayMath.decompose(m);
            // Rebuilds in the order translation, left rotation, scale, right rotation, the order a
            // Transformation applies its parts.
            Matrix4f back = new Matrix4f().translation(t.getTranslation()).rotate(t.getLeftRotation())
                    .scale(t.getScale()).rotate(t.getRightRotation());
            // A tolerance of 1e-4 per matrix entry allows for float rounding.
            assertTrue(back.equals(m, 1e-4f), back + " is not " + m);
        }
    }

    @Test
    void toWorldAgreesWithPartPicker() {
        // Both sides get the same arguments, 37 and 1.5, and the same point (0.25, 1, -2).
        Vector3f p = PartPicker.world(37f, 1.5f, new Matrix4f()).transformPosition(new Vector3f(0.25f, 1f, -2f));
        assertArrayEquals(new double[] {p.x, p.y, p.z}, LookMath.toWorld(37f, 1.5, 0.25, 1, -2), 1e-5);
    }

    @Test
    void headRotationFacesTheDirection() {
        double[] r = LookMath.headRotation(30f, 1, 1, -2);
        // Added to the head bone, applied Z·Y·X as PoseSolver does, then placed in the world.
        Matrix4f head = new Matrix4f().rotateZ((float) Math.toRadians(r[2])).rotateY((float) Math.toRadians(r[1]))
                .rotateX((float) Math.toRadians(r[0]));
        // +Z is taken as the head's forward direction; after the rotation it must point along (1,
        // 1, -2), normalized.
        Vector3f facing = PartPicker.world(30f, 1f, head).transformDirection(new Vector3f(0, 0, 1));
        assertTrue(facing.equals(new Vector3f(1, 1, -2).normalize(), 1e-5f), facing.toString());
    }
}
