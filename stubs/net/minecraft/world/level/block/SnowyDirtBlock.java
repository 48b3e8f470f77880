// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SnowyDirtBlock (host program; see README).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;

/** Grass, podzol and mycelium: dirt whose top turns snowy under snow. */
public class SnowyDirtBlock extends Block {
    public static final BooleanProperty f_56637_ = BooleanProperty.create("snowy");

    public SnowyDirtBlock(MapColor mapColor) {
        super(mapColor, true);
        registerDefaultState(stateDefinition.any().m_61124_(f_56637_, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder builder) {
        builder.add(f_56637_);
    }
}
