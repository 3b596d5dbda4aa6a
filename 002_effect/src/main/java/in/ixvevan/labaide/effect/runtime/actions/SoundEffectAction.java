/*
 * Plays one configured sound at the context's anchor location for each player in the audience,
 * using the category, volume and pitch fixed at construction; the action has a delay but no
 * duration.
 */
package in.ixvevan.labaide.effect.runtime.actions;

import in.ixvevan.labaide.effect.runtime.playback.EffectExecutionContext;

import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;

public final class SoundEffectAction extends BaseEffectAction {
    private final Sound sound;
    private final SoundCategory category;
    private final float volume;
    private final float pitch;

    public SoundEffectAction(final String name, final long delayTicks, final Sound sound,
                             final SoundCategory category, final float volume, final float pitch) {
        super(name, delayTicks, 0L);
        this.sound = sound;
        this.category = category;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public void execute(final EffectExecutionContext context) {
        // Each player hears the sound at the anchor rather than at their own position.
        context.audience().forEach((Player player) ->
                player.playSound(context.anchor(), this.sound, this.category, this.volume, this.pitch));
    }
}
