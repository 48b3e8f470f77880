package dev.refine.mixin.config;

import dev.refine.config.CheckedOptionWriter;
import dev.refine.config.OptionsSaveStatus;

import java.io.PrintWriter;

import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports whether options.txt was written: the save closes the file through {@link CheckedOptionWriter}. */
@Mixin(Options.class)
public class OptionsM implements OptionsSaveStatus {
    /**
     * False until a close through CheckedOptionWriter reports success. It is reset at the head of
     * every save.
     */
    @Unique
    private boolean refine$saved;

    // A save that fails before the file is closed (e.g. it cannot be opened) counts as failed.
    @Inject(method = "m_92169_", at = @At("HEAD"))
    private void refine$startSave(CallbackInfo ci) {
        refine$saved = false;
    }

    /**
     * PrintWriter does not throw on IO errors, so the outcome of the save is taken from
     * CheckedOptionWriter.close in place of the plain close.
     */
    @Redirect(method = "m_92169_", at = @At(value = "INVOKE", target = "Ljava/io/PrintWriter;close()V"))
    private void refine$closeChecked(PrintWriter writer) {
        refine$saved = CheckedOptionWriter.close(writer);
    }

    @Override
    public boolean refine$lastSaveSucceeded() {
        return refine$saved;
    }
}
