// Stand-in for blaze3d's render pipeline: built from its settings, then only passed along by rendering.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    public static Builder builder() {
        return new Builder();
    }

    /** Collects a pipeline's settings; none of them changes what the stand-in does. */
    public static final class Builder {
        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            return this;
        }

        public Builder withBlend(boolean blend) {
            return this;
        }

        public Builder withDepthWrite(boolean depthWrite) {
            return this;
        }

        public Builder withColorWrite(boolean colorWrite) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline();
        }
    }
}
