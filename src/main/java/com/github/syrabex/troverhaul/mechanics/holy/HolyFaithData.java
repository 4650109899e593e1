/*
 * Keeps all faith state in one saved-data object stored with the overworld. It holds follower
 * records keyed by entity UUID, patron records for player deities, a grace pool per system deity
 * key, and a set of disabled system deities. A follower names its deity by a string key: either a
 * resource location string or "player:" plus a UUID, which playerPatronId parses back so grace,
 * grace access and cycle checks can reach the patron. Mutators call setDirty only when state
 * changes, so save writes the new state at the next world save. Callers must go through get so
 * they share the one stored instance.
 */
package com.github.syrabex.troverhaul.mechanics.holy;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class HolyFaithData extends SavedData {
	/**
	 * Key under the overworld data storage; renaming it makes existing worlds load empty state.
	 */
	private static final String DATA_NAME = "troverhaul_holy_faith";

	private final Map<UUID, FollowerRecord> followers = new HashMap<>();
	private final Map<UUID, PatronRecord> patrons = new HashMap<>();
	/**
	 * Grace for non-player deity keys, created lazily by grace() at the deity's system maximum.
	 */
	private final Map<String, Double> systemGrace = new HashMap<>();
	private final Set<String> disabledSystemDeities = new HashSet<>();

	/**
	 * The factory builds an empty instance when nothing is stored, otherwise it passes the stored
	 * tag to load.
	 */
	public static HolyFaithData get(MinecraftServer server) {
		ServerLevel overworld = server.overworld();
		return overworld.getDataStorage().computeIfAbsent(
				new Factory<>(HolyFaithData::new, HolyFaithData::load), DATA_NAME);
	}

	public Optional<FollowerRecord> follower(UUID id) {
		return Optional.ofNullable(followers.get(id));
	}

	public Collection<FollowerRecord> followers() {
		return List.copyOf(followers.values());
	}

	/**
	 * A new follower starts with 0 faith, computation 1 and grace allowed. Switching deity keeps
	 * floor(faith × retention), with retention clamped to 0..1, and re-enables grace; for example
	 * 37 faith at 0.5 keeps 18. Re-declaring the same deity leaves faith alone.
	 */
	public FollowerRecord declare(UUID id, String name, String entityType, boolean player,
			String deityKey, double retention) {
		FollowerRecord record = followers.get(id);
		boolean dirty = false;
		if (record == null) {
			record = new FollowerRecord(id, name, entityType, player, deityKey, 0, 1D, 0L, 0L, true);
			followers.put(id, record);
			dirty = true;
		} else if (!record.deityKey.equals(deityKey)) {
			int retained = Math.max(0, (int) Math.floor(record.faith * Math.max(0D, Math.min(1D, retention))));
			record.faith = retained;
			record.deityKey = deityKey;
			record.graceAllowed = true;
			dirty = true;
		}
		// Fields are compared before being overwritten so an unchanged call does not dirty the
		// data.
		dirty |= !record.name.equals(name) || !record.entityType.equals(entityType) || record.player != player;
		record.name = name;
		record.entityType = entityType;
		record.player = player;
		if (dirty) {
			setDirty();
		}
		return record;
	}


	public boolean removeFollower(UUID id) {
		if (followers.remove(id) == null) {
			return false;
		}
		setDirty();
		return true;
	}

	/**
	 * Adds in long arithmetic and clamps to 0..Integer.MAX_VALUE, so overflow cannot wrap; for
	 * example faith 5 plus -20 gives 0. Unknown ids return 0, and a zero amount returns the faith
	 * unchanged.
	 */
	public int addFaith(UUID id, int amount) {
		FollowerRecord record = followers.get(id);
		if (record == null || amount == 0) {
			return record == null ? 0 : record.faith;
		}
		long next = (long) record.faith + amount;
		record.faith = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, next));
		setDirty();
		return record.faith;
	}

	/**
	 * Computation is floored at 1. lastSeen is always updated, but time alone marks the data dirty
	 * only when the game time moves into another 1200-tick bucket, for example 2399 to 2400.
	 */
	public void updateFollower(UUID id, String name, String entityType, double computation, long gameTime) {
		FollowerRecord record = followers.get(id);
		if (record == null) {
			return;
		}
		double normalizedComputation = Math.max(1D, computation);
		boolean dirty = !record.name.equals(name) || !record.entityType.equals(entityType)
				|| Double.compare(record.computation, normalizedComputation) != 0
				|| record.lastSeen / 1_200L != gameTime / 1_200L;
		record.name = name;
		record.entityType = entityType;
		record.computation = normalizedComputation;
		record.lastSeen = gameTime;
		if (dirty) {
			setDirty();
		}
	}

	/**
	 * A lastPrayer of 0 means never prayed, which is why the stored time is at least 1. A prayer
	 * is refused while fewer than cooldownTicks have passed; for example last 100, now 150 and
	 * cooldown 60 gives false.
	 */
	public boolean markPrayer(UUID id, long gameTime, long cooldownTicks) {
		FollowerRecord record = followers.get(id);
		if (record == null) {
			return false;
		}
		if (record.lastPrayer > 0L && gameTime - record.lastPrayer < cooldownTicks) {
			return false;
		}
		record.lastPrayer = Math.max(1L, gameTime);
		setDirty();
		return true;
	}

	public Optional<PatronRecord> patron(UUID id) {
		return Optional.ofNullable(patrons.get(id));
	}

	public Collection<PatronRecord> patrons() {
		return List.copyOf(patrons.values());
	}

	/**
	 * New patrons start at the given maximum. For a non-negative maximum this also refills an
	 * existing patron to exactly that maximum, because max(grace, M) is at least M before the cap.
	 * Ascending always reactivates the patron and marks the data dirty.
	 */
	public PatronRecord ascendPatron(UUID id, String name, double maximumGrace, double authority) {
		PatronRecord record = patrons.computeIfAbsent(id, ignored ->
				new PatronRecord(id, name, maximumGrace, maximumGrace, authority, true));
		record.name = name;
		record.maximumGrace = Math.max(0D, maximumGrace);
		record.grace = Math.min(record.maximumGrace, Math.max(record.grace, maximumGrace));
		record.authority = Math.max(0D, authority);
		record.active = true;
		setDirty();
		return record;
	}

	/**
	 * Never raises grace; it only trims it to a lowered maximum, for example grace 40 with the
	 * maximum cut to 25 becomes 25. The previous values let it set dirty only on a real change.
	 */
	public void updatePatronStats(UUID id, double maximumGrace, double authority) {
		PatronRecord record = patrons.get(id);
		if (record == null) {
			return;
		}
		double previousMaximum = record.maximumGrace;
		double previousGrace = record.grace;
		double previousAuthority = record.authority;
		record.maximumGrace = Math.max(0D, maximumGrace);
		record.grace = Math.min(record.grace, record.maximumGrace);
		record.authority = Math.max(0D, authority);
		if (Double.compare(previousMaximum, record.maximumGrace) != 0
				|| Double.compare(previousGrace, record.grace) != 0
				|| Double.compare(previousAuthority, record.authority) != 0) {
			setDirty();
		}
	}

	/**
	 * Only the patron a follower currently worships may toggle its access. This marks the data
	 * dirty even when the flag is already at the requested value.
	 */
	public boolean setGraceAccess(UUID patronId, UUID followerId, boolean allowed) {
		FollowerRecord follower = followers.get(followerId);
		if (follower == null || !follower.deityKey.equals(playerKey(patronId))) {
			return false;
		}
		follower.graceAllowed = allowed;
		setDirty();
		return true;
	}

	public void setPatronActive(UUID id, boolean active) {
		PatronRecord record = patrons.get(id);
		if (record != null && record.active != active) {
			record.active = active;
			setDirty();
		}
	}

	/**
	 * A player key returns its patron's grace, or 0 if there is no patron record. Any other key
	 * seeds its pool with max(0, systemMaximum) on first lookup, so this getter can dirty the
	 * data. A later, different maximum does not reset an existing entry.
	 */
	public double grace(String deityKey, double systemMaximum) {
		Optional<UUID> playerPatron = playerPatronId(deityKey);
		if (playerPatron.isPresent()) {
			return patron(playerPatron.get()).map(PatronRecord::grace).orElse(0D);
		}
		Double existing = systemGrace.get(deityKey);
		if (existing != null) {
			return existing;
		}
		double initial = Math.max(0D, systemMaximum);
		systemGrace.put(deityKey, initial);
		setDirty();
		return initial;
	}

	/**
	 * A non-positive amount succeeds without changes. Player grace is spent only from an active
	 * patron that holds at least the amount. System grace goes through grace() first, so an unseen
	 * deity starts full; for example maximum 10 and amount 4 leaves 6.
	 */
	public boolean consumeGrace(String deityKey, double amount, double systemMaximum) {
		if (amount <= 0D) {
			return true;
		}
		Optional<UUID> playerPatron = playerPatronId(deityKey);
		if (playerPatron.isPresent()) {
			PatronRecord patron = patrons.get(playerPatron.get());
			if (patron == null || !patron.active || patron.grace < amount) {
				return false;
			}
			patron.grace -= amount;
		} else {
			double current = grace(deityKey, systemMaximum);
			if (current < amount) {
				return false;
			}
			systemGrace.put(deityKey, current - amount);
		}
		setDirty();
		return true;
	}

	/**
	 * Negative amounts count as 0 and the result is capped at the maximum, so a pool above a
	 * lowered maximum drops to it; for example current 8, amount 5 and maximum 10 gives 10.
	 */
	public void regenerateSystemGrace(String deityKey, double amount, double maximum) {
		double current = grace(deityKey, maximum);
		double next = Math.min(Math.max(0D, maximum), current + Math.max(0D, amount));
		if (Double.compare(current, next) != 0) {
			systemGrace.put(deityKey, next);
			setDirty();
		}
	}

	public void regeneratePatronGrace(UUID id, double amount) {
		PatronRecord patron = patrons.get(id);
		if (patron == null || !patron.active) {
			return;
		}
		double next = Math.min(patron.maximumGrace, patron.grace + Math.max(0D, amount));
		if (Double.compare(patron.grace, next) != 0) {
			patron.grace = next;
			setDirty();
		}
	}

	public boolean isSystemDeityDisabled(ResourceLocation id) {
		return disabledSystemDeities.contains(id.toString());
	}

	public void setSystemDeityDisabled(ResourceLocation id, boolean disabled) {
		boolean changed = disabled ? disabledSystemDeities.add(id.toString())
				: disabledSystemDeities.remove(id.toString());
		if (changed) {
			setDirty();
		}
	}

	/**
	 * Faith, grace access and any system grace stored under oldKey stay as they were.
	 */
	public int migrateDeity(String oldKey, String newKey) {
		int affected = 0;
		for (FollowerRecord follower : followers.values()) {
			if (follower.deityKey.equals(oldKey)) {
				follower.deityKey = newKey;
				affected++;
			}
		}
		if (affected > 0) {
			setDirty();
		}
		return affected;
	}

	/**
	 * Follows the chain of player patrons from the proposed deity through each patron's own
	 * follower record. It finds a cycle on reaching followerId or a repeated patron, and none on
	 * reaching a system deity or a patron with no record. A chain still unresolved after maxLength
	 * + 1 steps counts as a cycle, so with maxLength 0 any proposed patron who follows anyone
	 * already does.
	 */
	public boolean wouldCreateCycle(UUID followerId, String proposedDeityKey, int maxLength) {
		String current = proposedDeityKey;
		Set<UUID> visited = new HashSet<>();
		for (int depth = 0; depth <= maxLength; depth++) {
			Optional<UUID> patronId = playerPatronId(current);
			if (patronId.isEmpty()) {
				return false;
			}
			if (patronId.get().equals(followerId) || !visited.add(patronId.get())) {
				return true;
			}
			FollowerRecord nextFollower = followers.get(patronId.get());
			if (nextFollower == null) {
				return false;
			}
			current = nextFollower.deityKey;
		}
		return true;
	}

	public static String systemKey(ResourceLocation id) {
		return id.toString();
	}

	public static String playerKey(UUID id) {
		return "player:" + id;
	}

	/**
	 * Null keys, other prefixes and malformed UUID text give empty instead of throwing.
	 */
	public static Optional<UUID> playerPatronId(String deityKey) {
		if (deityKey == null || !deityKey.startsWith("player:")) {
			return Optional.empty();
		}
		try {
			return Optional.of(UUID.fromString(deityKey.substring("player:".length())));
		} catch (IllegalArgumentException ignored) {
			return Optional.empty();
		}
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag storedFollowers = new ListTag();
		followers.values().forEach(record -> storedFollowers.add(record.save()));
		tag.put("Followers", storedFollowers);
		ListTag storedPatrons = new ListTag();
		patrons.values().forEach(record -> storedPatrons.add(record.save()));
		tag.put("Patrons", storedPatrons);
		CompoundTag grace = new CompoundTag();
		systemGrace.forEach(grace::putDouble);
		tag.put("SystemGrace", grace);
		ListTag disabled = new ListTag();
		disabledSystemDeities.forEach(id -> disabled.add(StringTag.valueOf(id)));
		tag.put("DisabledSystemDeities", disabled);
		return tag;
	}

	/**
	 * Missing keys read as empty lists or compounds, so an empty tag yields empty data. A
	 * duplicate id in a list keeps the last record.
	 */
	private static HolyFaithData load(CompoundTag tag, HolderLookup.Provider registries) {
		HolyFaithData data = new HolyFaithData();
		ListTag followers = tag.getList("Followers", Tag.TAG_COMPOUND);
		for (int i = 0; i < followers.size(); i++) {
			FollowerRecord record = FollowerRecord.load(followers.getCompound(i));
			data.followers.put(record.id, record);
		}
		ListTag patrons = tag.getList("Patrons", Tag.TAG_COMPOUND);
		for (int i = 0; i < patrons.size(); i++) {
			PatronRecord record = PatronRecord.load(patrons.getCompound(i));
			data.patrons.put(record.id, record);
		}
		CompoundTag grace = tag.getCompound("SystemGrace");
		grace.getAllKeys().forEach(key -> data.systemGrace.put(key, grace.getDouble(key)));
		ListTag disabled = tag.getList("DisabledSystemDeities", Tag.TAG_STRING);
		for (int i = 0; i < disabled.size(); i++) {
			data.disabledSystemDeities.add(disabled.getString(i));
		}
		return data;
	}

	public static final class FollowerRecord {
		private final UUID id;
		private String name;
		private String entityType;
		private boolean player;
		private String deityKey;
		private int faith;
		private double computation;
		private long lastSeen;
		private long lastPrayer;
		private boolean graceAllowed;

		private FollowerRecord(UUID id, String name, String entityType, boolean player, String deityKey,
				int faith, double computation, long lastSeen, long lastPrayer, boolean graceAllowed) {
			this.id = id;
			this.name = name;
			this.entityType = entityType;
			this.player = player;
			this.deityKey = deityKey;
			this.faith = faith;
			this.computation = computation;
			this.lastSeen = lastSeen;
			this.lastPrayer = lastPrayer;
			this.graceAllowed = graceAllowed;
		}

		public UUID id() {
			return id;
		}

		public String name() {
			return name;
		}

		public String entityType() {
			return entityType;
		}

		public boolean player() {
			return player;
		}

		public String deityKey() {
			return deityKey;
		}

		public int faith() {
			return faith;
		}

		public double computation() {
			return computation;
		}

		public long lastSeen() {
			return lastSeen;
		}

		public boolean graceAllowed() {
			return graceAllowed;
		}

		private CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("Id", id);
			tag.putString("Name", name);
			tag.putString("EntityType", entityType);
			tag.putBoolean("Player", player);
			tag.putString("Deity", deityKey);
			tag.putInt("Faith", faith);
			tag.putDouble("Computation", computation);
			tag.putLong("LastSeen", lastSeen);
			tag.putLong("LastPrayer", lastPrayer);
			tag.putBoolean("GraceAllowed", graceAllowed);
			return tag;
		}

		/**
		 * Mirrors updateFollower's floor of 1. A tag with no GraceAllowed loads as allowed, as new
		 * followers are.
		 */
		private static FollowerRecord load(CompoundTag tag) {
			return new FollowerRecord(tag.getUUID("Id"), tag.getString("Name"), tag.getString("EntityType"),
					tag.getBoolean("Player"), tag.getString("Deity"), tag.getInt("Faith"),
					Math.max(1D, tag.getDouble("Computation")), tag.getLong("LastSeen"), tag.getLong("LastPrayer"),
					!tag.contains("GraceAllowed") || tag.getBoolean("GraceAllowed"));
		}
	}

	public static final class PatronRecord {
		private final UUID id;
		private String name;
		private double grace;
		private double maximumGrace;
		private double authority;
		private boolean active;

		private PatronRecord(UUID id, String name, double grace, double maximumGrace,
				double authority, boolean active) {
			this.id = id;
			this.name = name;
			this.grace = grace;
			this.maximumGrace = maximumGrace;
			this.authority = authority;
			this.active = active;
		}

		public UUID id() {
			return id;
		}

		public String name() {
			return name;
		}

		public double grace() {
			return grace;
		}

		public double maximumGrace() {
			return maximumGrace;
		}

		public double authority() {
			return authority;
		}

		public boolean active() {
			return active;
		}

		private CompoundTag save() {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("Id", id);
			tag.putString("Name", name);
			tag.putDouble("Grace", grace);
			tag.putDouble("MaximumGrace", maximumGrace);
			tag.putDouble("Authority", authority);
			tag.putBoolean("Active", active);
			return tag;
		}

		/**
		 * A tag with no Authority defaults to 1. Active reads as false when absent.
		 */
		private static PatronRecord load(CompoundTag tag) {
			return new PatronRecord(tag.getUUID("Id"), tag.getString("Name"),
					tag.getDouble("Grace"), tag.getDouble("MaximumGrace"),
					tag.contains("Authority") ? tag.getDouble("Authority") : 1D,
					tag.getBoolean("Active"));
		}
	}
}
