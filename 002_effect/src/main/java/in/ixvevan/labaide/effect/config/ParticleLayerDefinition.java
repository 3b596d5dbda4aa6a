/*
 * Mutable bean describing one particle layer as read from configuration. Numeric and boolean
 * fields are boxed and stay null when unset, so a missing value can be told apart from zero or
 * false. The particle, emitter and motion sections and the waypoint list are kept as raw key-value
 * maps.
 */
package in.ixvevan.labaide.effect.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParticleLayerDefinition {
    private String name;
    private String type;
    /**
     * Long rather than long, so an absent duration stays null instead of becoming 0.
     */
    private Long durationTicks;
    private Long intervalTicks;
    private Boolean loop;
    /**
     * LinkedHashMap keeps keys in insertion order, so entries copied from a file keep their order.
     */
    private Map<String, Object> particle = new LinkedHashMap<>();
    private Map<String, Object> emitter = new LinkedHashMap<>();
    private Map<String, Object> motion = new LinkedHashMap<>();
    private List<Map<String, Object>> waypoints = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getDurationTicks() {
        return durationTicks;
    }

    public void setDurationTicks(Long durationTicks) {
        this.durationTicks = durationTicks;
    }

    public Long getIntervalTicks() {
        return intervalTicks;
    }

    public void setIntervalTicks(Long intervalTicks) {
        this.intervalTicks = intervalTicks;
    }

    public Boolean getLoop() {
        return loop;
    }

    public void setLoop(Boolean loop) {
        this.loop = loop;
    }

    public Map<String, Object> getParticle() {
        return particle;
    }

    public void setParticle(Map<String, Object> particle) {
        // A shallow copy: nested maps and values stay shared with the caller, and null becomes an
        // empty map.
        this.particle = particle == null ? new LinkedHashMap<>() : new LinkedHashMap<>(particle);
    }

    public Map<String, Object> getEmitter() {
        return emitter;
    }

    public void setEmitter(Map<String, Object> emitter) {
        this.emitter = emitter == null ? new LinkedHashMap<>() : new LinkedHashMap<>(emitter);
    }

    public Map<String, Object> getMotion() {
        return motion;
    }

    public void setMotion(Map<String, Object> motion) {
        this.motion = motion == null ? new LinkedHashMap<>() : new LinkedHashMap<>(motion);
    }

    public List<Map<String, Object>> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(List<Map<String, Object>> waypoints) {
        // Copies the outer list only; each waypoint map is still the caller's instance, and null
        // becomes an empty list.
        this.waypoints = waypoints == null ? new ArrayList<>() : new ArrayList<>(waypoints);
    }
}
