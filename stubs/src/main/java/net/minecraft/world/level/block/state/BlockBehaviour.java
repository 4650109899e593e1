// Stand-in for Minecraft's BlockBehaviour: a block's properties and the overridable hooks (codec, state definition, scheduled tick).
package net.minecraft.world.level.block.state;

import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected abstract MapCodec<? extends Block> codec();

    /** Runs when a tick scheduled for this block at the position comes due. */
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** The menu the block opens at the position, or null for blocks without one. */
    @javax.annotation.Nullable
    protected net.minecraft.world.MenuProvider getMenuProvider(BlockState state, net.minecraft.world.level.Level level, BlockPos pos) {
        return null;
    }

    public Properties properties() {
        return this.properties;
    }

    /** A codec that makes the block from its properties. */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return new PropertiesCodec<>(factory);
    }

    private static final class PropertiesCodec<B extends Block> extends MapCodec<B> {
        private final Function<Properties, B> factory;

        private PropertiesCodec(Function<Properties, B> factory) {
            this.factory = factory;
        }

        @Override
        public String toString() {
            return "SimpleBlockCodec[" + this.factory + "]";
        }
    }

    public static class Properties {
        private boolean canOcclude = true;
        private boolean isAir;

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            // Ignores both values, unlike Minecraft, which sets destroy time and explosion
            // resistance.
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties air() {
            this.isAir = true;
            return this;
        }

        public boolean canOcclude() {
            return this.canOcclude;
        }

        public boolean isAir() {
            return this.isAir;
        }
    }
}
