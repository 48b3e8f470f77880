package dev.refine.refine.engine;

import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A cached piston shape together with the inputs it was built from. State, directions and level are
 * compared by identity; the progress is compared by its raw float bits.
 */
public record PistonShapeKey(VoxelShape shape, BlockState state, Direction direction, boolean extending, boolean source, int progressBits,
   Direction noclip, BlockGetter level, long pos)
{
   /**
    * Compares by identity and raw float bits so the check is cheap, and so that -0.0 and 0.0 or
    * distinct NaN payloads count as different progress values.
    */
   public boolean matches(BlockState state, Direction direction, boolean extending, boolean source, float progress, Direction noclip, BlockGetter level,
      long pos)
   {
      return this.state == state && this.direction == direction && this.extending == extending && this.source == source
         && this.progressBits == Float.floatToRawIntBits(progress) && this.noclip == noclip && this.level == level && this.pos == pos;
   }
}
