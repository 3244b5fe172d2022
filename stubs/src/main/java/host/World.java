// Stand-in host: a world kept in memory between servers: blocks, other mods' world data (Sable's sub-levels),
// saved data, player data, game rules and time. A new server on the same World is a restart.
package host;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;

public final class World {
    public final Map<BlockPos, BlockState> blocks = new HashMap<>();
    public final Map<String, Object> extraData = new HashMap<>();
    public final Map<String, CompoundTag> savedData = new HashMap<>();
    public final Map<UUID, ServerPlayer> players = new HashMap<>();
    public final GameRules gameRules = new GameRules();
    /** Server config values as they stood when the last server on this world stopped; null for a new world. */
    public Map<Object, Object> serverConfig;
    public long gameTime;
}
