package com.github.syrabex.troverhaul.client.imitator;

import com.github.syrabex.troverhaul.Troverhaul;
import com.github.syrabex.troverhaul.client.imitator.animation.DisguiseAnimationAdapter;
import com.github.syrabex.troverhaul.client.imitator.animation.DisguiseAnimationAdapters;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * 客户端仿盗术伪装渲染。
 *
 * <p>本类只在 NeoForge 事件点做伪装渲染调度，不发包，也不修改真实玩家状态。</p>
 */
@OnlyIn(Dist.CLIENT)
public class ImitatorDisguiseRenderer {

    /**
     * Cache keyed by the real player's UUID; each entry keeps the inputs its fake entity was built
     * from, so getOrCreate can detect a changed disguise.
     */
    private static final Map<UUID, CacheEntry> CACHE = new HashMap<>();

    /**
     * Build inputs plus the fake entity and its animation adapter; skin and cape hold the same
     * arrays as the Disguise record and are compared by content.
     */
    private static final class CacheEntry {
        final EntityType<?> type;
        final boolean playerDisguise;
        final Entity entity;
        final CompoundTag entityData;
        final byte[] skin;
        final byte[] cape;
        final String model;
        final DisguiseAnimationAdapter animationAdapter;
        /**
         * Player tickCount at the last animation step; -1 matches no tick, so the first frame
         * after creation always advances.
         */
        int lastAnimatedPlayerTick = -1;
        CacheEntry(EntityType<?> type, boolean playerDisguise, Entity entity, CompoundTag entityData, byte[] skin, byte[] cape, String model, DisguiseAnimationAdapter animationAdapter) {
            this.type = type;
            this.playerDisguise = playerDisguise;
            this.entity = entity;
            this.entityData = entityData;
            this.skin = skin;
            this.cape = cape;
            this.model = model;
            this.animationAdapter = animationAdapter;
        }
    }

