/*
 * Implements a five-mode ultimate skill: laws, mirror prison, prisoner release, mirror travel and
 * mirror absorption, with onPressed dispatching on the mode index and shift choosing between
 * cycling and activating a law. Active laws live in the player's persistent data as a list of
 * compounds holding Id, an absolute UntilGameTime and a Real flag, so the public static helpers
 * can answer queries given only a Player. Most of those queries prune expired or unknown entries
 * before reading. In every action mode, a true result from TroverhaulUniqueSkillSupport.spend
 * stops the action before any effect, mastery or cooldown is applied.
 */
package com.github.syrabex.troverhaul.abilities.skills.ultimate;

import com.github.syrabex.troverhaul.abilities.skillhelpers.mirror.MirrorAbsorption;
import com.github.syrabex.troverhaul.abilities.skillhelpers.support.TroverhaulUniqueSkillSupport;
import com.github.syrabex.troverhaul.registry.SkillRegistry;
import com.github.syrabex.troverhaul.util.TroverhaulSkillMath;
import com.github.syrabex.troverhaul.worldgen.MirrorWorld;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

public class AmaltheaSkill extends Skill {
   /**
    * Key for the law list in the player's persistent data, not in the skill instance tag, which is
    * why the static helpers and clearLaws reach it without a ManasSkillInstance.
    */
   public static final String TAG_ACTIVE_LAWS = "Troverhaul.Amalthea.ActiveLaws";
   /**
    * Mode indices 0 to 4; getModeId, getModeName and getMagiculeCost send any unmatched value to
    * the law branch.
    */
   private static final int MODE_LAW = 0, MODE_PRISON = 1, MODE_RELEASE = 2, MODE_MIRROR_TRAVEL = 3, MODE_ABSORPTION = 4;
   /**
    * Index into LAWS kept in the instance tag; every read wraps it with floorMod, so a stored
    * value outside 0 to 16 still selects a valid law.
    */
   private static final String TAG_SELECTED_LAW = "SelectedLaw";
   /**
    * Index into MirrorAbsorption.Focus values, also wrapped with floorMod on every read.
    */
   private static final String TAG_ABSORPTION_FOCUS = "Amalthea.AbsorptionFocus";
   /**
    * Array order sets both the cycling order and what a stored SelectedLaw index means, so
    * reordering changes existing selections; isValidLaw checks stored ids against this array, so
    * dropping an entry makes pruning discard saved laws with that id.
    */
   private static final Law[] LAWS = {
      new Law("reflection", "Reflection"),
      new Law("burden", "Burden"),
      new Law("recovery", "Recovery"),
      new Law("stillness", "Stillness"),
      new Law("sovereignty", "Sovereignty"),
      new Law("dominion", "Dominion"),
      new Law("echo", "Echo"),
      new Law("inversion", "Inversion"),
      new Law("shattering", "Shattering"),
      new Law("refraction", "Refraction"),
      new Law("multiplication", "Multiplication"),
      new Law("devotion", "Devotion"),
      new Law("collapse", "Collapse"),
      new Law("sealing", "Sealing"),
      new Law("tyranny", "Tyranny"),
      new Law("glass_throne", "Glass Throne"),
      new Law("execution", "Execution")
   };
   public AmaltheaSkill() { super(SkillType.ULTIMATE); }
   @Override public ResourceLocation getSkillIcon() { return ResourceLocation.fromNamespaceAndPath("troverhaul", "textures/skill/ultimate/amalthea.png"); }
   /**
    * Must equal the number of MODE_ constants, because nextMode cycles over this count.
    */
   @Override public int getModes(ManasSkillInstance instance) { return 5; }
   @Override public int nextMode(LivingEntity caster, ManasSkillInstance instance, int current, boolean reverse) { return TroverhaulSkillMath.cycleMode(current, getModes(instance), reverse); }
   @Override public String getModeId(ManasSkillInstance instance, int mode) { return switch (mode) { case MODE_PRISON -> "prison"; case MODE_RELEASE -> "release"; case MODE_MIRROR_TRAVEL -> "mirror_travel"; case MODE_ABSORPTION -> "absorption"; default -> "law"; }; }
   @Override public Component getModeName(ManasSkillInstance instance, int mode) { return switch (mode) { case MODE_PRISON -> Component.translatable("troverhaul.skill.amalthea.mode.prison"); case MODE_RELEASE -> Component.translatable("troverhaul.skill.amalthea.mode.release"); case MODE_MIRROR_TRAVEL -> Component.translatable("troverhaul.skill.mode.mirror_travel"); case MODE_ABSORPTION -> Component.translatable("troverhaul.skill.amalthea.mode.absorption"); default -> Component.translatable("troverhaul.skill.amalthea.mode.law"); }; }
   @Override public MutableComponent getName() { return Component.translatable("troverhaul.skill.amalthea"); }
   @Override public MutableComponent getSkillDescription() { return Component.translatable("troverhaul.skill.amalthea.description"); }
   @Override public double getDefaultAcquiringMagiculeCost() { return 500_000D; }
   @Override public double getObtainingEpCost() { return 500_000D; }

