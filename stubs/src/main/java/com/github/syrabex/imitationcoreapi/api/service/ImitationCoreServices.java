// Replacement for the Imitation Core API's ImitationCoreServices: hands out each player's Imitator controller.
package com.github.syrabex.imitationcoreapi.api.service;

import com.github.syrabex.imitationcoreapi.api.imitator.ImitatorSkillController;
import com.github.syrabex.imitationcoreapi.impl.ImitatorSession;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public final class ImitationCoreServices {
    public static final String MOD_ID = "imitationcoreapi";
    private static final Map<UUID, ImitatorSession> SESSIONS = new ConcurrentHashMap<>();

    private ImitationCoreServices() {
    }

    /** The player's controller; its session (forms, transformation, replicas) lives as long as the server. */
    public static ImitatorSkillController imitatorSkills(ServerPlayer player) {
        return SESSIONS.computeIfAbsent(player.getUUID(), id -> new ImitatorSession());
    }
}
