package pribevo.ots.client.atlas;

import java.util.ArrayList;
import java.util.List;

/** The fixed palette presets; CUSTOM defers to the per-object block name list. */
public enum PalettePreset {

    ALL,
    CUSTOM;

    public String label() {
        // The switch has no default, so adding a constant without a label fails to compile.
        return switch (this) {
            case ALL -> "All";
            case CUSTOM -> "Custom";
        };
    }

    /** The atlas ids this preset selects (empty for CUSTOM). */
    public List<Integer> resolve(ClientBlockAtlas atlas) {
        List<Integer> ids = new ArrayList<>();
        if (this == ALL) {
            // Starts at 1 so that air is never selected. An atlas holding only air gives an empty
            // list.
            for (int id = 1; id < atlas.atlas().size(); ++id) ids.add(id);
        }
        return ids;
    }
}
