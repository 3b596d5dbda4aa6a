/*
 * Exercises EffectsAide end to end over a StubServer. Sequences come in through reload from
 * folders, or through the loadJson, loadYaml and loadWithParser readers. The play method then
 * schedules their steps on the server. Each test builds a Fixture whose plugin data folder sits in
 * the temporary directory, loads definitions, plays one by id to the fixture's player and advances
 * time with server.tick. It then reads what the player recorded. Timing assertions count ticks
 * elapsed since play, so they depend on the order of the tick calls within a test.
 */
package in.ixvevan.labaide.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ixvevan.labaide.effect.parser.EffectParseException;
import in.ixvevan.labaide.effect.parser.JsonEffectSequenceParser;
import in.ixvevan.labaide.effect.runtime.EffectSequence;
import in.ixvevan.labaide.effect.runtime.playback.EffectTarget;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Sound;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EffectsAide's loading and timeline playback, driven by the stand-in server's ticks. */
class EffectsAideTest {
    /**
     * A steps array holding one chat step; tests splice it into JSON objects to make a minimal
     * valid sequence.
     */
    private static final String CHAT = "\"steps\": [{\"type\": \"chat\", \"options\": {\"message\": \"hi\"}}]";

    @TempDir
    Path dir;

    /**
     * Sorted so the assertions hold whatever order sequences() returns.
     */
    private static List<String> ids(EffectsAide aide) {
        return aide.sequences().stream().map(EffectSequence::id).sorted().toList();
    }

    @Test
    void reloadLoadsEveryEffectFileOfEachFolder() throws Exception {
        // The fixture root is plugin, so plugin/effects is the folder reload scans without being
        // told.
        Fixture fixture = new Fixture(dir.resolve("plugin"));
        // Files in a nested subfolder of the effects folder are loaded too.
        Path effects = Files.createDirectories(dir.resolve("plugin/effects/nested"));
        Files.writeString(effects.resolve("a.yml"), "id: a\nsteps: [{type: chat}]\n");
        // A file that fails to parse and a file with a non-YAML extension are skipped without
        // stopping the reload: only a, b and c come back.
        Files.writeString(effects.resolve("broken.yml"), "id: [unclosed\n");
        Files.writeString(effects.resolve("notes.txt"), "id: ignored");
        Path scanned = Files.createDirectories(dir.resolve("scanned"));
        // Two YAML documents separated by --- give two sequences from one .yaml file.
        Files.writeString(scanned.resolve("b.yaml"), "id: b\nsteps: [{type: sound}]\n---\nid: c\nsteps: [{type: title}]\n");
        Path registered = Files.createDirectories(dir.resolve("registered"));
        Files.writeString(registered.resolve("d.json"), "{\"id\": \"d\", " + CHAT + "}");

        // scanDirectory adds a folder at build time; registerDirectory adds one later, which
        // counts only from the next reload.
        EffectsAide aide = EffectsAide.builder(fixture.plugin).scanDirectory(scanned).build();
        aide.reload();
        assertEquals(List.of("a", "b", "c"), ids(aide));
        aide.registerDirectory(registered);
        aide.reload();
        assertEquals(List.of("a", "b", "c", "d"), ids(aide));
    }

    @Test
    void readersTakeEachShapeAndRefuseEntriesWithoutId() throws Exception {
        // Four entry shapes are accepted: a bare JSON array, a JSON object with a sequences list,
        // a single object through a given parser, and YAML whose documents are either one sequence
        // or a sequences list.
        EffectsAide aide = new Fixture(dir).aide("[{\"id\": \"a\", " + CHAT + "}]");
        aide.loadJson(new StringReader("{\"sequences\": [{\"id\": \"b\", " + CHAT + "}]}"), "b.json");
        aide.loadWithParser(new StringReader("{\"id\": \"c\", " + CHAT + "}"), "c.json", new JsonEffectSequenceParser());
        aide.loadYaml(new StringReader("id: d\nsteps: [{type: chat}]\n---\nsequences:\n  - id: e\n    steps: [{type: chat}]\n"), "d.yml");
        assertEquals(List.of("a", "b", "c", "d", "e"), ids(aide));
        // An entry without an id, and YAML with a duplicate key, throw EffectParseException.
        assertThrows(EffectParseException.class, () -> aide.loadJson(new StringReader("[{" + CHAT + "}]"), "x.json"));
        assertThrows(EffectParseException.class, () -> aide.loadYaml(new StringReader("steps: [{type: chat}]"), "x.yml"));
        assertThrows(EffectParseException.class, () -> aide.loadYaml(new StringReader("id: a\nid: b\n"), "x.yml"));
    }

