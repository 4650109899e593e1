// Replacement for the Imitation Core's per-player session: recorded forms, the active transformation and replicas.
package com.github.syrabex.imitationcoreapi.impl;

import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorActionResult;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorMenuCallback;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorMenuRequest;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorReplicaPolicy;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorSkillController;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorSkillCopyPolicy;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorSkillCost;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorSkillDefinition;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorSkillMode;
import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorSkillUseResult;
import com.github.syrabex.imitationcoreapi.api.service.SessionTransitionResult;
import com.github.syrabex.imitationcoreapi.api.tensura.TensuraCopyPolicy;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class ImitatorSession implements ImitatorSkillController {
    public static final String NO_TRANSFORMATION = "There is no active Imitator transformation";
    /** Persistent-data key naming the entity type a transformed player appears as. */
    public static final String FORM_TAG = "ImitationCore.Form";
    public static final String REPLICA_OWNER_TAG = "ImitationCore.ReplicaOwner";
    private static final int MAX_FORMS = 9;
    private static final ResourceLocation TRANSFORM_MODIFIER =
            ResourceLocation.fromNamespaceAndPath("imitationcoreapi", "transform");

    private final List<ImitatorForm> forms = new ArrayList<>();
    private int selectedForm = -1;
    private ImitatorSkillMode mode = ImitatorSkillMode.RECORD;
    private boolean mirrorSync;
    private ImitatorMenuCallback pendingCallback;
    private Transformation transformation;
    private final List<Replica> replicas = new ArrayList<>();

    /** The active transformation: its form, what it copied, and when it ends (0 = until reverted). */
    private record Transformation(ImitatorForm form, ImitatorSkillDefinition definition, float originalHealth,
                                  List<ManasSkillInstance> copiedSkills, long expiresAt) {
    }

    private record Replica(Entity entity, long expiresAt, double leashDistance) {
    }

    // --- mode and sync -------------------------------------------------------------------------

    @Override
    public synchronized void setMode(ServerPlayer player, ImitatorSkillMode mode) {
        this.mode = mode;
    }

    @Override
    public synchronized void setMirrorSyncEnabled(ServerPlayer player, boolean enabled) {
        if (this.mirrorSync == enabled) return;
        this.mirrorSync = enabled;
        // A running transformation takes the new setting at once.
        Transformation active = activeTransformation(player);
        if (active != null) {
            undo(player, active);
            this.transformation = apply(player, active.form(), active.definition(), active.expiresAt());
        }
    }

    // --- use -----------------------------------------------------------------------------------

    @Override
    public synchronized ImitatorSkillUseResult preflight(ServerPlayer player, Optional<Entity> target, long mastery,
                                                         ImitatorSkillDefinition definition) {
        pruneReplicas(player);
        ImitatorSkillCost cost = definition.cost(mode);
        if (mastery < cost.requiredMastery()) {
            return ImitatorSkillUseResult.refuse(label(mode) + " needs " + cost.requiredMastery() + " mastery",
                    cost, ImitatorMenuRequest.NONE);
        }
        switch (mode) {
            case RECORD -> {
                if (!(target.orElse(null) instanceof LivingEntity living) || living == player || !living.isAlive()) {
                    return ImitatorSkillUseResult.refuse("There is no living target to record", cost, ImitatorMenuRequest.NONE);
                }
            }
            case TRANSFORM, REPLICA -> {
                if (forms.isEmpty()) {
                    return ImitatorSkillUseResult.refuse("No form has been recorded yet", cost, ImitatorMenuRequest.NONE);
                }
                if (selectedForm < 0 || selectedForm >= forms.size()) {
                    return ImitatorSkillUseResult.refuse("Select a recorded form first", cost,
                            ImitatorMenuRequest.SELECT_TRANSFORM_FORM);
                }
                if (mode == ImitatorSkillMode.TRANSFORM && activeTransformation(player) != null) {
                    return ImitatorSkillUseResult.refuse("An Imitator transformation is already active", cost,
                            ImitatorMenuRequest.NONE);
                }
                if (mode == ImitatorSkillMode.REPLICA && definition.replicaPolicy() == null) {
                    return ImitatorSkillUseResult.refuse("Replicas are not allowed", cost, ImitatorMenuRequest.NONE);
                }
            }
        }
        return new ImitatorSkillUseResult(true, "", cost, 0, ImitatorMenuRequest.NONE);
    }

    @Override
    public synchronized ImitatorSkillUseResult execute(ServerPlayer player, Optional<Entity> target, long mastery,
                                                       ImitatorSkillDefinition definition) {
        ImitatorSkillUseResult check = preflight(player, target, mastery, definition);
        if (!check.accepted()) return check;
        String message = switch (mode) {
            case RECORD -> record(player, (LivingEntity) target.orElseThrow());
            case TRANSFORM -> {
                ImitatorForm form = forms.get(selectedForm);
                long expiresAt = definition.transformDurationMinutes() > 0
                        ? player.level().getGameTime() + definition.transformDurationMinutes() * 1200L : 0L;
                this.transformation = apply(player, form, definition, expiresAt);
                yield "Transformed into " + form.displayName();
            }
            case REPLICA -> replicate(player, forms.get(selectedForm), definition.replicaPolicy());
        };
        return new ImitatorSkillUseResult(true, message, check.cost(), definition.progressionPolicy().reward(mode),
                ImitatorMenuRequest.NONE);
    }

    private String record(ServerPlayer player, LivingEntity target) {
        ImitatorForm form = ImitatorForm.of(target);
        int slot = -1;
        for (int i = 0; i < forms.size(); i++) {
            if (forms.get(i).type() == form.type()) slot = i;
        }
        if (slot >= 0) {
            forms.set(slot, form);
        } else if (forms.size() < MAX_FORMS) {
            forms.add(form);
            slot = forms.size() - 1;
        } else {
            // A full library replaces the oldest form.
            forms.removeFirst();
            forms.add(form);
            slot = forms.size() - 1;
            if (selectedForm >= 0) selectedForm--;
        }
        if (selectedForm < 0) selectedForm = slot;
        return "Recorded " + form.displayName() + " in slot " + (slot + 1);
    }

    // --- transformation ------------------------------------------------------------------------

    private Transformation apply(ServerPlayer player, ImitatorForm form, ImitatorSkillDefinition definition, long expiresAt) {
        float originalHealth = player.getHealth();
        TensuraCopyPolicy sync = definition.perfectFormPolicy() == null ? null : definition.perfectFormPolicy().tensura();
        for (Map.Entry<Holder<Attribute>, Double> entry : form.attributes().entrySet()) {
            boolean body = ImitatorForm.RECORDED_ATTRIBUTES.indexOf(entry.getKey()) < ImitatorForm.BODY_ATTRIBUTES;
            if (!body && !(mirrorSync && sync != null)) continue;
            double scale = body ? 1.0D : sync.attributeScale();
            AttributeInstance attribute = player.getAttribute(entry.getKey());
            if (attribute == null) continue;
            double amount = entry.getValue() * scale - attribute.getBaseValue();
            attribute.addOrUpdateTransientModifier(
                    new AttributeModifier(TRANSFORM_MODIFIER, amount, AttributeModifier.Operation.ADD_VALUE));
        }
        player.setHealth(Math.min(originalHealth, player.getMaxHealth()));

        List<ManasSkillInstance> copied = new ArrayList<>();
        if (mirrorSync && sync != null && sync.copySkills()) {
            copied = copySkills(player, form, definition.copiedSkillPolicy(), sync.masteryScale());
        }
        player.getPersistentData().putString(FORM_TAG, String.valueOf(
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(form.type())));
        return new Transformation(form, definition, originalHealth, copied, expiresAt);
    }

    private static List<ManasSkillInstance> copySkills(LivingEntity entity, ImitatorForm form, ImitatorSkillCopyPolicy policy,
                                                       double masteryScale) {
        List<ManasSkillInstance> copied = new ArrayList<>();
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        if (storage == null || policy == null) return copied;
        for (ImitatorForm.RecordedSkill recorded : form.skills()) {
            if (copied.size() >= policy.maximumCopiedSkills()) break;
            if (!mayCopy(recorded, policy) || storage.getSkill(recorded.skill()).isPresent()) continue;
            ManasSkillInstance copy = recorded.skill().createDefaultInstance();
            copy.setMastery(recorded.mastery() * policy.masteryMultiplier() * masteryScale);
            copy.setRemoveTime(policy.temporaryRemoveTime());
            if (storage.learnSkill(copy)) copied.add(copy);
        }
        return copied;
    }

    private static boolean mayCopy(ImitatorForm.RecordedSkill recorded, ImitatorSkillCopyPolicy policy) {
        ManasSkill skill = recorded.skill();
        ResourceLocation id = skill.getRegistryName();
        if (id != null && policy.deniedSkills().contains(id)) return false;
        if (recorded.mastery() < policy.minimumSourceMastery()) return false;
        if (!(skill instanceof Skill tensuraSkill)) return policy.allowUnclassifiedSkills();
        return switch (tensuraSkill.getType()) {
            case UNIQUE -> policy.allowUniqueSkills();
            case ULTIMATE -> policy.allowUltimateSkills();
            default -> true;
        };
    }

    /** Takes the transformation off: modifiers, copied skills and the form marker. */
    private void undo(ServerPlayer player, Transformation active) {
        for (Holder<Attribute> attribute : ImitatorForm.RECORDED_ATTRIBUTES) {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance != null) instance.removeModifier(TRANSFORM_MODIFIER);
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage != null) {
            for (ManasSkillInstance copy : active.copiedSkills()) {
                if (storage.getSkill(copy.getSkill()).orElse(null) == copy) storage.forgetSkill(copy, Component.empty());
            }
        }
        player.getPersistentData().remove(FORM_TAG);
        player.setHealth(Math.min(active.originalHealth(), player.getMaxHealth()));
        this.transformation = null;
    }

    /** The transformation, ended first if its time ran out. */
    private Transformation activeTransformation(ServerPlayer player) {
        Transformation active = this.transformation;
        if (active != null && active.expiresAt() > 0 && player.level().getGameTime() >= active.expiresAt()) {
            undo(player, active);
            return null;
        }
        return active;
    }

    @Override
    public synchronized SessionTransitionResult revert(ServerPlayer player) {
        Transformation active = activeTransformation(player);
        if (active == null) return new SessionTransitionResult(false, NO_TRANSFORMATION);
        undo(player, active);
        ImitatorReplicaPolicy replicaPolicy = active.definition().replicaPolicy();
        if (replicaPolicy != null && replicaPolicy.discardOnRevert()) discardReplicas();
        return new SessionTransitionResult(true, "Returned to your original form");
    }

    @Override
    public synchronized ImitatorActionResult activateFormAbility(ServerPlayer player) {
        Transformation active = activeTransformation(player);
        if (active == null) return ImitatorActionResult.refuse(NO_TRANSFORMATION);
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        for (ManasSkillInstance copy : active.copiedSkills()) {
            if (storage == null || storage.getSkill(copy.getSkill()).orElse(null) != copy) continue;
            int skillMode = copy.getMode();
            if (!storage.startHoldSkill(copy, 0, skillMode)) {
                return ImitatorActionResult.refuse(copy.getSkill().getName().getString() + " cannot be used right now");
            }
            storage.handleSkillRelease(copy, 0, skillMode, false);
            return ImitatorActionResult.accept("Used " + copy.getSkill().getName().getString());
        }
        return ImitatorActionResult.refuse("The " + active.form().displayName() + " form has no ability to use");
    }

    // --- replicas ------------------------------------------------------------------------------

    private String replicate(ServerPlayer player, ImitatorForm form, ImitatorReplicaPolicy policy) {
        pruneReplicas(player);
        Entity entity = form.type().create(player.level());
        if (entity == null) return "The " + form.displayName() + " form cannot be replicated";
        if (policy.singleReplica()) discardReplicas();
        double yaw = Math.toRadians(player.getYRot());
        entity.moveTo(player.getX() - Math.sin(yaw) * policy.spawnDistance(), player.getY(),
                player.getZ() + Math.cos(yaw) * policy.spawnDistance(), player.getYRot(), 0.0F);
        String name = policy.namePrefix() + (policy.copyName() ? form.displayName() : "");
        entity.setCustomName(Component.literal(name));
        entity.setCustomNameVisible(policy.showName());
        if (entity instanceof LivingEntity living) {
            for (Map.Entry<Holder<Attribute>, Double> entry : form.attributes().entrySet()) {
                boolean health = entry.getKey() == Attributes.MAX_HEALTH;
                if (health ? !policy.copyHealth() : !policy.copyAttributes()) continue;
                AttributeInstance attribute = living.getAttribute(entry.getKey());
                if (attribute != null) attribute.setBaseValue(entry.getValue());
            }
            living.setHealth(living.getMaxHealth());
            if (policy.copySkills()) {
                SkillStorage storage = SkillAPI.getSkillsFrom(living);
                for (ImitatorForm.RecordedSkill recorded : form.skills()) {
                    ManasSkillInstance copy = recorded.skill().createDefaultInstance();
                    copy.setMastery(recorded.mastery());
                    if (storage != null) storage.learnSkill(copy);
                }
            }
        }
        entity.getPersistentData().putUUID(REPLICA_OWNER_TAG, player.getUUID());
        player.level().addFreshEntity(entity);
        replicas.add(new Replica(entity, player.level().getGameTime() + policy.lifetimeTicks(), policy.leashDistance()));
        return "Replicated " + form.displayName();
    }

    /** Discards replicas whose time ran out or that strayed past their leash. */
    private void pruneReplicas(ServerPlayer player) {
        long now = player.level().getGameTime();
        for (Iterator<Replica> it = replicas.iterator(); it.hasNext(); ) {
            Replica replica = it.next();
            Entity entity = replica.entity();
            boolean strayed = entity.level() != player.level()
                    || entity.position().distanceTo(player.position()) > replica.leashDistance();
            if (entity.isRemoved() || now >= replica.expiresAt() || strayed) {
                if (!entity.isRemoved()) entity.discard();
                it.remove();
            }
        }
    }

    private void discardReplicas() {
        for (Replica replica : replicas) {
            if (!replica.entity().isRemoved()) replica.entity().discard();
        }
        replicas.clear();
    }

    // --- menu ----------------------------------------------------------------------------------

    @Override
    public synchronized void openMenu(ServerPlayer player, ImitatorMenuRequest request) {
        openMenu(player, request, null);
    }

    @Override
    public synchronized void openMenu(ServerPlayer player, ImitatorMenuRequest request, ImitatorMenuCallback callback) {
        if (request == null || request == ImitatorMenuRequest.NONE) return;
        this.pendingCallback = callback;
        StringBuilder list = new StringBuilder("Recorded forms:");
        if (forms.isEmpty()) list.append(" none");
        for (int i = 0; i < forms.size(); i++) {
            list.append(i == 0 ? " " : ", ").append(i + 1).append(") ").append(forms.get(i).displayName());
            if (i == selectedForm) list.append(" *");
        }
        player.sendSystemMessage(Component.literal(list.toString()));
    }

    @Override
    public ImitatorActionResult selectForm(ServerPlayer player, int slot) {
        ImitatorMenuCallback callback;
        String name;
        synchronized (this) {
            if (slot < 0 || slot >= forms.size()) return ImitatorActionResult.refuse("There is no recorded form in that slot");
            this.selectedForm = slot;
            name = forms.get(slot).displayName();
            callback = this.pendingCallback;
            this.pendingCallback = null;
        }
        if (callback != null) callback.onSelected(player, slot);
        return ImitatorActionResult.accept("Selected " + name);
    }

    private static String label(ImitatorSkillMode mode) {
        return switch (mode) {
            case RECORD -> "Record";
            case TRANSFORM -> "Transform";
            case REPLICA -> "Replica";
        };
    }
}
