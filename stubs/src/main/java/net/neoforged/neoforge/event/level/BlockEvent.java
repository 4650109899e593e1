// Stand-in for NeoForge's BlockEvent: events about one block of a level (breaking, placing).
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return this.level;
    }

    public BlockPos getPos() {
        return this.pos;
    }

    public BlockState getState() {
        return this.state;
    }

    /** A player is about to break the block; cancelling keeps it. */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return this.player;
        }
    }

    /** An entity placed the block; cancelling undoes the placement. */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;

        /**
         * placedAgainst is dropped here; NeoForge's keeps it for getPlacedAgainst().
         */
        public EntityPlaceEvent(Level level, BlockPos pos, BlockState placed, BlockState placedAgainst, Entity entity) {
            super(level, pos, placed);
            this.entity = entity;
        }

        public Entity getEntity() {
            return this.entity;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }
    }

    /** An entity placed several blocks at once (a bed, a door). */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final java.util.List<net.neoforged.neoforge.common.util.BlockSnapshot> blockSnapshots;

        public EntityMultiPlaceEvent(Level level, BlockPos pos, BlockState placed, BlockState placedAgainst, Entity entity) {
            this(level, java.util.List.of(net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos)),
                    placed, placedAgainst, entity);
        }

        /** The snapshots of every position the placement takes; the first is the main one. */
        public EntityMultiPlaceEvent(Level level, java.util.List<net.neoforged.neoforge.common.util.BlockSnapshot> blockSnapshots,
                                     BlockState placed, BlockState placedAgainst, Entity entity) {
            super(level, blockSnapshots.get(0).getPos(), placed, placedAgainst, entity);
            this.blockSnapshots = java.util.List.copyOf(blockSnapshots);
        }

        /** The blocks as they were before the placement, one per placed position. */
        public java.util.List<net.neoforged.neoforge.common.util.BlockSnapshot> getReplacedBlockSnapshots() {
            return this.blockSnapshots;
        }
    }
}
