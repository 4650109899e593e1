/*
 * Checks FamilyData's static helpers on a fresh skill instance in every test. Adding a known
 * member again keeps one entry, with its first name and saved settings. Removing a member drops
 * its settings, so adding it back starts from the defaults. The tests also check how roles cycle
 * and fall back on unknown names, the default for asking about requests, and which permissions
 * take an ask flag.
 */
package com.github.syrabex.troverhaul.abilities.skillhelpers.family;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import org.junit.jupiter.api.Test;

class FamilyDataTest {
    /**
     * JUnit builds a new test object per test, so each test gets an empty instance and a new
     * member id.
     */
    private final ManasSkillInstance instance = new ManasSkillInstance(new ManasSkill());
    private final UUID member = UUID.randomUUID();

    @Test
    void membersAreUniqueAndRemovalDropsTheirSettings() {
        FamilyData.addMember(instance, member, "Shion");
        FamilyData.saveSettings(instance, FamilyData.settings(instance, member, "Shion")
                .withRole(FamilyData.Role.HEALER).withPermission(FamilyData.Permission.SPIRIT_SUSTAIN, true));
        FamilyData.addMember(instance, member, "Other");
        assertEquals(1, FamilyData.members(instance).size());
        // An empty name is passed, yet the stored name comes back, because the member already
        // exists.
        FamilyData.Settings kept = FamilyData.settings(instance, member, "");
        assertEquals(FamilyData.Role.HEALER, kept.role());
        assertTrue(kept.allowed(FamilyData.Permission.SPIRIT_SUSTAIN));
        assertEquals("Shion", kept.name());

        FamilyData.removeMember(instance, member);
        assertFalse(FamilyData.isMember(instance, member));
        FamilyData.addMember(instance, member, "Shion");
        // After removal and re-adding, the permission is back to its default of off.
        assertFalse(FamilyData.settings(instance, member, "").allowed(FamilyData.Permission.SPIRIT_SUSTAIN));
    }

    @Test
    void rolesCycleAndUnknownNamesFallBack() {
        // The role after BATTERY is PROTECTED.
        assertEquals(FamilyData.Role.PROTECTED, FamilyData.Role.BATTERY.next());
        assertEquals(FamilyData.Role.GUARDIAN, FamilyData.Role.byName("guardian"));
        // A name that matches no role gives PROTECTED.
        assertEquals(FamilyData.Role.PROTECTED, FamilyData.Role.byName("nobody"));
    }

    @Test
    void onlyAidSummonAndManaAskAndRequestsAreAskedByDefault() {
        assertTrue(FamilyData.asksForRequests(instance));
        FamilyData.setAsksForRequests(instance, false);
        assertFalse(FamilyData.asksForRequests(instance));
        FamilyData.Settings settings = FamilyData.settings(instance, member, "Shion");
        // assertSame shows that asking cannot be turned on for SPIRIT_SUSTAIN: withAsk returns the
        // very same settings object.
        assertSame(settings, settings.withAsk(FamilyData.Permission.SPIRIT_SUSTAIN, true));
        assertTrue(settings.withAsk(FamilyData.Permission.MANA, true).asks(FamilyData.Permission.MANA));
        // Emergency also ignores the ask flag, while MANA accepts it.
        assertFalse(settings.withAsk(FamilyData.Permission.EMERGENCY, true).asks(FamilyData.Permission.EMERGENCY));
    }
}
