/*
 * Exposes a custom VFrustum from an implementing frustum object.
 */
package dev.refine.interfaces;

import dev.refine.render.chunk.frustum.VFrustum;

public interface FrustumMixed {

    VFrustum customFrustum();
}
