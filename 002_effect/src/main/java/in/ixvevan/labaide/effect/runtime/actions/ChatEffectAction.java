/*
 * Renders the message template once per execution and sends the resulting component as a chat
 * message to each player in the context's audience; the delay is configurable while the duration
 * is always zero.
 */
package in.ixvevan.labaide.effect.runtime.actions;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class ChatEffectAction extends BaseEffectAction {
    private final String template;

    public ChatEffectAction(final String name, final long delayTicks, final String template) {
        super(name, delayTicks, 0L);
        this.template = template;
    }

    @Override
    public void execute(final EffectExecutionContext context) {
        final Component component = context.render(this.template);
        context.audience().forEach((Player player) -> player.sendMessage(component));
    }
}
