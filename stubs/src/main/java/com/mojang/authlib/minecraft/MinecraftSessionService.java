// Stand-in for Mojang authlib's MinecraftSessionService: looks up profiles on a session server.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;

import java.util.UUID;

/**
 * Only fetchProfile is declared; authlib's interface also declares joining and textures lookups.
 */
public interface MinecraftSessionService {
    /** Gives null when the session server does not know the profile (or cannot be reached). */
    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);

    /** A session service with no session server behind it (offline mode): it never finds a profile. */
    MinecraftSessionService OFFLINE = (profileId, requireSecure) -> null;
}
