package in.ixvevan.labaide.effect;

import in.ixvevan.labaide.stub.server.StubPlayer;
import in.ixvevan.labaide.stub.server.StubPlugin;
import in.ixvevan.labaide.stub.server.StubServer;
import in.ixvevan.labaide.stub.server.StubWorld;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;

/** A stand-in server with one world, one player in it and a plugin whose data folder is given. */
final class Fixture {
    final StubServer server = new StubServer();
    final StubWorld world = new StubWorld();
    final StubPlayer player = new StubPlayer(new Location(world, 10, 64, -5));
    final StubPlugin plugin;

    Fixture(Path dataFolder) {
        plugin = new StubPlugin("EffectsTest", dataFolder.toFile(), server);
    }

    /** An aide over the plugin's data folder with the given JSON sequences loaded. */
    EffectsAide aide(String json) throws Exception {
        EffectsAide aide = EffectsAide.builder(plugin).build();
        aide.loadJson(new StringReader(json), "test.json");
        return aide;
    }

    static List<String> plain(List<Component> components) {
        return components.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }
}
