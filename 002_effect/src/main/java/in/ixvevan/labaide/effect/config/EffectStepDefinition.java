package in.ixvevan.labaide.effect.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Raw timeline step settings as read from config.
 */
public class EffectStepDefinition {
    /**
     * Timing fields are boxed so a missing key stays null and is not confused with zero.
     */
    private String name;
    private String type;
    private Long delayTicks;
    private Long durationTicks;
    private Map<String, Object> options = new LinkedHashMap<>();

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

    public Long getDelayTicks() {
        return delayTicks;
    }

    public void setDelayTicks(Long delayTicks) {
        this.delayTicks = delayTicks;
    }

    public Long getDurationTicks() {
        return durationTicks;
    }

    public void setDurationTicks(Long durationTicks) {
        this.durationTicks = durationTicks;
    }

    public Map<String, Object> getOptions() {
        return options;
    }

    /**
     * Stores a copy and turns null into an empty map, so the getter never returns null.
     */
    public void setOptions(Map<String, Object> options) {
        this.options = options == null ? new LinkedHashMap<>() : new LinkedHashMap<>(options);
    }
}
