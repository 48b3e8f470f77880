// Stand-in for Forge 1.20.1's net.minecraftforge.client.textures.ForgeTextureMetadata (host program; see README).
package net.minecraftforge.client.textures;

/** Forge's extra texture metadata; only named here as a SpriteContents constructor parameter type. */
public final class ForgeTextureMetadata {
}
