// Stand-in for Minecraft's GameRules: the boolean rules the host reads.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

public class GameRules {
    public static final Key RULE_KEEPINVENTORY = new Key("keepInventory");
    private final Map<Key, Boolean> values = new HashMap<>();

    public boolean getBoolean(Key key) {
        return values.getOrDefault(key, false);
    }

    public void setBoolean(Key key, boolean value) {
        values.put(key, value);
    }

    public record Key(String id) {
    }
}
