// Stand-in for Minecraft's ClientLevel: the level a client shows.
package net.minecraft.client.multiplayer;

import java.util.HashMap;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final GameRules gameRules = new GameRules();
    /**
     * Game time never advances in this stub, unlike Minecraft.
     */
    private long gameTime;

    public ClientLevel() {
        super(OVERWORLD, true, new HashMap<>(), new HashMap<>());
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    @Override
    public GameRules getGameRules() {
        return gameRules;
    }
}
