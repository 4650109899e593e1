// Stand-in for Mojang authlib's ProfileResult: a profile fetched from the session server.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

/**
 * Holds only the profile; authlib's record also carries its profile actions.
 */
public record ProfileResult(GameProfile profile) {
}
