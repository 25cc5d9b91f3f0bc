// Stand-in for Minecraft's WorldCoordinates: three coordinates typed as "x y z", each absolute or "~"-relative.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) {

    /** With {@code centerCorrect}, whole absolute numbers move to the block centre (3 reads as 3.5). */
    public static WorldCoordinates parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        WorldCoordinate x = parseAxis(reader, centerCorrect);
        expectSpace(reader);
        WorldCoordinate y = parseAxis(reader, false);
        expectSpace(reader);
        return new WorldCoordinates(x, y, parseAxis(reader, centerCorrect));
    }

    private static void expectSpace(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
        reader.skip();
    }

    private static WorldCoordinate parseAxis(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        if (!reader.canRead()) throw new CommandSyntaxException("Expected a coordinate");
        // A '^' local coordinate fails here only as an unreadable number; Minecraft rejects it as
        // mixing local and world coordinates.
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        if (relative && (!reader.canRead() || reader.peek() == ' ')) return new WorldCoordinate(true, 0);
        int start = reader.getCursor();
        double value = reader.readDouble();
        boolean whole = reader.getString().substring(start, reader.getCursor()).indexOf('.') < 0;
        return new WorldCoordinate(relative, !relative && centerCorrect && whole ? value + 0.5 : value);
    }
}
