/*
 * Owns the loaded effect sequences and the path from files to playback. reload clears the cache
 * and walks every registered directory. It picks a parser by file extension, maps each definition,
 * and stores the result under its id with the file path as source. Sequences can also be loaded
 * straight from definitions or a reader, and play looks a sequence up by id and hands it to the
 * player with the given tag resolvers merged into one.
 */
package in.ixvevan.labaide.effect.runtime;

import in.ixvevan.labaide.effect.cache.EffectSequenceCache;
import in.ixvevan.labaide.effect.config.EffectSequenceDefinition;
import in.ixvevan.labaide.effect.parser.EffectParseException;
import in.ixvevan.labaide.effect.parser.EffectSequenceParser;
import in.ixvevan.labaide.effect.parser.JsonEffectSequenceParser;
import in.ixvevan.labaide.effect.parser.YamlEffectSequenceParser;
import in.ixvevan.labaide.effect.runtime.playback.EffectPlaybackSession;
import in.ixvevan.labaide.effect.runtime.playback.EffectSequencePlayer;
import in.ixvevan.labaide.effect.runtime.playback.EffectTarget;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.stream.Stream;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.plugin.Plugin;

public final class EffectSequenceService {

    private final Plugin plugin;
    /**
     * Directories are walked in registration order, so when files in two directories define the
     * same id, the later directory's sequence wins; a directory added twice is walked twice.
     */
    private final LinkedList<Path> directories = new LinkedList<>();
    private final EffectSequenceCache cache = new EffectSequenceCache();
    private final EffectSequenceMapper mapper;
    private final EffectSequencePlayer player;
    /**
     * Keys are lower-case extensions without the dot; yml and yaml each get their own YAML parser
     * instance.
     */
    private final Map<String, EffectSequenceParser> parsers = new HashMap<>();

    public EffectSequenceService(Plugin plugin, Collection<Path> initialDirectories, MiniMessage miniMessage) {
        this.plugin = plugin;
        this.directories.addAll(initialDirectories);
        this.mapper = new EffectSequenceMapper(miniMessage);
        this.player = new EffectSequencePlayer(plugin, miniMessage);

        parsers.put("yml", new YamlEffectSequenceParser());
        parsers.put("yaml", new YamlEffectSequenceParser());
        parsers.put("json", new JsonEffectSequenceParser());
    }

    public void registerDirectory(Path directory) {
        // Takes effect on the next reload; nothing is loaded at this point.
        this.directories.add(directory);
    }

    public void reload() {
        // Clearing first also drops sequences added through loadDefinitions or loadWithParser, and
        // lookups made during the reload may miss.
        cache.clear();
        for (Path directory : directories) {
            try {
                // Creates a missing directory so it is walked as empty instead of failing.
                Files.createDirectories(directory);
                // Files.walk recurses into subdirectories; the stream is closed to release
                // directory handles.
                try (Stream<Path> stream = Files.walk(directory)) {
                    stream.filter(Files::isRegularFile)
                        .forEach(path -> {
                            Optional<EffectSequenceParser> parser = parserFor(path);
                            if (parser.isEmpty()) {
                                return;
                            }
                            // newBufferedReader decodes the file as UTF-8.
                            try (Reader reader = Files.newBufferedReader(path)) {
                                parser.get().parseCollection(reader, path.toString()).stream()
                                    .map(mapper::map)
                                    .forEach(sequence -> cache.put(sequence, path.toString()));
                            } catch (IOException | EffectParseException ex) {
                                // Parsing completes before any mapping, so a file that fails to
                                // read or parse adds nothing; it is logged and the walk continues.
                                plugin.getLogger().log(Level.SEVERE, "Failed to parse effect file {0}: {1}", new Object[]{path, ex.getMessage()});
                            }
                        });
                }
            } catch (IOException ioException) {
                // Covers failure to create or open the directory; the remaining directories are
                // still processed.
                plugin.getLogger().log(Level.SEVERE, "Failed to traverse directory {0}", directory.toString());
            }
        }
        // The supplier builds the message only if INFO is logged; the count is of cache entries,
        // so duplicate ids count once.
        plugin.getLogger().info(() -> "Loaded " + cache.values().size() + " effect sequences into cache.");
    }

    public Collection<EffectSequence> sequences() {
        return cache.values();
    }

    public Optional<EffectSequence> find(String id) {
        return cache.get(id);
    }

    public EffectPlaybackSession play(String id, EffectTarget target, TagResolver... resolvers) {
        // An unknown id throws IllegalArgumentException instead of returning a session.
        EffectSequence sequence = cache.get(id)
            .orElseThrow(() -> new IllegalArgumentException("Unknown effect sequence: " + id));
        return player.play(sequence, target, combineResolvers(resolvers));
    }

    public EffectPlaybackSession play(String id, EffectTarget target) {
        // The empty array becomes TagResolver.empty() in combineResolvers.
        return play(id, target, new TagResolver[0]);
    }

    /**
     * Adds to the current cache without clearing it, replacing entries with the same id. A mapping
     * error propagates to the caller, and definitions mapped before it stay cached.
     */
    public void loadDefinitions(Collection<EffectSequenceDefinition> definitions, String sourceName) {
        definitions.stream()
            .map(mapper::map)
            .forEach(sequence -> cache.put(sequence, sourceName));
    }

    public void loadWithParser(Reader reader, String sourceName, EffectSequenceParser parser) throws EffectParseException {
        // Parser errors propagate before anything is cached; the reader is left open for the
        // caller to close.
        Collection<EffectSequenceDefinition> definitions = parser.parseCollection(reader, sourceName);
        loadDefinitions(definitions, sourceName);
    }

    private Optional<EffectSequenceParser> parserFor(Path path) {
        String fileName = path.getFileName().toString();
        // Uses the last dot, so effects.v2.yml maps to yml. A file with no dot, or with an
        // unregistered extension, is skipped, and case is ignored, so FX.JSON uses the JSON
        // parser.
        int dot = fileName.lastIndexOf('.');
        if (dot == -1) {
            return Optional.empty();
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return Optional.ofNullable(parsers.get(extension));
    }

    private TagResolver combineResolvers(TagResolver... resolvers) {
        // Null or empty input gives the empty resolver, a single resolver is returned as is, and
        // null entries are dropped when several are combined.
        if (resolvers == null || resolvers.length == 0) {
            return TagResolver.empty();
        }
        if (resolvers.length == 1) {
            return resolvers[0] == null ? TagResolver.empty() : resolvers[0];
        }
        TagResolver.Builder builder = TagResolver.builder();
        for (TagResolver resolver : resolvers) {
            if (resolver != null) {
                builder.resolver(resolver);
            }
        }
        TagResolver combined = builder.build();
        return combined == null ? TagResolver.empty() : combined;
    }
}
