// Stand-in for Minecraft's NbtAccounter: a byte quota for reading NBT (unlimitedHeap has none).
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        this.usage += bytes;
        if (this.usage > this.quota) {
            throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + this.usage + " bytes where max allowed: " + this.quota);
        }
    }

    public static final class NbtException extends RuntimeException {
        public NbtException(String message) {
            super(message);
        }
    }
}
