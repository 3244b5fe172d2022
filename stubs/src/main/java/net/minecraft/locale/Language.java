// Stand-in for Minecraft's Language: en_us strings read from each loaded mod's assets/<modid>/lang/en_us.json.
package net.minecraft.locale;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.neoforged.fml.ModList;

public final class Language {
    private static Language instance;
    private final Map<String, String> strings = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) {
            instance = new Language();
            for (String modId : ModList.get().getModIds()) instance.load(modId);
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private void load(String modId) {
        InputStream in = Language.class.getClassLoader().getResourceAsStream("assets/" + modId + "/lang/en_us.json");
        if (in == null) return;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Strings are kept exactly as read, whereas Minecraft's loader turns %d and %f
            // specifiers into %s.
            strings.putAll(new Gson().fromJson(reader, Map.class));
        } catch (Exception e) {
            throw new IllegalStateException("Bad language file of " + modId, e);
        }
    }

    public String getOrDefault(String key) {
        return strings.getOrDefault(key, key);
    }
}