    @Test
    void timelineStepsRunAtTheirTicksWithTemplatesFilled() throws Exception {
        Fixture fixture = new Fixture(dir);
        EffectsAide aide = fixture.aide("""
                {"id": "welcome", "anchor": "target-player", "steps": [
                  {"type": "chat", "options": {"message": "<green>Welcome, <player>!"}},
                  {"type": "action-bar", "delayTicks": 5, "options": {"message": "Ready, <player>?"}},
                  {"type": "title", "durationTicks": 20, "options": {"title": "<gold>Hello", "subtitle": "<player>", "fadeIn": 5, "stay": 30}},
                  {"type": "boss_bar", "durationTicks": 10, "options": {"title": "Boss <player>", "progress": 0.5, "color": "red"}},
                  {"type": "sound", "options": {"sound": "minecraft:entity.player.levelup", "volume": 0.5}}
                ]}""");
        // The unparsed placeholder puts Steve in place of every <player>; colour tags vanish in
        // the plain serialisation.
        aide.play("welcome", EffectTarget.forPlayer(fixture.player), Placeholder.unparsed("player", "Steve"));
        fixture.server.tick(1);
        assertEquals(List.of("Welcome, Steve!"), Fixture.plain(fixture.player.messages()));
        // Steps run in order, each after the previous one's delay and duration: chat by tick 1,
        // action bar and title by tick 5, boss bar at 25 (5 plus the title's 20), its hiding and
        // the sound at 35 (25 plus 10).
        fixture.server.tick(3);
        assertTrue(fixture.player.actionBars().isEmpty());
        fixture.server.tick(1);
        assertEquals(List.of("Ready, Steve?"), Fixture.plain(fixture.player.actionBars()));
        assertEquals("Steve", Fixture.plain(List.of(fixture.player.titles().getFirst().subtitle())).getFirst());
        // Title times convert at 50 ms a tick: stay 30 gives 1500 ms, fadeIn 5 gives 250 ms.
        assertEquals(Duration.ofMillis(1500), fixture.player.titles().getFirst().times().stay());
        assertEquals(Duration.ofMillis(250), fixture.player.titles().getFirst().times().fadeIn());
        fixture.server.tick(19);
        assertTrue(fixture.player.shownBossBars().isEmpty());
        fixture.server.tick(1);
        BossBar bar = fixture.player.shownBossBars().getFirst();
        // The option color "red" maps to BossBar.Color.RED.
        assertEquals(BossBar.Color.RED, bar.color());
        fixture.server.tick(9);
        assertTrue(fixture.player.hiddenBossBars().isEmpty() && fixture.player.sounds().isEmpty());
        fixture.server.tick(1);
        assertEquals(List.of(bar), fixture.player.hiddenBossBars());
        assertEquals(Sound.ENTITY_PLAYER_LEVELUP, fixture.player.sounds().getFirst().sound());
        assertEquals(0.5f, fixture.player.sounds().getFirst().volume());
    }

    @Test
    void loopingSequenceRepeatsUntilCancelledAndUnknownIdsAreRefused() throws Exception {
        Fixture fixture = new Fixture(dir);
        EffectsAide aide = fixture.aide("{\"id\": \"loop\", \"loop\": true, " + CHAT + "}");
        var session = aide.play("loop", EffectTarget.forPlayer(fixture.player));
        // Three passes of the one-step loop run within 41 ticks.
        fixture.server.tick(41);
        assertEquals(3, fixture.player.messages().size());
        // The passes' handles leave the session once run, so only the loop timer stays.
        Field tasks = session.getClass().getDeclaredField("tasks");
        tasks.setAccessible(true);
        assertEquals(1, ((List<?>) tasks.get(session)).size());
        session.cancel();
        // After cancel, 60 more ticks add no message.
        fixture.server.tick(60);
        assertEquals(3, fixture.player.messages().size());
        // An unknown id throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> aide.play("missing", EffectTarget.forPlayer(fixture.player)));
    }
}
