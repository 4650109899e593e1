/*
 * Implements a skill with four key modes: opening a message menu for subordinate players, viewing
 * the world through a subordinate's camera, and cycling the movement or targeting commands of
 * subordinate mobs. onPressed gates each press and dispatches by mode. A remote view session is
 * begun by startRemoteView, re-checked and charged every tick by onTick, and closed through
 * endRemoteView or its cooldown and recovery wrappers. Session state is written to the skill
 * instance tag and mirrored into the player's persistent data; remoteViewState reads the instance
 * tag first and falls back to the mirror. Static helpers resolve ownership chains, charge for
 * transmit and trim messages for callers elsewhere.
 */
package com.github.syrabex.troverhaul.abilities.skills.unique;

import com.github.syrabex.troverhaul.network.CloseRemoteViewScreenPacket;
import com.github.syrabex.troverhaul.network.ManipulatorChatSession;
import com.github.syrabex.troverhaul.network.ModNetwork;
import com.github.syrabex.troverhaul.network.OpenRemoteViewScreenPacket;
import com.github.syrabex.troverhaul.network.StartRemoteViewPacket;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillHelper;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.template.subclass.ILivingPartEntity;
import io.github.manasmods.tensura.entity.template.subclass.ISubordinate;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Manipulator unique skill with four modes:
 *   0 Transmit       - open a message channel to subordinate players
 *   1 Remote View    - view the world through a selected subordinate
 *   2 Movement Ctrl  - cycle the aimed-at subordinate's commands, or send
 *                      nearby subordinates to attack the aimed-at entity
 *   3 Targeting Ctrl - cycle the aimed-at subordinate's behaviour
 * Holding Shift during Movement/Targeting Control applies the command to all
 * nearby controllable subordinates instead.
 */
public class ManipulatorSkill extends Skill {
  /**
   * Returned by getModes and used by nextMode for wrapping, so valid mode indices are 0 through 3.
   */
  private static final int NUM_MODES = 4;
  private static final int MODE_TRANSMIT = 0, MODE_REMOTE_VIEW = 1,
    MODE_MOVEMENT_CONTROL = 2, MODE_TARGETING_CONTROL = 3;
  /**
   * Passed to setCoolDown after every successful movement or targeting control press.
   */
  private static final int CONTROL_COOLDOWN_SECONDS = 1;
  /**
   * Upper bound for aiming and searching in the control modes; controlValidationRange returns
   * min(10000, 128) = 128.
   */
  private static final double CONTROL_VALIDATION_RANGE = 128.0;
  /**
   * Per-tick growth of the remote view drain: tick n costs the first tick's cost times
   * 1.005^(n-1), so by about tick 140 each tick costs roughly twice the first.
   */
  private static final double REMOTE_VIEW_EXP_FACTOR = 1.005;
  /**
   * Checked by normalizeTransmitMessage after trimming.
   */
  public static final int MAX_TRANSMIT_MESSAGE_LENGTH = 500;
  /**
   * Instance tag keys for the viewed entity's numeric id, the elapsed tick count and the entity
   * UUID; the presence of the tick count is what marks a live session throughout this class.
   */
  public static final String TAG_VIEW_ID = "ViewEntity", TAG_VIEW_TICKS = "ViewTicks", TAG_VIEW_UUID = "ViewEntityUUID";
  /**
   * Origin dimension, position and rotation plus the player's body flags from before the session,
   * written by storeRemoteViewOrigin and read back by endRemoteView.
   */
  private static final String TAG_VIEW_ORIGIN_LEVEL = "ViewOriginLevel", TAG_VIEW_ORIGIN_X = "ViewOriginX", TAG_VIEW_ORIGIN_Y = "ViewOriginY", TAG_VIEW_ORIGIN_Z = "ViewOriginZ", TAG_VIEW_ORIGIN_YAW = "ViewOriginYaw", TAG_VIEW_ORIGIN_PITCH = "ViewOriginPitch", TAG_VIEW_WAS_INVISIBLE = "ViewWasInvisible", TAG_VIEW_WAS_NO_GRAVITY = "ViewWasNoGravity", TAG_VIEW_WAS_INVULNERABLE = "ViewWasInvulnerable", TAG_VIEW_WAS_NO_PHYSICS = "ViewWasNoPhysics";
  /**
   * Root compound in the player's persistent data that holds the session mirror, and the flag
   * inside it that isRemoteViewing reads.
   */
  private static final String PLAYER_VIEW_ROOT = "Troverhaul.Manipulator.RemoteView", PLAYER_VIEW_ACTIVE = "Active";

  public ManipulatorSkill() { super(SkillType.UNIQUE); }

  public ResourceLocation getSkillIcon() {
    return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/unique/manipulator.png");
  }

  @Override
  public int getModes(ManasSkillInstance instance) { return NUM_MODES; }

  @Override
  public Component getModeName(ManasSkillInstance instance, int curMode) {
    // Any index outside 0 to 3 falls back to the transmit name.
    return switch (curMode) {
      case MODE_TRANSMIT -> Component.translatable("troverhaul.skill.manipulator.mode.transmit");
      case MODE_REMOTE_VIEW -> Component.translatable("troverhaul.skill.manipulator.mode.remote_view");
      case MODE_MOVEMENT_CONTROL -> Component.translatable("troverhaul.skill.manipulator.mode.movement_control");
      case MODE_TARGETING_CONTROL -> Component.translatable("troverhaul.skill.manipulator.mode.targeting_control");
      default -> Component.translatable("troverhaul.skill.manipulator.mode.transmit");
    };
  }

