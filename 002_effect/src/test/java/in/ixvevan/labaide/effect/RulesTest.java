/*
 * Covers the pieces beneath EffectsAide directly. These are POJO definitions parsed and played
 * through an EffectSequenceService, the mapper's refusals, action-type keys, Catmull-Rom sampling,
 * OptionReader's lenient conversions and the easing lookup. Only the in-memory playback test
 * builds a Fixture and ticks its server.
 */
package in.ixvevan.labaide.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import in.ixvevan.labaide.effect.config.EffectSequenceDefinition;
import in.ixvevan.labaide.effect.config.EffectStepDefinition;
import in.ixvevan.labaide.effect.parser.EffectParseException;
import in.ixvevan.labaide.effect.parser.PojoEffectSequenceParser;
import in.ixvevan.labaide.effect.runtime.EffectActionType;
import in.ixvevan.labaide.effect.runtime.EffectSequenceMapper;
import in.ixvevan.labaide.effect.runtime.EffectSequenceService;
import in.ixvevan.labaide.effect.runtime.playback.EffectTarget;
import in.ixvevan.labaide.effect.util.EasingFunctions;
import in.ixvevan.labaide.effect.util.OptionReader;
import in.ixvevan.labaide.effect.util.SplineUtils;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** In-memory definitions, and the rules that loading and playback rest on. */
class RulesTest {
    @TempDir
    Path dir;

    /**
     * Builds a definition holding one step of the given type, whose options carry a fixed message;
     * id and anchor may be null to reach the refusals.
     */
    private static EffectSequenceDefinition chatSequence(String id, String type, String anchor) {
        EffectStepDefinition step = new EffectStepDefinition();
        step.setType(type);
        step.setOptions(Map.of("message", "from memory"));
        EffectSequenceDefinition definition = new EffectSequenceDefinition();
        definition.setId(id);
        definition.setAnchor(anchor);
        definition.setSteps(List.of(step));
        return definition;
    }

    @Test
    void inMemoryDefinitionsAreCheckedThenPlayable() throws Exception {
        Fixture fixture = new Fixture(dir);
        // An empty directory list means the service holds only what is handed to it.
        EffectSequenceService service = new EffectSequenceService(fixture.plugin, List.of(), MiniMessage.miniMessage());
        PojoEffectSequenceParser parser = new PojoEffectSequenceParser();
        // parse turns the POJOs into loadable sequences; "memory" is the source name.
        service.loadDefinitions(parser.parse(List.of(chatSequence("memo", "chat", null))), "memory");
        service.play("memo", EffectTarget.forPlayer(fixture.player));
        fixture.server.tick(1);
        assertEquals(List.of("from memory"), Fixture.plain(fixture.player.messages()));
        // One entry without an id makes parse throw for the whole list.
        assertThrows(EffectParseException.class, () -> parser.parse(Arrays.asList(chatSequence("ok", "chat", null), chatSequence(null, "chat", null))));
    }

    @Test
    void mapperRefusesEmptySequencesUnknownTypesAndAnchors() {
        EffectSequenceMapper mapper = new EffectSequenceMapper(MiniMessage.miniMessage());
        EffectSequenceDefinition empty = new EffectSequenceDefinition();
        empty.setId("empty");
        // A definition with no steps is refused.
        assertThrows(IllegalArgumentException.class, () -> mapper.map(empty));
        assertThrows(IllegalArgumentException.class, () -> mapper.map(chatSequence("a", "dance", null)));
        assertThrows(IllegalArgumentException.class, () -> mapper.map(chatSequence("a", "chat", "moon")));
        // Anchors are trimmed and read like action keys, so " target-player " maps to
        // TARGET_PLAYER.
        assertEquals("TARGET_PLAYER", mapper.map(chatSequence("a", "chat", " target-player ")).anchor().name());
    }

    @Test
    void actionTypeKeys() {
        assertEquals(EffectActionType.ACTION_BAR, EffectActionType.fromKey("action-bar"));
        // Case and surrounding spaces don't matter.
        assertEquals(EffectActionType.BOSS_BAR, EffectActionType.fromKey(" Boss_Bar "));
        assertThrows(IllegalArgumentException.class, () -> EffectActionType.fromKey(null));
        // The exception message names the rejected key.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> EffectActionType.fromKey("dance")).getMessage().contains("dance"));
    }

    private static List<List<Double>> coordinates(List<Vector> vectors) {
        return vectors.stream().map(v -> List.of(v.getX(), v.getY(), v.getZ())).toList();
    }

