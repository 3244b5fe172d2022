// Stand-in for FML's ModList: the ids of the loaded mods.
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<String> modIds = new CopyOnWriteArrayList<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }

    public List<String> getModIds() {
        return List.copyOf(modIds);
    }

    /** Records a mod as loaded. */
    public void add(String modId) {
        if (!modIds.contains(modId)) modIds.add(modId);
    }
}
