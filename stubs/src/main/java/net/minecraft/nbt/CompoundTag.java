// Stand-in for Minecraft's CompoundTag: named tags with the getters and putters the mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /**
     * Type 99 matches nothing here; Minecraft treats it as any numeric tag.
     */
    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && tag.getId() == type;
    }

    private Object value(String key, byte type) {
        return tags.get(key) instanceof Value v && v.id() == type ? v.value() : null;
    }

    public void putString(String key, String value) {
        tags.put(key, new Value(TAG_STRING, value));
    }

    public String getString(String key) {
        return value(key, TAG_STRING) instanceof String s ? s : "";
    }

    public void putInt(String key, int value) {
        tags.put(key, new Value(TAG_INT, value));
    }

    /**
     * Each numeric getter here reads only its own type, else 0; Minecraft's convert any numeric
     * tag, so getInt of a long gives 0 here.
     */
    public int getInt(String key) {
        return value(key, TAG_INT) instanceof Integer i ? i : 0;
    }

    public void putLong(String key, long value) {
        tags.put(key, new Value(TAG_LONG, value));
    }

    public long getLong(String key) {
        return value(key, TAG_LONG) instanceof Long l ? l : 0L;
    }

    public void putFloat(String key, float value) {
        tags.put(key, new Value(TAG_FLOAT, value));
    }

    public float getFloat(String key) {
        return value(key, TAG_FLOAT) instanceof Float f ? f : 0f;
    }

    public void putDouble(String key, double value) {
        tags.put(key, new Value(TAG_DOUBLE, value));
    }

    public double getDouble(String key) {
        return value(key, TAG_DOUBLE) instanceof Double d ? d : 0.0;
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, new Value(TAG_BYTE, value));
    }

    public boolean getBoolean(String key) {
        return value(key, TAG_BYTE) instanceof Boolean b && b;
    }

    public void putUUID(String key, UUID value) {
        tags.put(key, new Value(TAG_INT_ARRAY, value));
    }

    public boolean hasUUID(String key) {
        return value(key, TAG_INT_ARRAY) instanceof UUID;
    }

    /**
     * A missing UUID gives null here; Minecraft's getUUID throws.
     */
    public UUID getUUID(String key) {
        return (UUID) value(key, TAG_INT_ARRAY);
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under the key when its elements have the given type (or it is empty), else an empty list. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }
}