    @Test
    void catmullRomPassesThroughTheWaypoints() {
        List<Vector> points = List.of(new Vector(0, 0, 0), new Vector(2, 0, 0), new Vector(2, 2, 0));
        List<Vector> open = SplineUtils.catmullRom(points, 3, false);
        // The open curve has 2 segments × 3 samples plus the last waypoint, giving 7; waypoints
        // sit at 0, 3 and 6 because t = 0 returns p1.
        assertEquals(7, open.size());
        assertEquals(coordinates(points), coordinates(List.of(open.get(0), open.get(3), open.get(6))));
        // The middle of a segment between repeated end points lies halfway along it.
        assertEquals(1, SplineUtils.catmullRom(points.subList(0, 2), 2, false).get(1).getX(), 1e-9);

        List<Vector> closed = SplineUtils.catmullRom(points, 3, true);
        // The closed curve has 3 segments × 3 samples with no repeated start, giving 9.
        assertEquals(9, closed.size());
        assertEquals(coordinates(points), coordinates(List.of(closed.get(0), closed.get(3), closed.get(6))));
        // Index 7 lies on the closing segment from (2, 2, 0) back toward the origin, so x has
        // dropped below 2 while y is still above 0.
        assertTrue(closed.get(7).getX() < 2 && closed.get(7).getY() > 0);

        // Zero samples per segment is raised to 1, so a closed curve returns just its waypoints.
        assertEquals(coordinates(points), coordinates(SplineUtils.catmullRom(points, 0, true)));
        // A single waypoint comes back as a copy.
        assertEquals(coordinates(points.subList(0, 1)), coordinates(SplineUtils.catmullRom(points.subList(0, 1), 5, false)));
    }

    @Test
    void optionReaderConversions() {
        OptionReader reader = new OptionReader(Map.of("int", "2.9", "word", "abc", "flag", "yes", "number", 3,
                "list", List.of(1, "2"), "map", Map.of("y", 5), "csv", "1,2,3", "pair", "1,2", "easing", "ease-out"));
        // "2.9" reads as 2, cut toward zero.
        assertEquals(2, reader.readInt("int", 0));
        // Unparseable text gives the default.
        assertEquals(7.5, reader.readDouble("word", 7.5));
        // "yes" reads as false, not the default true.
        assertEquals(false, reader.readBoolean("flag", true));
        assertEquals(true, reader.readBoolean("number", true));
        // A short list fills x and y and keeps the default's z; a map sets only the axes it names.
        assertEquals(List.of(1.0, 2.0, 9.0), coordinates(List.of(reader.readVector("list", new Vector(7, 8, 9)))).getFirst());
        assertEquals(List.of(7.0, 5.0, 9.0), coordinates(List.of(reader.readVector("map", new Vector(7, 8, 9)))).getFirst());
        assertEquals(List.of(1.0, 2.0, 3.0), coordinates(List.of(OptionReader.toVector("1,2,3"))).getFirst());
        // Comma text needs three parts: "1,2" gives null, and readVectorList falls back to its
        // default.
        assertNull(OptionReader.toVector("1,2"));
        List<Vector> fallback = List.of(new Vector());
        assertEquals(fallback, reader.readVectorList("pair", fallback));
        // A word matching no constant gives the default; "ease-out" matches EASE_OUT, so dashes
        // read as underscores.
        assertEquals(Thread.State.NEW, reader.readEnum("word", Thread.State.class, Thread.State.NEW));
        enum Curve { EASE_OUT }
        assertEquals(Curve.EASE_OUT, reader.readEnum("easing", Curve.class, null));
    }

    @Test
    void easingCurves() {
        // Each key spelling resolves: ease-in squares t (0.5 → 0.25), ease-out is 1 − (1 − t)²
        // (0.5 → 0.75), and ease-in-out is 2t² below half (0.25 → 0.125) and 1 − 2(1 − t)² above
        // (0.75 → 0.875).
        assertEquals(0.3, EasingFunctions.fromKey("linear").apply(0.3), 1e-9);
        assertEquals(0.25, EasingFunctions.fromKey("ease_in").apply(0.5), 1e-9);
        assertEquals(0.75, EasingFunctions.fromKey("EASE-OUT").apply(0.5), 1e-9);
        assertEquals(0.125, EasingFunctions.fromKey("easeInOut").apply(0.25), 1e-9);
        assertEquals(0.875, EasingFunctions.fromKey("ease-in-out").apply(0.75), 1e-9);
        // An unknown key falls back to linear.
        assertEquals(0.4, EasingFunctions.fromKey("bouncy").apply(0.4), 1e-9);
    }
}
