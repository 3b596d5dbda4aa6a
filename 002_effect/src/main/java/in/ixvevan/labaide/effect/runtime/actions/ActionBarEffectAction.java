/*
 * Renders the message template once per execution through the context and sends that same
 * action-bar component to each player in the context's audience.
 */
package in.ixvevan.labaide.effect.runtime.actions;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class ActionBarEffectAction extends BaseEffectAction {
    private final String template;

    public ActionBarEffectAction(final String name, final long delayTicks, final String template) {
        // Duration is fixed at zero, so only the delay can vary.
        super(name, delayTicks, 0L);
        this.template = template;
    }

    @Override
    public void execute(final EffectExecutionContext context) {
        final Component component = context.render(this.template);
        context.audience().forEach((Player player) -> player.sendActionBar(component));
    }
}
