package pribevo.ots.server;

import pribevo.ots.config.OtsServerConfig;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.Permissions;

/**
 * Permission gate for applying and undoing builds on a server. Creative players may be allowed
 * outright by config; otherwise the configured permission level (clamped to 0..4) is required,
 * where level 0 lets everyone through.
 */
final class ApplyPermissions {

    private ApplyPermissions() {}

    static boolean isAllowed(ServerPlayer player, OtsServerConfig config) {
        // The creative bypass is checked first, so an allowed creative player never needs the
        // permission.
        if (config.allowCreative() && player.isCreative()) return true;
        Permission required = permissionFor(config.applyPermissionLevel());
        return required == null || player.permissions().hasPermission(required);
    }

    private static Permission permissionFor(int level) {
        // Out-of-range levels are clamped rather than rejected. For example, -3 acts as 0 and lets
        // everyone through, and 7 acts as 4, the owner level.
        return switch (Math.max(0, Math.min(4, level))) {
            case 0 -> null;
            case 1 -> Permissions.COMMANDS_MODERATOR;
            case 2 -> Permissions.COMMANDS_GAMEMASTER;
            case 3 -> Permissions.COMMANDS_ADMIN;
            default -> Permissions.COMMANDS_OWNER;
        };
    }
}
