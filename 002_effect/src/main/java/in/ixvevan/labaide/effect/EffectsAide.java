/*
 * Wraps one EffectSequenceService and forwards every public call to it. Instances are built only
 * through Builder, which gathers the directories to scan and a MiniMessage instance. The directory
 * list starts with the "effects" folder inside the plugin's data folder. Sequences are loaded by
 * reloading the service, registering more directories, or parsing a Reader with the YAML, JSON or
 * a custom parser. Playback then starts through play, which returns a session.
 */
package in.ixvevan.labaide.effect;

import in.ixvevan.labaide.effect.parser.EffectParseException;
import in.ixvevan.labaide.effect.parser.EffectSequenceParser;
import in.ixvevan.labaide.effect.parser.JsonEffectSequenceParser;
import in.ixvevan.labaide.effect.parser.YamlEffectSequenceParser;
import in.ixvevan.labaide.effect.runtime.EffectSequence;
import in.ixvevan.labaide.effect.runtime.EffectSequenceService;
import in.ixvevan.labaide.effect.runtime.playback.EffectPlaybackSession;
import in.ixvevan.labaide.effect.runtime.playback.EffectTarget;

import java.io.Reader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.plugin.Plugin;

/** Entry point for using the effect system. */
public final class EffectsAide {

  /**
   * Created once in the constructor, so all loaded sequences and registered directories live in
   * this service, not in this wrapper.
   */
  private final EffectSequenceService service;

  /**
   * Reachable only from Builder.build, which passes an unmodifiable snapshot of the directory
   * list.
   */
  private EffectsAide(Plugin plugin, List<Path> directories, MiniMessage miniMessage) {
    this.service = new EffectSequenceService(plugin, directories, miniMessage);
  }

  public static Builder builder(Plugin plugin) {
    return new Builder(plugin);
  }

  public void reload() {
    service.reload();
  }

  public void registerDirectory(Path path) {
    service.registerDirectory(path);
  }

  public EffectPlaybackSession play(String sequenceId, EffectTarget target, TagResolver... resolvers) {
    return service.play(sequenceId, target, resolvers);
  }

  /**
   * Forwards to the service's own two-argument play instead of passing an empty resolver array.
   */
  public EffectPlaybackSession play(String sequenceId, EffectTarget target) {
    return service.play(sequenceId, target);
  }

  public Collection<EffectSequence> sequences() {
    return service.sequences();
  }

  /**
   * A fresh parser instance is made on each call; parse errors arrive as EffectParseException from
   * the service.
   */
  public void loadYaml(Reader reader, String sourceName) throws EffectParseException {
    service.loadWithParser(reader, sourceName, new YamlEffectSequenceParser());
  }

  public void loadJson(Reader reader, String sourceName) throws EffectParseException {
    service.loadWithParser(reader, sourceName, new JsonEffectSequenceParser());
  }

  public void loadWithParser(Reader reader, String sourceName, EffectSequenceParser parser)
      throws EffectParseException {
    service.loadWithParser(reader, sourceName, parser);
  }

  /** Builder style helper to configure the service before instantiation. */
  public static final class Builder {
    private final Plugin plugin;
    /**
     * Starts with the default effects folder; scanDirectory appends to it and does not remove
     * duplicates.
     */
    private final List<Path> directories = new ArrayList<>();
    private MiniMessage miniMessage = MiniMessage.miniMessage();

    private Builder(Plugin plugin) {
      this.plugin = plugin;
      // The default directory is resolved when the builder is created and always stays first in
      // the scan order.
      directories.add(plugin.getDataFolder().toPath().resolve("effects"));
    }

    public Builder scanDirectory(Path path) {
      directories.add(path);
      return this;
    }

    public Builder miniMessage(MiniMessage miniMessage) {
      this.miniMessage = miniMessage;
      return this;
    }

    public EffectsAide build() {
      // List.copyOf snapshots the list, so later scanDirectory calls on this builder do not affect
      // the built instance. A null path added earlier makes copyOf throw NullPointerException
      // here.
      return new EffectsAide(plugin, List.copyOf(directories), miniMessage);
    }
  }
}
