// Stand-in for Paper's API (org.bukkit): only the members this project calls, not Paper itself.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A plugin loaded by the server. */
public interface Plugin {

    File getDataFolder();

    Logger getLogger();

    Server getServer();
}
