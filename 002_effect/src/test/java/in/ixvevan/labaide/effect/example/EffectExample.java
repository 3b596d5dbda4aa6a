/*
 * Runs as a plain main method that builds a StubServer, world, player and plugin, then writes one
 * YAML sequence into the plugin's effects folder. It loads the sequence with reload, plays it with
 * a player placeholder and advances 100 ticks. It then prints each recorded chat line, title, boss
 * bar, action bar and sound, and the world's particle count. Nothing is asserted; the output is
 * only for reading.
 */
package in.ixvevan.labaide.effect.example;

import in.ixvevan.labaide.effect.EffectsAide;
import in.ixvevan.labaide.effect.runtime.playback.EffectTarget;
import in.ixvevan.labaide.stub.server.StubPlayer;
import in.ixvevan.labaide.stub.server.StubPlugin;
import in.ixvevan.labaide.stub.server.StubServer;
import in.ixvevan.labaide.stub.server.StubWorld;

import java.nio.file.Files;
import java.nio.file.Path;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;

/**
 * Plays an effect sequence from a YAML file to one player on the stand-in server, then prints what
 * the player received and how many particles the world spawned.
 */
public final class EffectExample {
    /**
     * A five-step timeline plus one orbit layer; the sound key carries no namespace, and boss-bar
     * and action-bar use dashes.
     */
    private static final String SEQUENCE = """
            id: welcome
            anchor: target-player
            steps:
              - type: chat
                options: {message: "<green>Welcome, <player>!"}
              - type: title
                delayTicks: 10
                durationTicks: 40
                options: {title: "<gold>Hello <player>", subtitle: "Enjoy your stay"}
              - type: boss-bar
                durationTicks: 20
                options: {title: "Loading <player>'s world", color: blue}
              - type: action-bar
                options: {message: "All set, <player>"}
              - type: sound
                options: {sound: entity.player.levelup}
            particleLayers:
              - type: orbit
                durationTicks: 40
                intervalTicks: 4
                particle: {type: flame}
                emitter: {radius: 1.5, samples: 16}
            """;

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer();
        StubWorld world = new StubWorld();
        StubPlayer player = new StubPlayer(new Location(world, 0, 64, 0));
        // Each run gets a fresh temporary folder, which is not deleted afterwards.
        Path dataFolder = Files.createTempDirectory("effect-example");
        StubPlugin plugin = new StubPlugin("EffectExample", dataFolder.toFile(), server);
        Files.createDirectories(dataFolder.resolve("effects"));
        Files.writeString(dataFolder.resolve("effects/welcome.yml"), SEQUENCE);

        EffectsAide effects = EffectsAide.builder(plugin).build();
        // reload must come before play, or play throws for an unknown id.
        effects.reload();
        effects.play("welcome", EffectTarget.forPlayer(player), Placeholder.unparsed("player", "Steve"));
        // The timeline's delays and durations add up to 10 + 40 + 20 = 70 ticks, so 100 ticks let
        // every step run and the boss bar hide again.
        server.tick(100);

        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        player.messages().forEach(message -> System.out.println("Chat: " + plain.serialize(message)));
        player.titles().forEach(title -> System.out.println("Title: " + plain.serialize(title.title())
                + " / " + plain.serialize(title.subtitle())));
        player.shownBossBars().forEach(bar -> System.out.println("Boss bar: " + plain.serialize(bar.name())
                + (player.hiddenBossBars().contains(bar) ? " (hidden again)" : "")));
        player.actionBars().forEach(bar -> System.out.println("Action bar: " + plain.serialize(bar)));
        player.sounds().forEach(sound -> System.out.println("Sound: " + sound.sound()));
        System.out.println("Particles spawned: " + world.particles().size());
    }
}
