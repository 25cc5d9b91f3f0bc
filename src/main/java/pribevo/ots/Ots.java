/*
 * Holds the shared mod id and logger and runs common startup: the server config is loaded first,
 * then shared and server-side apply networking are registered, and completion is logged.
 */
package pribevo.ots;

import pribevo.ots.config.OtsServerConfig;
import pribevo.ots.net.OtsNetworking;
import pribevo.ots.server.ApplyServerNetworking;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Ots {

    public static final String MOD_ID = "ots";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private Ots() {}

    public static void initCommon() {
        OtsServerConfig.get();
        OtsNetworking.init();
        ApplyServerNetworking.init();
        LOGGER.info("ObjToSchematic initialized.");
    }
}
