/*
 * Builds one boss bar from the rendered title and shows it to each player in the audience. When
 * the duration is positive, it also schedules a server task that hides that same bar once the
 * duration in ticks has passed.
 */
package in.ixvevan.labaide.effect.runtime.actions;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public final class BossBarEffectAction extends BaseEffectAction {
    private final String titleTemplate;
    private final float progress;
    private final BossBar.Color color;
    private final BossBar.Overlay overlay;

    public BossBarEffectAction(final String name, final long delayTicks, final long durationTicks,
                               final String titleTemplate, final float progress, final BossBar.Color color,
                               final BossBar.Overlay overlay) {
        super(name, delayTicks, durationTicks);
        this.titleTemplate = titleTemplate;
        this.progress = progress;
        this.color = color;
        this.overlay = overlay;
    }

    @Override
    public void execute(final EffectExecutionContext context) {
        final Component label = context.render(this.titleTemplate);
        // All viewers share a single bar object, which lets the later hide call target exactly
        // this bar.
        final BossBar bar = BossBar.bossBar(label, this.progress, this.color, this.overlay);
        context.audience().forEach((Player player) -> player.showBossBar(bar));
        // With zero duration no hide task is scheduled, so the bar stays until something else
        // hides it.
        if (this.durationTicks() > 0L) {
            context.plugin().getServer().getScheduler().runTaskLater(
                    context.plugin(),
                    () -> context.audience().forEach((Player player) -> player.hideBossBar(bar)),
                    this.durationTicks()
            );
        }
    }
}
