package pribevo.ots.client.atlas;

import java.util.List;

import pribevo.ots.client.scene.SceneObject;
import pribevo.ots.client.scene.SceneObjectPipeline;

/** Palette mutations: setting a block list switches the object to {@link PalettePreset#CUSTOM} and requests its blocks be regenerated. */
public final class PaletteEdits {

    private PaletteEdits() {}

    public static void setPalette(SceneObject object, List<String> names) {
        object.setPalettePreset(PalettePreset.CUSTOM);
        // Names are stored as given, including ones the atlas lacks, which ObjectPalette skips
        // when resolving.
        object.setBlockifySettings(object.blockifySettings().withPaletteBlockNames(names));
        // Both settings are set before the regen request, so the regeneration sees CUSTOM and the
        // new names.
        SceneObjectPipeline.requestBlockRegen(object);
    }
}
