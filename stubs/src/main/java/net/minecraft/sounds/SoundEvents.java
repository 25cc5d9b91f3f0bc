// Stand-in for Minecraft's SoundEvents: the note block sounds.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_BANJO = noteBlock("banjo");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASEDRUM = noteBlock("basedrum");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = noteBlock("bass");
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = noteBlock("bell");
    public static final Holder<SoundEvent> NOTE_BLOCK_BIT = noteBlock("bit");
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = noteBlock("chime");
    public static final Holder<SoundEvent> NOTE_BLOCK_COW_BELL = noteBlock("cow_bell");
    public static final Holder<SoundEvent> NOTE_BLOCK_DIDGERIDOO = noteBlock("didgeridoo");
    public static final Holder<SoundEvent> NOTE_BLOCK_FLUTE = noteBlock("flute");
    public static final Holder<SoundEvent> NOTE_BLOCK_GUITAR = noteBlock("guitar");
    public static final Holder<SoundEvent> NOTE_BLOCK_HARP = noteBlock("harp");
    public static final Holder<SoundEvent> NOTE_BLOCK_HAT = noteBlock("hat");
    public static final Holder<SoundEvent> NOTE_BLOCK_IRON_XYLOPHONE = noteBlock("iron_xylophone");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = noteBlock("pling");
    public static final Holder<SoundEvent> NOTE_BLOCK_SNARE = noteBlock("snare");
    public static final Holder<SoundEvent> NOTE_BLOCK_TRUMPET = noteBlock("trumpet");
    public static final Holder<SoundEvent> NOTE_BLOCK_XYLOPHONE = noteBlock("xylophone");

    private SoundEvents() {
    }

    /**
     * Builds an unregistered direct holder, where Minecraft's note block sounds are references
     * held by the sound event registry.
     */
    private static Holder<SoundEvent> noteBlock(String instrument) {
        return Holder.direct(new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", "block.note_block." + instrument)));
    }
}