   @Override
   public boolean checkAcquiringRequirement(Player player, double currentOrNewEp) {
      // False when the player has no skill storage or lacks Megalomania; only a mastered
      // Megalomania satisfies the requirement.
      SkillStorage storage = SkillAPI.getSkillsFrom(player);
      return storage != null && storage.getSkill(SkillRegistry.MEGALOMANIA.get()).map(i -> i.isMastered(player)).orElse(false);
   }

   @Override
   public void onLearnSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
      super.onLearnSkill(instance, livingEntity);
      // Temporary copies and instances with negative mastery leave Megalomania in place; any other
      // learn removes it, so this skill takes over its prerequisite.
      if (instance.isTemporarySkill() || instance.getMastery() < 0) return;
      SkillStorage storage = SkillAPI.getSkillsFrom(livingEntity);
      if (storage != null) storage.getSkill(SkillRegistry.MEGALOMANIA.get()).ifPresent(storage::forgetSkill);
   }

   @Override
   public void onForgetSkill(ManasSkillInstance instance, LivingEntity livingEntity) {
      super.onForgetSkill(instance, livingEntity);
      // Laws sit on the player rather than the instance, so without this call they would keep
      // answering hasLaw after the skill is gone.
      if (livingEntity instanceof Player player) clearLaws(player);
   }

   @Override public int getMaxMastery() { return 5000; }

   @Override public double getMagiculeCost(LivingEntity caster, ManasSkillInstance instance, int mode) {
      // activateLaw spends a literal 20_000 instead of calling this method, which equals the
      // default law branch here.
      return switch (mode) { case MODE_PRISON -> 5_000D; case MODE_RELEASE -> 5_000D; case MODE_MIRROR_TRAVEL -> 10_000D; case MODE_ABSORPTION -> 30_000D; default -> 20_000D; };
   }

   /**
    * Only acts while sneaking in absorption mode; each scroll event moves the focus by exactly one
    * whatever the scroll magnitude, wrapping both ways, so with N foci scrolling down from 0 gives
    * N-1. The boolean true sends the message to the action bar instead of chat.
    */
   @Override public void onScroll(ManasSkillInstance instance, LivingEntity caster, double scroll, int mode) { if (!(caster instanceof Player player) || !player.isShiftKeyDown()) return; if (mode == MODE_ABSORPTION) { int focus = Math.floorMod(instance.getOrCreateTag().getInt(TAG_ABSORPTION_FOCUS) + (scroll > 0 ? 1 : -1), MirrorAbsorption.Focus.values().length); instance.getOrCreateTag().putInt(TAG_ABSORPTION_FOCUS, focus); instance.markDirty(); player.displayClientMessage(Component.translatable("troverhaul.skill.amalthea.absorption_focus", MirrorAbsorption.Focus.values()[focus].display(MirrorAbsorption.AMALTHEA)).withStyle(ChatFormatting.AQUA), true); } }

   @Override
   public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity, int keyNumber, int mode) {
      if (!(livingEntity instanceof Player player)) return;
      // The server and mirror-world level checks come before spending, so nothing is charged when
      // the dimension is unavailable; mastery and the 30-tick cooldown apply only when toggle
      // reports success.
      if (mode == MODE_MIRROR_TRAVEL) { if (!(player instanceof ServerPlayer serverPlayer)) return; if (serverPlayer.getServer() == null || MirrorWorld.getLevel(serverPlayer.getServer()) == null) return; if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, mode))) return; if (MirrorWorld.toggle(serverPlayer)) { TroverhaulUniqueSkillSupport.mastery(instance, player, 5); instance.setCoolDown(30, mode); } return; }
      if (mode == MODE_ABSORPTION) {
         if (!(player instanceof ServerPlayer serverPlayer)) return;
         MirrorAbsorption.Focus focus = selectedAbsorptionFocus(instance);
         // The target check precedes spending, so a failed search costs nothing.
         if (!MirrorAbsorption.hasPotentialTarget(serverPlayer, MirrorAbsorption.AMALTHEA, focus)) { MirrorAbsorption.notifyNoTarget(serverPlayer); return; }
         if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, mode))) return;
         MirrorAbsorption.absorb(serverPlayer, instance, MirrorAbsorption.AMALTHEA, mode, focus);
         return;
      }
      if (mode == MODE_PRISON) {
         if (!(player instanceof ServerPlayer serverPlayer)) return;
         // Searches for a target within 24 blocks; without one the player gets a message and no
         // cost is taken.
         LivingEntity target = TroverhaulUniqueSkillSupport.target(player, 24.0, true);
         if (target == null) { player.sendSystemMessage(Component.translatable("troverhaul.skill.megalomania.no_target").withStyle(ChatFormatting.GRAY)); return; }
         if (serverPlayer.getServer() == null || MirrorWorld.getLevel(serverPlayer.getServer()) == null) return;
         if (TroverhaulUniqueSkillSupport.spend(player, getMagiculeCost(player, instance, mode))) return;
         // Prison duration is 2400 ticks when mastered and 1200 otherwise, that is 120 or 60
         // seconds at 20 ticks per second.
         boolean trapped = MirrorWorld.trap(serverPlayer, target, instance.isMastered(player) ? 20 * 120 : 20 * 60);
         if (trapped) { player.sendSystemMessage(Component.translatable("troverhaul.skill.amalthea.trapped", target.getDisplayName()).withStyle(ChatFormatting.AQUA)); TroverhaulUniqueSkillSupport.mastery(instance, player, 4); instance.setCoolDown(20, mode); }
         return;
      }
      if (mode == MODE_RELEASE) { if (player instanceof ServerPlayer serverPlayer) releaseOwnedPrisoners(instance, serverPlayer, mode); return; }
      // Law mode: sneaking only advances the selection, which is free; a plain press toggles the
      // selected law.
      if (player.isShiftKeyDown()) cycleLaw(instance, player, mode); else activateLaw(instance, player, mode);
   }

   /**
    * Steps forward by one and wraps, so from Execution at index 16 the next press selects
    * Reflection at index 0.
    */
   private void cycleLaw(ManasSkillInstance instance, Player player, int mode) { CompoundTag tag = instance.getOrCreateTag(); int selected = Math.floorMod(tag.getInt(TAG_SELECTED_LAW) + 1, LAWS.length); tag.putInt(TAG_SELECTED_LAW, selected); player.sendSystemMessage(Component.translatable("troverhaul.skill.amalthea.selected_law", LAWS[selected].display()).withStyle(ChatFormatting.DARK_AQUA)); }
   private static MirrorAbsorption.Focus selectedAbsorptionFocus(ManasSkillInstance instance) { int idx = Math.floorMod(instance.getOrCreateTag().getInt(TAG_ABSORPTION_FOCUS), MirrorAbsorption.Focus.values().length); return MirrorAbsorption.Focus.values()[idx]; }

   private static void releaseOwnedPrisoners(ManasSkillInstance instance, ServerPlayer player, int mode) {
      int released = 0;
      // Inside the mirror world every entity in that level is scanned; elsewhere only entities in
      // a box grown by 96 blocks around the player's block position.
      Iterable<Entity> candidates = MirrorWorld.isMirrorWorld(player.level()) ? player.serverLevel().getAllEntities() : player.level().getEntitiesOfClass(Entity.class, new AABB(player.blockPosition()).inflate(96.0), e -> true);
      boolean hasPrisoner = false;
      // First pass only checks that a living prisoner owned by this player exists, so the cost is
      // never charged when there is nothing to release.
      for (Entity candidate : candidates) if (candidate instanceof LivingEntity target && target != player && target.isAlive() && MirrorWorld.isTrappedBy(target, player.getUUID())) { hasPrisoner = true; break; }
      if (!hasPrisoner) { player.sendSystemMessage(Component.translatable("troverhaul.skill.amalthea.released", 0).withStyle(ChatFormatting.GRAY)); return; }
      // Uses this skill's release cost when the instance belongs to AmaltheaSkill, with 5000 as
      // the fallback.
      if (TroverhaulUniqueSkillSupport.spend(player, instance.getSkill() instanceof AmaltheaSkill skill ? skill.getMagiculeCost(player, instance, mode) : 5_000D)) return;
      // Second pass over the same candidates counts only releases that MirrorWorld.release reports
      // as successful.
      for (Entity candidate : candidates) if (candidate instanceof LivingEntity target && target != player && target.isAlive() && MirrorWorld.isTrappedBy(target, player.getUUID()) && MirrorWorld.release(target)) released++;
      player.sendSystemMessage(Component.translatable("troverhaul.skill.amalthea.released_count", released).withStyle(ChatFormatting.AQUA));
      // The release count is passed as the mastery amount, so freeing three prisoners passes 3; no
      // cooldown is set when nothing was released.
      if (released > 0) { TroverhaulUniqueSkillSupport.mastery(instance, player, released); instance.setCoolDown(30, mode); }
   }

   private void activateLaw(ManasSkillInstance instance, Player player, int mode) {
      boolean mirrorWorld = MirrorWorld.isMirrorWorld(player.level());
      boolean realWorld = !mirrorWorld;
      // Outside the mirror world laws need a mastered skill; inside it any mastery level works.
      if (realWorld && !instance.isMastered(player)) { player.sendSystemMessage(Component.translatable("troverhaul.skill.amalthea.requires_mirror_world").withStyle(ChatFormatting.GRAY)); return; }
      int selected = Math.floorMod(instance.getOrCreateTag().getInt(TAG_SELECTED_LAW), LAWS.length);
      Law law = LAWS[selected];
      List<String> active = activeLaws(player, false);
      // An already active law is toggled off at no cost, with only the 5-tick cooldown.
      if (active.contains(law.id())) { removeLaw(player, law.id()); player.sendSystemMessage(Component.translatable("troverhaul.skill.amalthea.law_removed", law.display()).withStyle(ChatFormatting.GRAY)); instance.setCoolDown(5, mode); return; }
      // At most one real-world law may be active at a time; this check follows the removal branch,
      // so an active real law can still be toggled off.
      if (realWorld && realWorldLawCount(player) >= 1) { player.sendSystemMessage(Component.translatable("troverhaul.skill.amalthea.real_law_limit").withStyle(ChatFormatting.GRAY)); return; }
      int limit = instance.isMastered(player) ? 6 : 3;
      // The cap applies only inside the mirror world and counts every active entry, real ones
      // included: 6 when mastered, 3 otherwise.
      if (!realWorld && active.size() >= limit) { player.sendSystemMessage(Component.translatable("troverhaul.skill.amalthea.law_limit", limit).withStyle(ChatFormatting.GRAY)); return; }
      if (TroverhaulUniqueSkillSupport.spend(player, 20_000D)) return;
      // Durations are 900 ticks in the real world, and in the mirror world 2400 when mastered or
      // 1500 otherwise.
      addLaw(player, law.id(), realWorld ? 20 * 45 : instance.isMastered(player) ? 20 * 120 : 20 * 75, realWorld);
      player.sendSystemMessage(Component.translatable("troverhaul.skill.amalthea.law", law.display()).withStyle(realWorld ? ChatFormatting.GOLD : ChatFormatting.DARK_AQUA));
      // Real-world activations grant 30 mastery and mirror-world ones 20.
      TroverhaulUniqueSkillSupport.mastery(instance, player, realWorld ? 30 : 20);
      instance.setCoolDown(5, mode);
   }

   /**
    * Prunes first, so an expired law reads as absent.
    */
   public static boolean hasLaw(Player player, String law) { return activeLaws(player, true).contains(law); }
   /**
    * True only for an entry with this id whose Real flag is set; mirror-world entries are ignored.
    */
   public static boolean hasRealWorldLaw(Player player, String lawId) { pruneExpiredLaws(player); ListTag list = player.getPersistentData().getList(TAG_ACTIVE_LAWS, Tag.TAG_COMPOUND); for (int i = 0; i < list.size(); i++) { CompoundTag law = list.getCompound(i); if (lawId.equals(law.getString("Id")) && law.getBoolean("Real")) return true; } return false; }
   /**
    * Unbounded inside the mirror world while the law is active; otherwise 100 for a real-world law
    * and 32 in every other case, including when the law is not active at all.
    */
   public static double lawRadius(Player player, String lawId) { if (MirrorWorld.isMirrorWorld(player.level()) && hasLaw(player, lawId)) return Double.POSITIVE_INFINITY; return hasRealWorldLaw(player, lawId) ? 100.0D : 32.0D; }
   /**
    * Same rule as lawRadius but over any law: for example, one real-world law gives 100 and no
    * laws gives 32.
    */
   public static double activeLawRadius(Player player) { if (MirrorWorld.isMirrorWorld(player.level()) && hasAnyLaw(player)) return Double.POSITIVE_INFINITY; return realWorldLawCount(player) > 0 ? 100.0D : 32.0D; }
   public static boolean hasAnyLaw(Player player) { return !activeLaws(player, true).isEmpty(); }
   /**
    * Removes the whole list at once; a null player is ignored.
    */
   public static void clearLaws(Player player) { if (player != null) player.getPersistentData().remove(TAG_ACTIVE_LAWS); }
   /**
    * Returns an empty immutable list for a null player, otherwise ids in stored order; with prune
    * false, entries past their end time are still included.
    */
   public static List<String> activeLaws(Player player, boolean prune) { if (player == null) return List.of(); if (prune) pruneExpiredLaws(player); List<String> result = new ArrayList<>(); ListTag list = player.getPersistentData().getList(TAG_ACTIVE_LAWS, Tag.TAG_COMPOUND); for (int i = 0; i < list.size(); i++) result.add(list.getCompound(i).getString("Id")); return result; }
   /**
    * Counts entries flagged Real after pruning.
    */
   public static int realWorldLawCount(Player player) { pruneExpiredLaws(player); int count = 0; ListTag list = player.getPersistentData().getList(TAG_ACTIVE_LAWS, Tag.TAG_COMPOUND); for (int i = 0; i < list.size(); i++) if (list.getCompound(i).getBoolean("Real")) count++; return count; }
   // Entries stored with a tick-count "Until" are converted to an absolute "UntilGameTime"; expired or unknown laws are dropped.
   public static void pruneExpiredLaws(Player player) { ListTag old = player.getPersistentData().getList(TAG_ACTIVE_LAWS, Tag.TAG_COMPOUND); if (old.isEmpty()) return; ListTag fresh = new ListTag(); for (int i = 0; i < old.size(); i++) { CompoundTag law = old.getCompound(i); long until; if (law.contains("UntilGameTime", Tag.TAG_LONG)) { until = law.getLong("UntilGameTime"); } else { int remaining = Math.max(0, law.getInt("Until") - player.tickCount); until = player.level().getGameTime() + remaining; law.putLong("UntilGameTime", until); law.remove("Until"); } if (until > player.level().getGameTime() && isValidLaw(law.getString("Id"))) fresh.add(law); } player.getPersistentData().put(TAG_ACTIVE_LAWS, fresh); }
   /**
    * Goes straight to addLaw, skipping the mastery, real-world, count-limit and cost checks that
    * activateLaw applies.
    */
   public static void forceLaw(Player player, String id, int durationTicks, boolean realWorld) { addLaw(player, id, durationTicks, realWorld); }
   /**
    * Removing first keeps each id at most once in the list; durations below 1 are raised to 1, so
    * a zero duration expires one game tick later.
    */
   private static void addLaw(Player player, String id, int durationTicks, boolean realWorld) { removeLaw(player, id); ListTag list = player.getPersistentData().getList(TAG_ACTIVE_LAWS, Tag.TAG_COMPOUND); CompoundTag law = new CompoundTag(); law.putString("Id", id); law.putLong("UntilGameTime", player.level().getGameTime() + Math.max(1, durationTicks)); law.putBoolean("Real", realWorld); list.add(law); player.getPersistentData().put(TAG_ACTIVE_LAWS, list); }
   /**
    * Rebuilds the list without any entry matching the id; a missing id leaves the list unchanged
    * apart from being rewritten.
    */
   private static void removeLaw(Player player, String id) { ListTag old = player.getPersistentData().getList(TAG_ACTIVE_LAWS, Tag.TAG_COMPOUND); ListTag fresh = new ListTag(); for (int i = 0; i < old.size(); i++) { CompoundTag law = old.getCompound(i); if (!id.equals(law.getString("Id"))) fresh.add(law); } player.getPersistentData().put(TAG_ACTIVE_LAWS, fresh); }
   /**
    * Linear scan over LAWS by id.
    */
   private static boolean isValidLaw(String id) { for (Law law : LAWS) if (law.id().equals(id)) return true; return false; }
   /**
    * The id is what gets stored in player data and compared; display is only passed as an argument
    * to chat messages.
    */
   private record Law(String id, String display) {}
}
