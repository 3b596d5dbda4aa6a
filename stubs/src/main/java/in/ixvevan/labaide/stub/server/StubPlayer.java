// Stand-in for the Paper (Minecraft) server that loads a plugin: it schedules and records, nothing more.
package in.ixvevan.labaide.stub.server;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.SoundCategory;
import org.bukkit.entity.Player;

/** An online player at a location, recording everything it is sent. */
public final class StubPlayer implements Player {
    /** One recorded sound. */
    public record PlayedSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
    }

    private final Location location;
    private final List<Component> messages = new ArrayList<>();
    private final List<Component> actionBars = new ArrayList<>();
    private final List<Title> titles = new ArrayList<>();
    private final List<BossBar> shownBossBars = new ArrayList<>();
    private final List<BossBar> hiddenBossBars = new ArrayList<>();
    private final List<PlayedSound> sounds = new ArrayList<>();

    public StubPlayer(Location location) {
        this.location = location.clone();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
    }

    @Override
    public void sendActionBar(Component message) {
        actionBars.add(message);
    }

    @Override
    public void showTitle(Title title) {
        titles.add(title);
    }

    @Override
    public void showBossBar(BossBar bar) {
        shownBossBars.add(bar);
    }

    @Override
    public void hideBossBar(BossBar bar) {
        // Hiding is only recorded, and the bar stays in shownBossBars, whereas Paper removes the
        // bar from the player's screen.
        hiddenBossBars.add(bar);
    }

    @Override
    public void playSound(Location location, Sound sound, SoundCategory category, float volume, float pitch) {
        // Nothing is played, unlike Paper; the call is only recorded, with a copy of the location.
        sounds.add(new PlayedSound(location.clone(), sound, category, volume, pitch));
    }

    public List<Component> messages() {
        return messages;
    }

    public List<Component> actionBars() {
        return actionBars;
    }

    public List<Title> titles() {
        return titles;
    }

    public List<BossBar> shownBossBars() {
        return shownBossBars;
    }

    public List<BossBar> hiddenBossBars() {
        return hiddenBossBars;
    }

    public List<PlayedSound> sounds() {
        return sounds;
    }
}
