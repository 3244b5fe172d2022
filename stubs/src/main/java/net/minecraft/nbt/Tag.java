// Stand-in for Minecraft's NBT Tag: a typed value kept in memory (nothing is written to disk).
package net.minecraft.nbt;

public interface Tag {
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;
    byte TAG_BYTE = 1;

    byte getId();

    /** A primitive value (number, string, UUID) with its NBT type id. */
    record Value(byte id, Object value) implements Tag {
        @Override
        public byte getId() {
            return id;
        }
    }
}
