// Stand-in for the Paper (Minecraft) server that loads a plugin: it schedules and records, nothing more.
package in.ixvevan.labaide.stub.server;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** A plugin as the server loads it: a data folder, a logger and the server. */
public final class StubPlugin implements Plugin {
    private final File dataFolder;
    private final Logger logger;
    private final Server server;

    public StubPlugin(String name, File dataFolder, Server server) {
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
        this.server = server;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Server getServer() {
        return server;
    }
}
