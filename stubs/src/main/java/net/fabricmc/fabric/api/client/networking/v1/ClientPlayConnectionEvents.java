// Stand-in for Fabric API's ClientPlayConnectionEvents: the client leaving its server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>(listeners -> (handler, client) -> {
        for (Disconnect listener : listeners) listener.onPlayDisconnect(handler, client);
    });

    private ClientPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Disconnect {
        /** {@code handler} is the closed connection; the stand-in passes null. */
        void onPlayDisconnect(Object handler, Minecraft client);
    }
}
