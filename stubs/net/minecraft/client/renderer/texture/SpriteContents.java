// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.SpriteContents (host program; see README).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.textures.ForgeTextureMetadata;

/**
 * A sprite's name, frame size and image. The image is kept in {@code f_243904_}; the constructor
 * first stores it into {@code originalImage}, the store the mod's SpriteContentsMipM redirects by
 * that name, then into {@code f_243904_}.
 */
public class SpriteContents {
    private final ResourceLocation f_243877_;
    private final int width;
    private final int height;
    private final NativeImage originalImage;
    private final NativeImage f_243904_;

    public SpriteContents(ResourceLocation name, FrameSize frameSize, NativeImage image,
                          AnimationMetadataSection metadata, ForgeTextureMetadata forgeMeta) {
        this.f_243877_ = name;
        this.width = frameSize.width();
        this.height = frameSize.height();
        this.originalImage = image;
        this.f_243904_ = image;
    }

    /** Frame width. */
    public int m_246492_() {
        return width;
    }

    /** Frame height. */
    public int m_245330_() {
        return height;
    }

    public NativeImage getOriginalImage() {
        return f_243904_;
    }
}
