/*
 * Holds the list of skill IDs that Carnation may not grant, saved under
 * troverhaul/carnation_transfer and marked to sync to clients.
 */
package com.github.syrabex.troverhaul.config;

import io.github.manasmods.manascore.config.api.Comment;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.SyncToClient;

import java.util.List;

@SyncToClient
public final class CarnationTransferConfig extends ManasConfig {
    /**
     * Defaults to an empty list, so nothing is blacklisted until entries are configured.
     */
    @Comment("Skill IDs Carnation cannot grant. Use exact namespace:path IDs, including skills from other mods. Example: othermod:some_unique_skill")
    public List<String> skillBlacklist = List.of();

    @Override
    public String getFileName() {
        return "troverhaul/carnation_transfer";
    }
}