    @SubscribeEvent
    public void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        Optional<ImitatorClientState.Disguise> disguiseOpt = ImitatorClientState.get(player);
        // Dropping the cache here keeps a stale fake entity from being reused if the same player
        // is disguised again later.
        if (disguiseOpt.isEmpty()) {
            CACHE.remove(player.getUUID());
            return;
        }
        ImitatorClientState.Disguise disguise = disguiseOpt.get();
        CacheEntry entry = getOrCreate(player, disguise);
        // Null means no level or no entity could be built; the event is not canceled, so the real
        // player is drawn.
        if (entry == null) {
            return;
        }
        Entity disguised = entry.entity;
        // advanceFakeTick always returns true, so in practice only a pose sync failure removes the
        // entry here, and that happens before the event is canceled.
        if (!advanceFakeTick(entry, player) || !syncPose(entry, player, event.getPartialTick())) {
            CACHE.remove(player.getUUID());
            return;
        }
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource buffer = event.getMultiBufferSource();
        // Without a buffer nothing can be drawn, so the event stays uncanceled and the player
        // renders normally.
        if (buffer == null) {
            return;
        }
        // The pop in finally keeps the pose stack balanced even when the dispatcher throws.
        poseStack.pushPose();
        boolean shadowWasDisabled = false;
        try {
            // Canceling first skips the real player model; the catch block reverses it so a failed
            // draw still shows the player.
            event.setCanceled(true);
            // The flag lets finally re-enable shadows only when this method turned them off.
            dispatcher.setRenderShadow(false);
            shadowWasDisabled = true;
            entry.animationAdapter.beforeRender(disguised, player, event.getPartialTick());
            // Drawn at offset zero relative to the pose stack the player render was given, with
            // the yaw that syncPose set on the fake entity.
            dispatcher.render(disguised,
                    0.0, 0.0, 0.0,
                    disguised.getYRot(),
                    event.getPartialTick(),
                    poseStack,
                    buffer,
                    event.getPackedLight());
        } catch (Throwable t) {
            // 伪装渲染失败时回退到原生玩家渲染。
            CACHE.remove(player.getUUID());
            event.setCanceled(false);
            Troverhaul.LOGGER.warn("Imitator disguise renderer failed for {} as {}; falling back to normal player rendering.",
                    player.getGameProfile().getName(),
                    disguise.type() == null ? "player" : disguise.type().toString(),
                    t);
        } finally {
            if (shadowWasDisabled) {
                dispatcher.setRenderShadow(true);
            }
            poseStack.popPose();
        }
    }

    @SubscribeEvent
    public void onRenderNameTag(RenderNameTagEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Player player)) {
            return;
        }
        Optional<ImitatorClientState.Disguise> disguiseOpt = ImitatorClientState.get(player);
        // Only player disguises change the name tag; entity disguises keep the default tag
        // handling.
        if (disguiseOpt.isEmpty() || !disguiseOpt.get().playerDisguise()) {
            return;
        }
        CacheEntry entry = CACHE.get(player.getUUID());
        // The entry exists only after a first render; until then the real name tag is left
        // unchanged.
        if (entry != null && entry.entity instanceof Player fakePlayer) {
            // 玩家伪装沿用伪装目标名称。
            event.setContent(Objects.requireNonNull(fakePlayer.getDisplayName()));
        }
    }

    @SubscribeEvent
    public void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Both the cache and the disguise records are emptied, so no fake entity or disguise
        // carries over to the next connection.
        CACHE.clear();
        ImitatorClientState.clearAll();
    }

    @SubscribeEvent
    public void onEntityLeave(EntityLeaveLevelEvent event) {
        // Leave events from the server-side level are ignored.
        if (!event.getLevel().isClientSide()) {
            return;
        }
        // A player leaving the client level loses its disguise record too, so it shows undisguised
        // until a new record arrives.
        if (event.getEntity() instanceof Player player) {
            CACHE.remove(player.getUUID());
            ImitatorClientState.clear(player.getUUID());
        }
    }

    /**
     * Reuses the cached entity only when every build input matches: type by identity, NBT and
     * model by equals, skin and cape by array content. For example, a new skin array with
     * different bytes fails Arrays.equals and forces a rebuild.
     */
    private static CacheEntry getOrCreate(Player source, ImitatorClientState.Disguise disguise) {
        UUID id = source.getUUID();
        CacheEntry existing = CACHE.get(id);
        CompoundTag disguiseData = disguise.disguiseNbt();
        if (existing != null
                && existing.type == disguise.type()
                && existing.playerDisguise == disguise.playerDisguise()
                && Objects.equals(existing.entityData, disguiseData)
                && Arrays.equals(existing.skin, disguise.skinBytes())
                && Arrays.equals(existing.cape, disguise.capeBytes())
                && Objects.equals(existing.model, disguise.skinModel())) {
            return existing;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // With no level yet it returns null and leaves the cache untouched.
        if (level == null) {
            return null;
        }
        EntityType<?> type = disguise.type();
        Entity created;
        if (disguise.playerDisguise()) {
            // 玩家伪装直接构造 RemotePlayer，不能走 EntityType#create(level)。
            created = createPlayerDisguise(mc, source, disguiseData, disguise.skinBytes(), disguise.capeBytes(), disguise.skinModel());
        } else {
            created = type == null ? null : type.create(level);
        }
        // Creation failed, so any old entry is dropped rather than shown for the new disguise.
        if (created == null) {
            CACHE.remove(id);
            return null;
        }
        // Player disguises read their NBT in createPlayerDisguise, so only entity disguises load
        // it here, over the freshly created entity.
        if (disguiseData != null && created instanceof Entity && !disguise.playerDisguise()) {
            // Working on a copy keeps the added id and UUID out of the disguise's tag, which is
            // compared again on later frames.
            CompoundTag loadTag = disguiseData.copy();
            // Fills in the registry key of the type when the tag has no id.
            if (!loadTag.contains("id") && type != null) {
                ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                if (key != null) {
                    loadTag.putString("id", key.toString());
                }
            }
            // Puts a fresh random UUID into the tag when it stores none.
            if (!loadTag.hasUUID("UUID")) {
                loadTag.putUUID("UUID", UUID.randomUUID());
            }
            // On failure the entity keeps its created state and the new entry is still cached
            // below; only the previous entry is removed here.
            try {
                created.load(loadTag);
            } catch (Throwable t) {
                // 加载失败时保留默认的客户端实体状态。
                CACHE.remove(id);
                Troverhaul.LOGGER.warn("Imitator could not load disguise NBT for {}; using default client entity state.",
                        type == null ? "unknown" : type.toString(),
                        t);
            }
        }
        // The fake entity is only rendered, so gravity and physics are off and its custom name is
        // hidden.
        created.setNoGravity(true);
        created.noPhysics = true;
        created.setInvisible(false);
        created.setCustomName(null);
        if (created instanceof LivingEntity living) {
            living.setCustomNameVisible(false);
        }
        // The tag is copied again so the cached snapshot is separate from the record's tag; the
        // adapter is chosen from the type and the player-disguise flag.
        CacheEntry entry = new CacheEntry(
                type,
                disguise.playerDisguise(),
                created,
                disguiseData == null ? null : disguiseData.copy(),
                disguise.skinBytes(),
                disguise.capeBytes(),
                disguise.skinModel(),
                DisguiseAnimationAdapters.resolve(type, disguise.playerDisguise()));
        // The adapter sees the tag as stored in the disguise, without the id and UUID added for
        // loading.
        entry.animationAdapter.onCreated(created, source, disguiseData);
        CACHE.put(id, entry);
        return entry;
    }

    /**
     * Frames run several times per tick, so the tick counter gate makes animation advance once per
     * player tick; at 60 frames and 20 ticks a second, about three frames share one tick and only
     * the first steps the animation. Failures are logged at debug level and still return true, so
     * rendering continues.
     */
    private static boolean advanceFakeTick(CacheEntry entry, Player player) {
        if (entry.lastAnimatedPlayerTick == player.tickCount) {
            return true;
        }
        entry.lastAnimatedPlayerTick = player.tickCount;
        try {
            entry.animationAdapter.beforeFakeTick(entry.entity, player);
            // The fake walk animation is driven by the real player's walk speed.
            if (entry.entity instanceof LivingEntity living) {
                // 按玩家的步行速度推进伪实体的步行动画。
                living.walkAnimation.update(player.walkAnimation.speed(), 1.0F);
            }
            entry.animationAdapter.afterFakeTick(entry.entity, player);
            return true;
        } catch (Throwable t) {
            // fake tick 失败时仍继续同步姿态并渲染。
            Troverhaul.LOGGER.debug("Imitator fake entity tick failed for {}; continuing with pose sync.",
                    entry.type == null ? "player" : entry.type.toString(),
                    t);
            return true;
        }
    }

    /**
     * Any throwable during sync returns false, which makes onRenderPlayer drop the entry and let
     * the normal player render run.
     */
    private static boolean syncPose(CacheEntry entry, Player player, float partial) {
        try {
            Entity fake = entry.entity;
            syncPoseUnsafe(fake, player, partial);
            entry.animationAdapter.afterBasePoseSync(fake, player, partial);
            return true;
        } catch (Throwable t) {
            // 严重兼容失败时停止渲染 fake entity；缓存条目会在后续重建。
            Troverhaul.LOGGER.warn("Imitator failed to sync disguise pose for {}; falling back to normal player rendering.",
                    entry.entity.getType().toString(),
                    t);
            return false;
        }
    }

    /**
     * Interpolates position and rotations at the partial tick, then sets the old-value fields to
     * the player's previous tick values. For example, with partial 0.5, xo 10 and x 11, the fake
     * entity sits at 10.5 with xOld 10.
     */
    private static void syncPoseUnsafe(Entity fake, Player player, float partial) {
        double x = Mth.lerp(partial, player.xo, player.getX());
        double y = Mth.lerp(partial, player.yo, player.getY());
        double z = Mth.lerp(partial, player.zo, player.getZ());
        float yaw = Mth.lerp(partial, player.yRotO, player.getYRot());
        float pitch = Mth.lerp(partial, player.xRotO, player.getXRot());
        float body = Mth.lerp(partial, player.yBodyRotO, player.yBodyRot);
        float head = Mth.lerp(partial, player.yHeadRotO, player.yHeadRot);

        // Previous values are read before moveTo, which writes to the fake entity and not to the
        // player.
        double prevX = player.xo;
        double prevY = player.yo;
        double prevZ = player.zo;
        float prevYaw = player.yRotO;
        float prevPitch = player.xRotO;
        float prevBody = player.yBodyRotO;
        float prevHead = player.yHeadRotO;

        // moveTo places the entity; the old positions written after it match the player's previous
        // tick.
        fake.moveTo(x, y, z, yaw, pitch);
        fake.xOld = prevX;
        fake.yOld = prevY;
        fake.zOld = prevZ;
        // Walk distances are copied so walk-based limb motion follows the player.
        fake.walkDistO = player.walkDistO;
        fake.walkDist = player.walkDist;
        fake.moveDist = player.moveDist;
        Vec3 motion = player.getDeltaMovement();
        if (motion != null) {
            fake.setDeltaMovement(motion);
        }
        // Copying tickCount ties any age-driven animation to the player's age.
        fake.tickCount = player.tickCount;
        // Invisibility follows the real player and overrides the setInvisible(false) from
        // creation.
        fake.setInvisible(player.isInvisible());
        fake.noPhysics = true;
        fake.setNoGravity(true);

        // Body and head rotation exist only on living entities.
        if (fake instanceof LivingEntity living) {
            living.setYBodyRot(body);
            living.setYHeadRot(head);
            living.yRotO = prevYaw;
            living.xRotO = prevPitch;
            living.yHeadRotO = prevHead;
            living.yBodyRotO = prevBody;
            living.setCustomNameVisible(false);
            syncLivingExtras(living, player);
        }
    }

    private static void syncLivingExtras(LivingEntity fake, Player player) {
        // Swing, attack, hurt and death timers are copied so arm swings, hurt flashes and death
        // animations match the player.
        fake.swinging = player.swinging;
        fake.swingingArm = player.swingingArm;
        fake.swingTime = player.swingTime;
        fake.oAttackAnim = player.oAttackAnim;
        fake.attackAnim = player.attackAnim;
        fake.hurtTime = player.hurtTime;
        fake.hurtDuration = player.hurtDuration;
        fake.deathTime = player.deathTime;
        fake.setShiftKeyDown(player.isShiftKeyDown());
        Pose pose = player.getPose();
        boolean swimPose = pose == Pose.SWIMMING;
        Pose prevPose = fake.getPose();
        // Swimming is set when the player is visually swimming, swimming, or in the swimming pose.
        fake.setSwimming(player.isVisuallySwimming() || player.isSwimming() || swimPose);
        fake.setSprinting(player.isSprinting());
        fake.setPose(pose);
        // Dimensions are refreshed only when the pose changes, not on every frame.
        if (prevPose != pose) {
            // 仅在姿态切换时刷新尺寸。
            fake.refreshDimensions();
        }

        // Each slot gets a copy of the player's stack, so the fake entity never holds the player's
        // own item objects.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            fake.setItemSlot(slot, player.getItemBySlot(slot).copy());
        }

        // Bob values are copied only when the fake entity is itself a player.
        if (fake instanceof Player fakePlayer) {
            fakePlayer.oBob = player.oBob;
            fakePlayer.bob = player.bob;
        }
    }

    /**
     * Uses the profile from the disguise NBT, or the real player's profile when the NBT has none.
     * Textures are registered from the given bytes, and a missing or unreadable image gives null
     * for that texture.
     */
    private static Player createPlayerDisguise(Minecraft mc, Player source,
                                               CompoundTag disguiseData, byte[] skinBytes, byte[] capeBytes, String skinModel) {
        ClientLevel clientLevel = mc.level;
        if (clientLevel == null) {
            return null;
        }
        GameProfile profile = profileFromNbt(disguiseData);
        if (profile == null) {
            profile = source.getGameProfile();
        }
        // Only without custom skin bytes is the session service asked for profile textures.
        if (skinBytes == null || skinBytes.length == 0) {
            ensureProfileTextures(mc, profile);
        }
        RemotePlayer remote = new ImitatorFakePlayer(clientLevel, profile, null,
                registerTexture(skinBytes, profile.getId(), "skin"),
                registerTexture(capeBytes, profile.getId(), "cape"),
                skinModel);
        remote.setCustomNameVisible(false);
        remote.setInvisible(false);
        remote.noPhysics = true;
        remote.setNoGravity(true);
        // A DisplayName string in the NBT becomes the fake player's custom name.
        if (disguiseData != null && disguiseData.contains("DisplayName", Tag.TAG_STRING)) {
            remote.setCustomName(Component.literal(disguiseData.getString("DisplayName")));
        }
        return remote;
    }

    /**
     * The texture id comes from the kind and the profile UUID, for example
     * troverhaul:imitator/skin/ followed by the UUID, so rebuilding the same profile registers
     * under the same id. Empty or null bytes and any read failure give null.
     */
    private static ResourceLocation registerTexture(byte[] bytes, UUID uuid, String kind) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            NativeImage image = NativeImage.read(new ByteArrayInputStream(bytes));
            DynamicTexture tex = new DynamicTexture(image);
            String path = "imitator/" + kind + "/" + (uuid == null ? UUID.randomUUID() : uuid);
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("troverhaul", path);
            Minecraft.getInstance().getTextureManager().register(id, tex);
            return id;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads the name and UUID; without a UUID but with a name it derives the offline-mode UUID
     * from "OfflinePlayer:" plus the name, and with neither it returns null. An empty name with a
     * stored UUID becomes "Player".
     */
    private static GameProfile profileFromNbt(CompoundTag disguiseData) {
        if (disguiseData == null) {
            return null;
        }
        // The profile data may sit in a nested "Profile" compound or directly at the top level of
        // the tag.
        CompoundTag profileTag = disguiseData.contains("Profile", Tag.TAG_COMPOUND)
                ? disguiseData.getCompound("Profile")
                : disguiseData;
        String name = profileTag.getString("Name");
        UUID uuid = profileTag.hasUUID("UUID") ? profileTag.getUUID("UUID") : null;
        if (uuid == null && !name.isEmpty()) {
            uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        if (uuid == null) {
            return null;
        }
        GameProfile profile = new GameProfile(uuid, name.isEmpty() ? "Player" : name);
        // Each Props entry must be a compound. A missing Signature
        // becomes null, which makes an unsigned property.
        if (profileTag.contains("Props", Tag.TAG_LIST)) {
            // Key is the multimap key under which the property is stored, and Name is the
            // property's own name.
            ListTag props = profileTag.getList("Props", Tag.TAG_COMPOUND);
            for (int i = 0; i < props.size(); i++) {
                CompoundTag p = props.getCompound(i);
                String key = p.getString("Key");
                String propName = p.getString("Name");
                String value = p.getString("Value");
                String sig = p.contains("Signature", Tag.TAG_STRING) ? p.getString("Signature") : null;
                profile.getProperties().put(key, new Property(propName, value, sig));
            }
        }
        return profile;
    }

    /**
     * Does nothing when the profile already has textures. Otherwise the fetch runs in the
     * background and the textures are later added to this same profile object, which the fake
     * player already holds, so a skin can appear after creation. The check inside the callback
     * avoids adding textures twice, and exceptionally discards fetch errors.
     */
    private static void ensureProfileTextures(Minecraft mc, GameProfile profile) {
        if (profile.getProperties().containsKey("textures")) {
            return;
        }
        try {
            // The profile is fetched off the render thread, and its textures are copied into the
            // given profile on the client thread.
            UUID id = profile.getId();
            if (id != null) {
                CompletableFuture.supplyAsync(() -> mc.getMinecraftSessionService().fetchProfile(id, true), Util.backgroundExecutor())
                        .thenAcceptAsync(result -> {
                            if (result != null && !profile.getProperties().containsKey("textures")) {
                                profile.getProperties().putAll("textures", result.profile().getProperties().get("textures"));
                            }
                        }, mc)
                        .exceptionally(t -> null);
            }
        } catch (Exception ignored) {
            // 获取失败时忽略。
        }
    }
}
