// Stand-in for blaze3d's render pipeline: built from its settings, then only passed along by rendering; its
// location names it.
package com.mojang.blaze3d.pipeline;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;

    private RenderPipeline(Identifier location) {
        this.location = location;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return location.toString();
    }

    /** Collects a pipeline's settings; none but the location changes what the stand-in does. */
    public static final class Builder {
        private Identifier location;

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        /**
         * These settings are dropped in this stub, unlike blaze3d, whose built pipeline keeps
         * them.
         */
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
            return new RenderPipeline(location);
        }
    }
}
