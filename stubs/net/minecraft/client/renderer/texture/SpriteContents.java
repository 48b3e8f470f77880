// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.SpriteContents (host program; see README).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import javax.annotation.Nullable;

import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.textures.ForgeTextureMetadata;

/**
 * A sprite's name, frame size and image. The image is kept in {@code f_243904_} (originalImage);
 * the constructor's store into it is the one the mod's SpriteContentsMipM redirects. An image
 * holding more than one frame animates: its ticker steps to the next frame each tick (vanilla's
 * default frame time; the stand-in reads no timings from the metadata) and uploads it.
 */
public class SpriteContents {
    private final ResourceLocation f_243877_;
    private final int width;
    private final int height;
    private final NativeImage f_243904_;
    private final NativeImage[] byMipLevel;
    /** Frames in the image, in rows of image width / frame width. */
    private final int frameCount;
    private final int frameRowSize;

    public SpriteContents(ResourceLocation name, FrameSize frameSize, NativeImage image,
                          AnimationMetadataSection metadata, ForgeTextureMetadata forgeMeta) {
        this.f_243877_ = name;
        this.width = frameSize.width();
        this.height = frameSize.height();
        this.frameRowSize = image.m_84982_() / width;
        this.frameCount = frameRowSize * (image.m_85084_() / height);
        this.f_243904_ = image;
        // Only the base image: nothing here adds mip levels, unlike vanilla, which builds them
        // when the atlas is stitched with mipmaps.
        this.byMipLevel = new NativeImage[]{this.f_243904_};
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

    /** createTicker: a ticker for an animated sprite, null for a still one. */
    @Nullable
    public SpriteTicker m_246786_() {
        return frameCount > 1 ? new Ticker() : null;
    }

    /**
     * upload: copies the frame at frameX, frameY of each mip level to the sprite's place x, y in
     * the atlas texture, which the renderer backend holds: there is no GPU, so nothing is copied.
     */
    private void m_247381_(int x, int y, int frameX, int frameY, NativeImage[] images) {
    }

    class Ticker implements SpriteTicker {
        int frame;

        @Override
        public void tickAndUpload(int x, int y) {
            frame = (frame + 1) % frameCount;
            m_247381_(x, y, frame % frameRowSize * width, frame / frameRowSize * height, byMipLevel);
        }

        @Override
        public void close() {
        }
    }
}