  @Override
  public String getModeId(ManasSkillInstance instance, int mode) {
    // Unknown modes defer to the superclass id.
    return switch (mode) { case MODE_TRANSMIT -> "transmit"; case MODE_REMOTE_VIEW -> "remote_view"; case MODE_MOVEMENT_CONTROL -> "movement_control"; case MODE_TARGETING_CONTROL -> "targeting_control"; default -> super.getModeId(instance, mode); };
  }

  @Override
  public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
    // Base costs per mode, with unknown modes costing 0, before masteredCost adjusts them for
    // mastery.
    double cost = switch (mode) { case MODE_TRANSMIT -> 500; case MODE_REMOTE_VIEW -> 1000; case MODE_MOVEMENT_CONTROL, MODE_TARGETING_CONTROL -> 300; default -> 0.0; };
    return TroverhaulSkillMath.masteredCost(instance, entity, cost);
  }

  @Override
  public double getDefaultAcquiringMagiculeCost() { return 150_000.0; }

  public int getMaxMastery() { return 1200; }

  /**
   * Ticking is asked for only while the tag holds a view tick count, that is, during a remote view
   * session.
   */
  public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
    var tag = instance.getOrCreateTag();
    return tag.contains(TAG_VIEW_TICKS);
  }

  /**
   * Wraps through the four modes in either direction via the shared cycling helper.
   */
  public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
    return TroverhaulSkillMath.cycleMode(mode, NUM_MODES, reverse);
  }

  public void onTick(ManasSkillInstance instance, LivingEntity entity) {
    var tag = instance.getOrCreateTag();
    // The session ends when the target is gone or no longer a subordinate,
    // the skill can't be used or isn't slotted, or the target leaves range.
    if (tag.contains(TAG_VIEW_TICKS) && entity instanceof ServerPlayer sp) {
      // Resolves the viewed entity by stored UUID in any level, updating the cached numeric id if
      // it changed.
      var viewEntity = findEntityByUUID(sp.getServer(), tag, TAG_VIEW_UUID, TAG_VIEW_ID);
      // On any failed check the session ends and this tick is not charged.
      if (!(viewEntity instanceof LivingEntity le) || !viewEntity.isAlive() || !instance.canInteractSkill(sp) || !isInSlot(sp, instance) || !SubordinateHelper.isSubordinate(sp, le)
        || !isWithinRemoteViewRange(sp, le, tag)) {
        endRemoteViewWithCooldown(sp, instance);
        return;
      }

      // startRemoteView stores 0, so the first tick here becomes 1 and pays exactly the first-tick
      // cost.
      int viewTicks = tag.getInt(TAG_VIEW_TICKS) + 1;
      tag.putInt(TAG_VIEW_TICKS, viewTicks);
      // The per-tick drain grows by 0.5% for every elapsed tick of the session.
      double firstTickCost = Math.max(1.0, getMagiculeCost(sp, instance, MODE_REMOTE_VIEW) / (instance.isMastered(sp) ? 60.0 : 30.0));
      // The first-tick cost is the mode cost divided by 30, or by 60 once mastered, floored at 1;
      // if masteredCost returned 1000, an unmastered session pays 33.33 on tick 1 and about 66.7
      // on tick 140.
      double viewCost = firstTickCost * Math.pow(REMOTE_VIEW_EXP_FACTOR, Math.max(0, viewTicks - 1));
      // When the helper reports the player cannot pay, the session ends with the cooldown applied.
      if (TroverhaulSkillHelper.outOfMagicule(sp, viewCost)) {
        endRemoteViewWithCooldown(sp, instance);
      }
      // Returns in every session case; outside a session nothing else is done here.
      return;
    }
  }

  public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }

  public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, int keyNumber) {}

  public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
    // Every mode needs the skill usable and slotted, and the pressed mode off cooldown.
    if (!instance.canInteractSkill(entity) || !isInSlot(entity, instance) || instance.onCoolDown(mode)) return;
    var tag = instance.getOrCreateTag();
    switch (mode) {
      case MODE_TRANSMIT -> {
        if (entity instanceof ServerPlayer sp) {
          // Collects online players whose ownership chain reaches this player, keyed by UUID; the
          // LinkedHashMap keeps player list order and a duplicate UUID keeps its first name.
          var subs = sp.server.getPlayerList().getPlayers().stream()
            .filter(player -> isManipulatorSubordinate(sp, player))
            .collect(Collectors.toMap(LivingEntity::getUUID, player -> player.getDisplayName().getString(), (a, b) -> a, java.util.LinkedHashMap::new));
          // Checked before paying, so having no subordinate players costs nothing.
          if (subs.isEmpty()) { sp.sendSystemMessage(Component.translatable("troverhaul.manipulator.transmit.none")); return; }
          // Payment also sets mastery and the transmit cooldown; on failure it has already
          // messaged the player.
          if (!payForManipulatorTransmit(sp, instance)) return;
          // Records a manipulator chat activation for this player before the menu is opened.
          ManipulatorChatSession.grantActivation(sp, ManipulatorChatSession.ActivationType.MANIPULATOR);
          // The same subordinate map builds the server menu and is written to the buffer sent to
          // the client.
          sp.openMenu(new net.minecraft.world.SimpleMenuProvider(
            (id, inv, p) -> new com.github.syrabex.troverhaul.client.gui.ManipulatorTransmitMenu(id, inv, subs),
            Component.translatable("troverhaul.manipulator.transmit.title")),
            buf -> com.github.syrabex.troverhaul.client.gui.ManipulatorTransmitMenu.writeBuf(buf, subs));
        }
      }
      case MODE_REMOTE_VIEW -> {
        if (entity instanceof ServerPlayer sp) {
          // A press during a live session reopens the view screen for the stored entity id instead
          // of starting a new session.
          if (tag.contains(TAG_VIEW_TICKS)) {
            ModNetwork.sendTo(new OpenRemoteViewScreenPacket(tag.getInt(TAG_VIEW_ID)), sp);
          } else {
            // With no session, opens the selection menu listing subordinates in range.
            openSelector(sp, instance, MODE_REMOTE_VIEW);
          }
        }
      }
      case MODE_MOVEMENT_CONTROL -> {
        if (!(entity instanceof ServerPlayer sp)) return;
        // Selection comes first, so when nothing applies the player is told and no cost or
        // cooldown is taken.
        var selection = selectMovementControl(sp);
        if (selection == null) {
          sp.sendSystemMessage(Component.translatable("tensura.telepathy.subordinate_all.not_found"));
          return;
        }
        // Payment is checked before executing, so a failed payment leaves the subordinates
        // unchanged.
        if (TroverhaulSkillHelper.outOfMagicule(sp, instance, mode)) return;
        executeMovementControl(instance, sp, selection);
        TroverhaulSkillMath.addMastery(instance, sp, 5);
        instance.setCoolDown(CONTROL_COOLDOWN_SECONDS, mode);
      }
      case MODE_TARGETING_CONTROL -> {
        if (!(entity instanceof ServerPlayer sp)) return;
        // Same order as movement control: select, pay, execute, then mastery and cooldown.
        var selection = selectTargetingControl(sp);
        if (selection == null) {
          sp.sendSystemMessage(Component.translatable("tensura.telepathy.subordinate_all.not_found"));
          return;
        }
        if (TroverhaulSkillHelper.outOfMagicule(sp, instance, mode)) return;
        executeTargetingControl(instance, sp, selection);
        TroverhaulSkillMath.addMastery(instance, sp, 5);
        instance.setCoolDown(CONTROL_COOLDOWN_SECONDS, mode);
      }
    }
  }

  @Override public MutableComponent getName() { return Component.translatable("troverhaul.skill.manipulator"); }
  public MutableComponent getSkillDescription() { return Component.translatable("troverhaul.skill.manipulator.description"); }
  /**
   * Forgetting the skill closes any live or mirrored session without a cooldown before the
   * superclass runs.
   */
  @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
    if (entity instanceof ServerPlayer sp) recoverRemoteView(sp, instance, false);
    super.onForgetSkill(instance, entity);
  }

  public void startRemoteView(ManasSkillInstance instance, ServerPlayer sp, LivingEntity le) {
    // Repeats the press gates, since this entry point is public and reached apart from onPressed.
    if (!instance.canInteractSkill(sp) || !isInSlot(sp, instance) || instance.onCoolDown(MODE_REMOTE_VIEW)) return;
    if (!SubordinateHelper.isSubordinate(sp, le)) return;
    // Range is the 10000-block skill range on the same level, measured from the player.
    if (!isWithinSkillRange(sp, le)) {
      sp.sendSystemMessage(Component.translatable("tensura.telepathy.subordinate_all.not_found"));
      return;
    }
    if (TroverhaulSkillHelper.outOfMagicule(sp, instance, MODE_REMOTE_VIEW)) return;
    var tag = instance.getOrCreateTag();
    // Must run before the body flags change below, so the stored flags hold the pre-session values
    // that endRemoteView restores.
    storeRemoteViewOrigin(sp, tag);
    tag.putUUID(TAG_VIEW_UUID, le.getUUID());
    tag.putInt(TAG_VIEW_ID, le.getId());
    // A tick count of 0 marks the session live, which turns canTick on.
    tag.putInt(TAG_VIEW_TICKS, 0);
    // Mirrors the tag only after the UUID, id and tick keys are written, so the persistent copy
    // holds all of them.
    storeRemoteViewSession(sp, tag);
    instance.markDirty();
    // While viewing, the player's body is hidden, floats without gravity, takes no damage and has
    // no collision, and is held still.
    sp.setInvisible(true); sp.setNoGravity(true); sp.setInvulnerable(true); sp.noPhysics = true;
    sp.setDeltaMovement(Vec3.ZERO);
    // Moves the server-side camera; the packet tells the client to start its view with the same
    // entity id.
    sp.setCamera(le);
    ModNetwork.sendTo(new StartRemoteViewPacket(le.getId()), sp);
    TroverhaulSkillMath.addMastery(instance, sp, 15);
  }

  private void openSelector(ServerPlayer sp, ManasSkillInstance instance, int mode) {
    // Searches a box grown by 10000 blocks around the player.
    double range = skillRangeBlocks();
    var box = sp.getBoundingBox().inflate(range);
    var subs = sp.level().getEntitiesOfClass(LivingEntity.class, box, e -> SubordinateHelper.isSubordinate(sp, e));
    // More than 200 subordinates is refused unless the player sneaks; sneaking uses the same list
    // without the cap.
    if (subs.size() > 200 && !sp.isShiftKeyDown()) { sp.sendSystemMessage(Component.literal("Too many subordinates nearby (" + subs.size() + "). Hold Shift to widen search.")); return; }
    // Keyed by entity id, which the menu carries back to identify the choice.
    var map = subs.stream().collect(Collectors.toMap(LivingEntity::getId, e -> e.getDisplayName().getString()));
    if (map.isEmpty()) {
      // Remote view and movement control use the not-found key; any other mode uses the transmit
      // none key.
      String key = mode == MODE_REMOTE_VIEW || mode == MODE_MOVEMENT_CONTROL ? "tensura.telepathy.subordinate_all.not_found" : "troverhaul.manipulator.transmit.none";
      sp.sendSystemMessage(Component.translatable(key)); return;
    }
    sp.openMenu(new net.minecraft.world.SimpleMenuProvider(
      (id, inv, p) -> new com.github.syrabex.troverhaul.client.gui.ManipulatorSelectMenu(id, inv, map, mode),
      Component.translatable("troverhaul.manipulator.select.title")),
      buf -> com.github.syrabex.troverhaul.client.gui.ManipulatorSelectMenu.writeBuf(buf, map, mode));
  }

  /**
   * Works with a null instance by reading the persistent mirror; flags missing from the state read
   * as false.
   */
  public static void endRemoteView(ServerPlayer sp, ManasSkillInstance instance) {
    var tag = remoteViewState(sp, instance);
    // The camera is put back on the player before teleporting and restoring flags.
    sp.setCamera(sp);
    // Teleports back only when the origin is complete and in the player's current dimension.
    restoreRemoteViewOrigin(sp, tag, true);
    ModNetwork.sendTo(new CloseRemoteViewScreenPacket(), sp);
    sp.setInvisible(tag.getBoolean(TAG_VIEW_WAS_INVISIBLE));
    sp.setNoGravity(tag.getBoolean(TAG_VIEW_WAS_NO_GRAVITY));
    sp.setInvulnerable(tag.getBoolean(TAG_VIEW_WAS_INVULNERABLE));
    sp.noPhysics = tag.getBoolean(TAG_VIEW_WAS_NO_PHYSICS);
    // Both the instance tag and the persistent mirror are cleared, so neither store still reports
    // a session.
    if (instance != null) clearRemoteViewTags(instance);
    clearRemoteViewSession(sp);
  }

  /** Exhaustion, equipment changes, and range exits are end-of-session events. */
  public static void endRemoteViewWithCooldown(ServerPlayer sp, ManasSkillInstance instance) {
    // Does nothing unless either store shows a session, so repeated calls after the end are
    // harmless.
    if (!isRemoteViewing(sp) && (instance == null || !instance.getOrCreateTag().contains(TAG_VIEW_TICKS))) return;
    endRemoteView(sp, instance);
    if (instance != null) applyRemoteViewCooldown(sp, instance);
  }

  /** Base 30 seconds, reduced by mastery. */
  public static void applyRemoteViewCooldown(ServerPlayer sp, ManasSkillInstance instance) {
    // Base of 30 passed to masteredCooldown for the remote view mode.
    instance.setCoolDown(TroverhaulSkillMath.masteredCooldown(instance, sp, 30), MODE_REMOTE_VIEW);
  }

  /**
   * While a session is active, re-applies the hidden body state and points the
   * camera back at the viewed entity if it has drifted.
   */
  public static void stabilizeRemoteViewBody(ServerPlayer sp, ManasSkillInstance instance) {
    var tag = remoteViewState(sp, instance);
    // The persistent Active flag also counts, so a session known only from the mirror is kept up
    // as well.
    if (!tag.contains(TAG_VIEW_TICKS) && !tag.getBoolean(PLAYER_VIEW_ACTIVE)) return;
    sp.setInvisible(true); sp.setNoGravity(true); sp.setInvulnerable(true); sp.noPhysics = true;
    var viewedEntity = findEntityByUUID(sp.getServer(), tag, TAG_VIEW_UUID, TAG_VIEW_ID);
    // The camera is only moved when the viewed entity is found and alive.
    if (viewedEntity instanceof LivingEntity le && le.isAlive() && sp.getCamera() != le) sp.setCamera(le);
  }

  /** Ends any stored or live session, optionally applying the cooldown. */
  public static void recoverRemoteView(ServerPlayer sp, ManasSkillInstance instance, boolean applyCooldown) {
    // Same guard as endRemoteViewWithCooldown; the cooldown is added only when asked for and an
    // instance exists.
    if (!isRemoteViewing(sp) && (instance == null || !instance.getOrCreateTag().contains(TAG_VIEW_TICKS))) return;
    endRemoteView(sp, instance);
    if (applyCooldown && instance != null) applyRemoteViewCooldown(sp, instance);
  }

  /** Marker stored in the player's persistent data. */
  public static boolean isRemoteViewing(ServerPlayer sp) {
    // A missing root compound reads as empty, so the flag reads false.
    return sp != null && sp.getPersistentData().getCompound(PLAYER_VIEW_ROOT).getBoolean(PLAYER_VIEW_ACTIVE);
  }

  public static void clearRemoteViewTags(ManasSkillInstance instance) {
    var tag = instance.getOrCreateTag();
    // Removes every key startRemoteView and storeRemoteViewOrigin write; the control command
    // counters stay.
    tag.remove(TAG_VIEW_TICKS); tag.remove(TAG_VIEW_ID); tag.remove(TAG_VIEW_UUID);
    tag.remove(TAG_VIEW_ORIGIN_LEVEL); tag.remove(TAG_VIEW_ORIGIN_X); tag.remove(TAG_VIEW_ORIGIN_Y); tag.remove(TAG_VIEW_ORIGIN_Z);
    tag.remove(TAG_VIEW_ORIGIN_YAW); tag.remove(TAG_VIEW_ORIGIN_PITCH); tag.remove(TAG_VIEW_WAS_INVISIBLE); tag.remove(TAG_VIEW_WAS_NO_GRAVITY); tag.remove(TAG_VIEW_WAS_INVULNERABLE); tag.remove(TAG_VIEW_WAS_NO_PHYSICS);
    instance.markDirty();
  }

  /**
   * A target on another level is never in range; squared distances are compared, so 10000 blocks
   * means 100000000.
   */
  public static boolean isWithinSkillRange(LivingEntity source, Entity target) {
    if (source == null || target == null) return false;
    if (source.level() != target.level()) return false;
    double range = skillRangeBlocks();
    return source.distanceToSqr(target) <= range * range;
  }

  private static double skillRangeBlocks() { return 10_000.0D; }

  private static void storeRemoteViewOrigin(ServerPlayer sp, CompoundTag tag) {
    // The dimension is stored as its resource location string and later compared as a string.
    tag.putString(TAG_VIEW_ORIGIN_LEVEL, sp.level().dimension().location().toString());
    tag.putDouble(TAG_VIEW_ORIGIN_X, sp.getX()); tag.putDouble(TAG_VIEW_ORIGIN_Y, sp.getY()); tag.putDouble(TAG_VIEW_ORIGIN_Z, sp.getZ());
    tag.putFloat(TAG_VIEW_ORIGIN_YAW, sp.getYRot()); tag.putFloat(TAG_VIEW_ORIGIN_PITCH, sp.getXRot());
    tag.putBoolean(TAG_VIEW_WAS_INVISIBLE, sp.isInvisible()); tag.putBoolean(TAG_VIEW_WAS_NO_GRAVITY, sp.isNoGravity());
    tag.putBoolean(TAG_VIEW_WAS_INVULNERABLE, sp.isInvulnerable()); tag.putBoolean(TAG_VIEW_WAS_NO_PHYSICS, sp.noPhysics);
  }

  private static void storeRemoteViewSession(ServerPlayer sp, CompoundTag source) {
    // The mirror is a copy of the whole instance tag, so later tick updates reach it only when
    // syncRemoteViewSession runs again.
    var session = source.copy();
    session.putBoolean(PLAYER_VIEW_ACTIVE, true);
    sp.getPersistentData().put(PLAYER_VIEW_ROOT, session);
  }

  /** Copies the live session state into the player's persistent data. */
  public static void syncRemoteViewSession(ServerPlayer sp, ManasSkillInstance instance) {
    // Only mirrors while the instance tag shows a live session.
    if (sp == null || instance == null || !instance.getOrCreateTag().contains(TAG_VIEW_TICKS)) return;
    storeRemoteViewSession(sp, instance.getOrCreateTag());
  }

  private static CompoundTag remoteViewState(ServerPlayer sp, ManasSkillInstance instance) {
    // Prefers the instance tag when it holds a session, otherwise the persistent mirror, which is
    // an empty compound when absent.
    if (instance != null && instance.getOrCreateTag().contains(TAG_VIEW_TICKS)) return instance.getOrCreateTag();
    return sp.getPersistentData().getCompound(PLAYER_VIEW_ROOT);
  }

  private static void clearRemoteViewSession(ServerPlayer sp) {
    sp.getPersistentData().remove(PLAYER_VIEW_ROOT);
  }

  /**
   * Requires all six origin keys; the body flags are not part of this check.
   */
  private static boolean hasRemoteViewOrigin(CompoundTag tag) {
    return tag.contains(TAG_VIEW_ORIGIN_LEVEL) && tag.contains(TAG_VIEW_ORIGIN_X)
      && tag.contains(TAG_VIEW_ORIGIN_Y) && tag.contains(TAG_VIEW_ORIGIN_Z)
      && tag.contains(TAG_VIEW_ORIGIN_YAW) && tag.contains(TAG_VIEW_ORIGIN_PITCH);
  }

  private static boolean isRemoteViewOriginInCurrentLevel(ServerPlayer sp, CompoundTag tag) {
    return sp.level().dimension().location().toString().equals(tag.getString(TAG_VIEW_ORIGIN_LEVEL));
  }

  private static void restoreRemoteViewOrigin(ServerPlayer sp, CompoundTag tag, boolean forceEndRestore) {
    // Not forced, an incomplete origin, or a dimension change leaves the player where they are.
    if (!forceEndRestore || !hasRemoteViewOrigin(tag) || !isRemoteViewOriginInCurrentLevel(sp, tag)) return;
    sp.connection.teleport(tag.getDouble(TAG_VIEW_ORIGIN_X), tag.getDouble(TAG_VIEW_ORIGIN_Y), tag.getDouble(TAG_VIEW_ORIGIN_Z),
      tag.getFloat(TAG_VIEW_ORIGIN_YAW), tag.getFloat(TAG_VIEW_ORIGIN_PITCH));
    // Clears velocity and sets hurtMarked so the new motion is sent to the client.
    sp.setDeltaMovement(Vec3.ZERO); sp.hurtMarked = true;
  }

  /**
   * Sneaking selects every controllable subordinate as a group; aiming at a controllable
   * subordinate selects it alone; aiming at any other entity makes it the attack target for all
   * nearby subordinate mobs.
   */
  private static ControlSelection selectMovementControl(ServerPlayer sp) {
    List<Mob> subordinates = nearbySubordinateMobs(sp);
    if (sp.isShiftKeyDown()) {
      var controllable = subordinates.stream().filter(ManipulatorSkill::isBehaviourControllable).toList();
      return controllable.isEmpty() ? null : new ControlSelection(null, controllable, true);
    }
    // Aim is searched out to 128 blocks.
    LivingEntity crosshair = TroverhaulSkillHelper.getTargetingEntity(sp, controlValidationRange(), true);
    if (crosshair instanceof Mob mob && SubordinateHelper.isSubordinate(sp, mob) && isBehaviourControllable(mob)) {
      return new ControlSelection(mob, List.of(mob), false);
    }
    // A subordinate without a controllable head is neither commanded nor attacked.
    if (crosshair instanceof Mob mob && SubordinateHelper.isSubordinate(sp, mob)) return null;
    // Returns null with no aim, an aimed entity with infinite materials, or no nearby subordinates
    // to send.
    if (crosshair == null || crosshair.hasInfiniteMaterials() || subordinates.isEmpty()) return null;
    // Any other aimed-at entity becomes the attack target for all nearby subordinates.
    return new ControlSelection(crosshair, subordinates, false);
  }

  /**
   * Only a sneaking group or an aimed, controllable subordinate mob qualifies; aiming at anything
   * else yields null.
   */
  private static ControlSelection selectTargetingControl(ServerPlayer sp) {
    List<Mob> subordinates = nearbySubordinateMobs(sp);
    if (sp.isShiftKeyDown()) {
      var controllable = subordinates.stream().filter(ManipulatorSkill::isBehaviourControllable).toList();
      return controllable.isEmpty() ? null : new ControlSelection(null, controllable, true);
    }
    LivingEntity crosshair = TroverhaulSkillHelper.getTargetingEntity(sp, controlValidationRange(), true);
    if (!(crosshair instanceof Mob mob) || !SubordinateHelper.isSubordinate(sp, mob) || !isBehaviourControllable(mob)) return null;
    return new ControlSelection(mob, List.of(mob), false);
  }

  private static List<Mob> nearbySubordinateMobs(ServerPlayer sp) {
    double range = controlValidationRange();
    // The box is a cube grown 128 blocks per axis, so corners reach about 221.7 blocks away.
    var box = sp.getBoundingBox().inflate(range);
    return sp.level().getEntitiesOfClass(Mob.class, box, mob -> mob.isAlive() && SubordinateHelper.isSubordinate(sp, mob));
  }

  public static List<Mob> findLongRangeControlSubordinates(ServerPlayer sp) {
    // Returns an unmodifiable copy for callers outside this class.
    return List.copyOf(nearbySubordinateMobs(sp));
  }

  private static void executeMovementControl(ManasSkillInstance instance, ServerPlayer sp, ControlSelection selection) {
    // Group presses advance one shared counter 1 stay, 2 follow, 3 wander, then back to 1; an
    // absent counter reads as 0, so the first press selects stay.
    if (selection.group()) {
      CompoundTag tag = instance.getOrCreateTag();
      // The counter lives in the instance tag and persists between presses.
      int command = tag.getInt("command");
      command = command == 3 ? 1 : command + 1;
      tag.putInt("command", command);
      instance.markDirty();
      for (Mob mob : selection.subordinates()) {
        switch (command) {
          case 2 -> SubordinateHelper.setFollow(mob);
          case 3 -> SubordinateHelper.setWander(mob);
          default -> SubordinateHelper.setStay(mob);
        }
      }
      String key = switch (command) {
        case 2 -> "tensura.telepathy.subordinate_all.follow";
        case 3 -> "tensura.telepathy.subordinate_all.wander";
        default -> "tensura.telepathy.subordinate_all.stay";
      };
      sp.displayClientMessage(Component.translatable(key), true);
      playControlSound(sp);
      return;
    }

    // A single aimed subordinate cycles its own command through its head entity.
    if (selection.target() instanceof Mob mob && SubordinateHelper.isSubordinate(sp, mob)) {
      var behaviour = ILivingPartEntity.checkForHead(mob);
      if (behaviour instanceof ISubordinate subordinate) subordinate.cycleCommands(mob, sp);
      sp.swing(InteractionHand.MAIN_HAND, true);
      playControlSound(sp);
      return;
    }

    // Otherwise the selection's target is an aimed non-subordinate, attacked by every listed
    // subordinate.
    commandSubordinatesToAttack(selection.subordinates(), selection.target());
    sp.swing(InteractionHand.MAIN_HAND, true);
    playControlSound(sp);
  }

  private static void executeTargetingControl(ManasSkillInstance instance, ServerPlayer sp, ControlSelection selection) {
    if (selection.group()) {
      CompoundTag tag = instance.getOrCreateTag();
      int command = tag.getInt("targetingCommand");
      // Cycles 1 aggressive, 2 protect, 3 neutral, 0 passive; an absent counter reads as 0, so the
      // first press selects aggressive.
      command = command == 3 ? 0 : command + 1;
      tag.putInt("targetingCommand", command);
      instance.markDirty();
      for (Mob mob : selection.subordinates()) {
        switch (command) {
          case 1 -> SubordinateHelper.setAggressive(mob);
          case 2 -> SubordinateHelper.setProtect(mob);
          case 3 -> SubordinateHelper.setNeutral(mob);
          default -> SubordinateHelper.setPassive(mob);
        }
      }
      String key = switch (command) {
        case 1 -> "tensura.telepathy.subordinate_all.aggressive";
        case 2 -> "tensura.telepathy.subordinate_all.protect";
        case 3 -> "tensura.telepathy.subordinate_all.neutral";
        default -> "tensura.telepathy.subordinate_all.passive";
      };
      sp.displayClientMessage(Component.translatable(key), true);
      playControlSound(sp);
      return;
    }

    // Single selections hold the aimed subordinate mob, whose head entity cycles its behaviour.
    if (selection.target() instanceof Mob mob) {
      var behaviour = ILivingPartEntity.checkForHead(mob);
      if (behaviour instanceof ISubordinate subordinate) subordinate.cycleBehaviour(mob, sp);
    }
    sp.swing(InteractionHand.MAIN_HAND, true);
    playControlSound(sp);
  }

  /** Sets every living subordinate on the target and returns how many were commanded. */
  public static int commandSubordinatesToAttack(Collection<Mob> subordinates, LivingEntity target) {
    // A null target, or one with infinite materials, commands no one.
    if (target == null || target.hasInfiniteMaterials()) return 0;
    int commanded = 0;
    for (Mob mob : subordinates) {
      // Null or dead mobs are skipped and not counted.
      if (mob == null || !mob.isAlive()) continue;
      mob.setTarget(target);
      // Follow is set after the target is assigned, for every counted mob.
      SubordinateHelper.setFollow(mob);
      commanded++;
    }
    return commanded;
  }

  private static void playControlSound(ServerPlayer sp) {
    // A null player argument means the sound is sent to every nearby player, the caster included,
    // at half volume and pitch.
    sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(), TensuraSoundEvents.GENERIC_CAST.get(), TensuraSkill.ABILITY_SOUND, 0.5F, 0.5F);
  }

  private static boolean isBehaviourControllable(Mob mob) {
    // A mob counts as controllable when its head entity implements ISubordinate.
    return ILivingPartEntity.checkForHead(mob) instanceof ISubordinate;
  }

  /** Control targeting and search are capped at 128 blocks. */
  private static double controlValidationRange() {
    return Math.min(skillRangeBlocks(), CONTROL_VALIDATION_RANGE);
  }

  /** True if the player has learned Manipulator, whether or not it is equipped. */
  public static boolean hasManipulator(ServerPlayer sp) {
    if (sp == null) return false;
    // A missing skill storage is treated as not having the skill.
    SkillStorage storage = SkillAPI.getSkillsFrom(sp);
    if (storage == null) return false;
    return storage.getSkill(SkillRegistry.MANIPULATOR.get()).isPresent();
  }

  /** True if Manipulator is learned, usable and in a slot. */
  public static boolean hasUsableManipulator(ServerPlayer sp) {
    if (sp == null) return false;
    SkillStorage storage = SkillAPI.getSkillsFrom(sp);
    if (storage == null) return false;
    // The instance must be usable and slotted, and its skill must be this class.
    return storage.getSkill(SkillRegistry.MANIPULATOR.get())
      .filter(instance -> instance.canInteractSkill(sp))
      .filter(instance -> instance.getSkill() instanceof ManipulatorSkill manipulator && manipulator.isInSlot(sp, instance))
      .isPresent();
  }

  /** Walks up the owner chain to the first online player who has Manipulator. */
  public static ServerPlayer resolveManipulatorMaster(ServerPlayer subordinate) {
    if (subordinate == null || subordinate.getServer() == null) return null;
    // Online players are looked up through the server player list.
    return resolveManipulatorMaster(subordinate, id -> subordinate.getServer().getPlayerList().getPlayer(id));
  }

  /** Same as above, using the given lookup for online players. */
  public static ServerPlayer resolveManipulatorMaster(
    ServerPlayer subordinate, Function<UUID, ServerPlayer> onlinePlayerLookup) {
    if (subordinate == null) return null;
    // At most five hops; for A owned by B owned by C, where only C has the skill, hop 0 reaches B
    // and hop 1 returns C.
    java.util.Set<UUID> visited = new java.util.HashSet<>();
    LivingEntity current = subordinate;
    for (int depth = 0; depth < 5; ++depth) {
      UUID ownerId = SubordinateHelper.getSubordinateOwnerUUID(current);
      // A missing owner or an owner already seen ends the walk with null.
      if (ownerId == null || !visited.add(ownerId)) return null;
      ServerPlayer owner = onlinePlayerLookup.apply(ownerId);
      // An offline owner ends the walk, even if someone further up has the skill.
      if (owner == null) return null;
      if (hasManipulator(owner)) return owner;
      current = owner;
    }
    return null;
  }

  /** Follows at most five ownership hops; the visited set guards against cycles. */
  public static boolean isManipulatorSubordinate(ServerPlayer manipulator, ServerPlayer subordinate) {
    // A player is never their own subordinate.
    if (manipulator == null || subordinate == null || manipulator == subordinate) return false;
    java.util.Set<UUID> visited = new java.util.HashSet<>();
    LivingEntity current = subordinate;
    for (int depth = 0; depth < 5; ++depth) {
      UUID ownerId = SubordinateHelper.getSubordinateOwnerUUID(current);
      if (ownerId == null || !visited.add(ownerId)) return false;
      // Each owner id is compared with the manipulator before the online lookup, so only
      // intermediate owners must be online.
      if (ownerId.equals(manipulator.getUUID())) return true;
      // A null server ends the walk at this point.
      ServerPlayer owner = manipulator.getServer() == null ? null : manipulator.getServer().getPlayerList().getPlayer(ownerId);
      if (owner == null) return false;
      current = owner;
    }
    return false;
  }

  /** Re-validates the skill, then applies transmit's cost, mastery and cooldown. */
  public static boolean payForManipulatorTransmit(ServerPlayer player, ManasSkillInstance knownInstance) {
    if (player == null) return false;
    ManasSkillInstance instance = knownInstance;
    // Without a passed instance, the player's own Manipulator instance is looked up.
    if (instance == null) {
      SkillStorage storage = SkillAPI.getSkillsFrom(player);
      instance = storage == null ? null : storage.getSkill(SkillRegistry.MANIPULATOR.get()).orElse(null);
    }
    // Every failed gate, including cooldown, produces the same message.
    if (instance == null || !instance.canInteractSkill(player)
      || !(instance.getSkill() instanceof ManipulatorSkill manipulator)
      || !manipulator.isInSlot(player, instance) || instance.onCoolDown(MODE_TRANSMIT)) {
      player.sendSystemMessage(Component.translatable("troverhaul.transmit.requires_manipulator"));
      return false;
    }
    // Cost is taken before mastery and cooldown, so a failed payment changes neither.
    if (TroverhaulSkillHelper.outOfMagicule(player, instance, MODE_TRANSMIT)) return false;
    TroverhaulSkillMath.addMastery(instance, player, 10);
    // Base cooldown of 5 reduced by mastery.
    instance.setCoolDown(TroverhaulSkillMath.masteredCooldown(instance, player, 5), MODE_TRANSMIT);
    return true;
  }

  /** Returns the trimmed message, or null if it is empty or longer than 500 chars. */
  public static String normalizeTransmitMessage(String message) {
    if (message == null) return null;
    // Length is counted after trimming; "  hi  " becomes "hi", while 501 characters after trimming
    // gives null.
    String cleaned = message.trim();
    return cleaned.isEmpty() || cleaned.length() > MAX_TRANSMIT_MESSAGE_LENGTH ? null : cleaned;
  }

  /** Resolves an entity by stored UUID across all levels; the stored id is refreshed as a cache. */
  private static Entity findEntityByUUID(net.minecraft.server.MinecraftServer server, CompoundTag tag, String uuidKey, String idKey) {
    // Without a stored UUID nothing is looked up.
    if (server == null || !tag.hasUUID(uuidKey)) return null;
    for (ServerLevel lvl : server.getAllLevels()) {
      Entity e = lvl.getEntity(tag.getUUID(uuidKey));
      // The first level holding the entity wins; the refreshed id is written into whichever tag
      // was passed, without marking the instance dirty.
      if (e != null) { if (e.getId() != tag.getInt(idKey)) tag.putInt(idKey, e.getId()); return e; }
    }
    return null;
  }

  /**
   * True if the target is in the origin's dimension and within skill range of
   * the stored origin position.
   */
  public static boolean isWithinRemoteViewRange(ServerPlayer player, Entity target, CompoundTag tag) {
    if (!hasRemoteViewOrigin(tag) || target == null) return false;
    // The target must be in the origin's dimension, compared as a location string.
    if (!target.level().dimension().location().toString().equals(tag.getString(TAG_VIEW_ORIGIN_LEVEL))) return false;
    double dx = target.getX() - tag.getDouble(TAG_VIEW_ORIGIN_X);
    double dy = target.getY() - tag.getDouble(TAG_VIEW_ORIGIN_Y);
    double dz = target.getZ() - tag.getDouble(TAG_VIEW_ORIGIN_Z);
    double range = skillRangeBlocks();
    // Measured from the stored origin, not the player's current position, against the squared
    // 10000-block range.
    return dx * dx + dy * dy + dz * dz <= range * range;
  }

  /**
   * A group selection has a null target and lists every controllable mob; otherwise the target is
   * the aimed entity.
   */
  private record ControlSelection(LivingEntity target, List<Mob> subordinates, boolean group) {}
}
