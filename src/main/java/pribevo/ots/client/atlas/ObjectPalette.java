package pribevo.ots.client.atlas;

import java.util.List;

import pribevo.ots.client.scene.SceneObject;

/** Resolves an object's palette to atlas ids; custom block names the atlas doesn't hold are skipped. */
public final class ObjectPalette {

    private ObjectPalette() {}

    public static List<Integer> idsFor(SceneObject object, ClientBlockAtlas atlas) {
        PalettePreset preset = object.palettePreset();
        // Non-custom presets ignore the stored name list.
        if (preset != PalettePreset.CUSTOM) return preset.resolve(atlas);
        // Names the atlas lacks drop out silently. Saved order and duplicates are kept.
        return object.blockifySettings().paletteBlockNames().stream()
                .flatMap(name -> atlas.atlas().getBlockId(name).stream().boxed())
                .toList();
    }
}
