package in.ixvevan.labaide.effect.config;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw sequence settings as read from config. Field names are the file's keys.
 */
public class EffectSequenceDefinition {
    /**
     * Scalar fields are boxed so a missing key stays null and is not confused with zero or false.
     */
    private String id;
    private String displayName;
    private String description;
    private String anchor;
    private Boolean loop;
    private Long cooldownTicks;
    private List<EffectStepDefinition> steps = new ArrayList<>();
    private List<ParticleLayerDefinition> particleLayers = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    public Boolean getLoop() {
        return loop;
    }

    public void setLoop(Boolean loop) {
        this.loop = loop;
    }

    public Long getCooldownTicks() {
        return cooldownTicks;
    }

    public void setCooldownTicks(Long cooldownTicks) {
        this.cooldownTicks = cooldownTicks;
    }

    public List<EffectStepDefinition> getSteps() {
        return steps;
    }

    /**
     * Each list setter stores a copy and turns null into an empty list, so the getters never
     * return null. The getters hand out the live lists.
     */
    public void setSteps(List<EffectStepDefinition> steps) {
        this.steps = steps == null ? new ArrayList<>() : new ArrayList<>(steps);
    }

    public List<ParticleLayerDefinition> getParticleLayers() {
        return particleLayers;
    }

    public void setParticleLayers(List<ParticleLayerDefinition> particleLayers) {
        this.particleLayers = particleLayers == null ? new ArrayList<>() : new ArrayList<>(particleLayers);
    }
}
