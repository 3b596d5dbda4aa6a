/*
 * Bundles what an action needs while it runs: the plugin, the players who see the effect, an
 * anchor location and the MiniMessage parser with its tag resolver, and renders text templates
 * through that parser.
 */
package in.ixvevan.labaide.effect.runtime.playback;

import java.util.Collection;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Context shared amongst all actions in a sequence.
 */
public final class EffectExecutionContext {
    private final Plugin plugin;
    private final List<Player> audience;
    private final Location anchor;
    private final MiniMessage miniMessage;
    private final TagResolver tagResolver;

    public EffectExecutionContext(Plugin plugin,
                                  Collection<Player> audience,
                                  Location anchor,
                                  MiniMessage miniMessage,
                                  TagResolver tagResolver) {
        this.plugin = plugin;
        // List.copyOf makes an unmodifiable snapshot, so later changes to the caller's collection
        // do not reach actions; it throws on a null collection or a null player.
        this.audience = List.copyOf(audience);
        this.anchor = anchor.clone();
        this.miniMessage = miniMessage;
        this.tagResolver = tagResolver;
    }

    public Plugin plugin() {
        return plugin;
    }

    public Collection<Player> audience() {
        return audience;
    }

    public Location anchor() {
        // Handing out a clone keeps the stored anchor fixed even if an action moves the returned
        // location.
        return anchor.clone();
    }

    public MiniMessage miniMessage() {
        return miniMessage;
    }

    public TagResolver tagResolver() {
        return tagResolver;
    }

    public Component render(String template) {
        // Null, empty or whitespace-only templates give an empty component without calling the
        // parser.
        if (template == null || template.isBlank()) {
            return Component.empty();
        }
        return miniMessage.deserialize(template, tagResolver);
    }
}
