/*
 * Renders the title and subtitle templates, converts the three tick timings into Durations, and
 * shows one shared Title to each player in the audience. The duration held by the base class is
 * not read here; the time on screen comes from the stay ticks.
 */
package in.ixvevan.labaide.effect.runtime.actions;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;

import java.time.Duration;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;

public final class TitleEffectAction extends BaseEffectAction {
    private final String titleTemplate;
    private final String subtitleTemplate;
    private final int fadeInTicks;
    private final int stayTicks;
    private final int fadeOutTicks;

    public TitleEffectAction(final String name, final long delayTicks, final long durationTicks,
                             final String titleTemplate, final String subtitleTemplate,
                             final int fadeInTicks, final int stayTicks, final int fadeOutTicks) {
        super(name, delayTicks, durationTicks);
        this.titleTemplate = titleTemplate;
        this.subtitleTemplate = subtitleTemplate;
        this.fadeInTicks = fadeInTicks;
        this.stayTicks = stayTicks;
        this.fadeOutTicks = fadeOutTicks;
    }

    @Override
    public void execute(final EffectExecutionContext context) {
        final Component title = context.render(this.titleTemplate);
        final Component subtitle = context.render(this.subtitleTemplate);
        // Fade-in, stay and fade-out are passed in that order, so with the factory fallbacks of 10
        // ticks for each fade and a 60-tick stay the title lasts 80 ticks in total.
        final Title.Times times = Title.Times.times(
                ticksToDuration(this.fadeInTicks),
                ticksToDuration(this.stayTicks),
                ticksToDuration(this.fadeOutTicks)
        );
        final Title payload = Title.title(title, subtitle, times);
        context.audience().forEach((Player player) -> player.showTitle(payload));
    }

    // One server tick lasts 50 ms
    private static Duration ticksToDuration(final int ticks) {
        // Negative ticks clamp to zero before scaling, so 10 ticks becomes 500 ms and -3 becomes
        // zero.
        return Duration.ofMillis(Math.max(0, ticks) * 50L);
    }
}
