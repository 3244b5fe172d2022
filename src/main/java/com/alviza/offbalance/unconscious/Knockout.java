package com.alviza.offbalance.unconscious;

import com.alviza.offbalance.OffBalanceConfig;
import com.alviza.offbalance.ragdoll.RagdollTiltHandler;
import com.alviza.offbalance.ragdoll.Unconsciousness;
import com.mojang.logging.LogUtils;

import dev.leo.sableplayerragdoll.api.RagdollAPI;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;

/** Knocks players out instead of killing them, and wakes them up again. */
public final class Knockout {
    private Knockout() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The last damage dealt to each player. */
    private static final Map<UUID, Float> LAST_DAMAGE = new ConcurrentHashMap<>();

    /** Players we have given blindness to. Needed because blindness may have other sources to clear. */
    private static final Set<UUID> BLINDED = ConcurrentHashMap.newKeySet();

    /** Players who may wake early once healed enough, not only by the timer. */
    private static final Set<UUID> HEAL_WAKE_ELIGIBLE = ConcurrentHashMap.newKeySet();

    /** Duration of the blindness applied while unconscious. */
    private static final int BLINDNESS_DURATION_TICKS = 100;

    /** Blindness re-apply threshold before the next application. */
    private static final int BLINDNESS_REFRESH_BELOW_TICKS = 60;

    /** Records the damage dealt to a ServerPlayer. */
    @SubscribeEvent
    public static void onDamagePost(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Holds the amount after the event's changes. onDeath reads and removes it.
        LAST_DAMAGE.put(player.getUUID(), event.getNewDamage());
    }

    /** Knocks the player out instead of letting them die, if eligible. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        // At LOW priority, normal-priority death listeners run first. onDeathFinal at LOWEST runs
        // after this.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide()) return;
        // Removed whether or not a knockout follows, so old damage never decides a later death.
        Float damage = LAST_DAMAGE.remove(player.getUUID());

        if (!shouldKnockOut(player, event.getSource(), damage)) return;

        knockOut(player);
        // Cancel the death event so the player survives.
        event.setCanceled(true);
    }

    /** True if this death should become a knockout. */
    public static boolean shouldKnockOut(ServerPlayer player, DamageSource source, Float damage) {
        // A player who is already unconscious dies for real. So does damage that bypasses
        // invulnerability, or any death with no recorded damage.
        if (!OffBalanceConfig.SERVER.knockoutInsteadOfDeath.get()) return false;
        if (Unconsciousness.isUnconscious(player)) return false;
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        float maxHealth = player.getMaxHealth();
        if (maxHealth <= 0 || damage == null) return false;
        // For example, with max health 20 and fraction 0.5, a final hit of 10 or less knocks out
        // and a larger one kills.
        return damage <= maxHealth * OffBalanceConfig.SERVER.knockoutDamageFraction.get();
    }

    /** Knocks the player out instead of killing them. */
    public static void knockOut(ServerPlayer player) {
        OffBalanceConfig.Server cfg = OffBalanceConfig.SERVER;
        // Clamp to this player's max so the configured health can't exceed it
        player.setHealth((float) Math.min(cfg.knockoutHealth.get(), player.getMaxHealth()));
        player.clearFire();
        player.getCombatTracker().recheckStatus();
        
        // A non-positive duration means no timed wake-up.
        long wakeAt = cfg.knockoutSeconds.get() <= 0
                ? 0
                : player.serverLevel().getGameTime() + cfg.knockoutSeconds.get() * 20L;
        Unconsciousness.setUnconsciousUntil(player, wakeAt);
        // Knocked-out players may also wake once healed enough.
        HEAL_WAKE_ELIGIBLE.add(player.getUUID());

        // Knock them over, reusing the normal launch options.
        if (!RagdollAPI.isRagdolled(player)) {
            RagdollAPI.launch(player, Vec3.ZERO, RagdollTiltHandler.launchOptions(player));
        }
        LOGGER.debug("[OffBalance] {} was knocked out instead of killed.", player.getGameProfile().getName());
    }

    /** Forgets the player when a death actually goes through. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeathFinal(LivingDeathEvent event) {
        // On the NeoForge bus, listeners that don't ask for canceled events skip them. So this
        // runs only when the death is not canceled.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        forget(player.getUUID());
    }

    /** Keep the knocked out player out until woken, apply the blindness visual and check for early wake if HP restored. */
    @SubscribeEvent
    public static void onPlayerPostTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide()) return;

        // Only blindness this class applied is removed.
        if (!Unconsciousness.isUnconscious(player)) {
            clearBlindness(player);
            return;
        }
        // The timer or enough healing wakes the player. Healing only counts for players knocked
        // out here.
        if (Unconsciousness.wakeDue(player.getUUID(), player.serverLevel().getGameTime())
                || (HEAL_WAKE_ELIGIBLE.contains(player.getUUID()) && healedEnoughToWake(player))) {
            wakeUp(player);
            return;
        }
        // Still out: keep the blindness visual if configured.
        if (OffBalanceConfig.SERVER.unconsciousBlindness.get()) applyBlindness(player);
        else clearBlindness(player);
    }

    private static boolean healedEnoughToWake(ServerPlayer player) {
        double fraction = OffBalanceConfig.SERVER.wakeHealthFraction.get();
        // A non-positive fraction turns off waking by healing. With max 20 and fraction 0.5, the
        // player wakes at 10 HP. If knockout health already reaches that, they wake on the next
        // tick.
        if (fraction <= 0) return false;
        float maxHealth = player.getMaxHealth();
        return maxHealth > 0 && player.getHealth() >= maxHealth * fraction;
    }

    /** Wakes the player up. */
    public static void wakeUp(ServerPlayer player) {
        // This does not end the ragdoll.
        Unconsciousness.setUnconscious(player, false);
        HEAL_WAKE_ELIGIBLE.remove(player.getUUID());
        clearBlindness(player);
    }

    /** Refreshes the blindness before it runs out. */
    private static void applyBlindness(ServerPlayer player) {
        MobEffectInstance current = player.getEffect(MobEffects.BLINDNESS);
        // Re-applied only once 60 or fewer ticks remain, so the 100-tick effect is refreshed about
        // every 40 ticks and never lapses.
        if (current != null && current.getDuration() > BLINDNESS_REFRESH_BELOW_TICKS) return;

        // Amplifier 0, ambient, with no particles or icon.
        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, BLINDNESS_DURATION_TICKS, 0, true, false, false));
        BLINDED.add(player.getUUID());
    }

    /** Removes the blindness we applied. */
    private static void clearBlindness(ServerPlayer player) {
        // Removes blindness only if this class recorded applying it.
        if (BLINDED.remove(player.getUUID())) player.removeEffect(MobEffects.BLINDNESS);
    }

    /** Forget the player on leave. */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) forget(player.getUUID());
    }

    /** Drops a player from any shared tracker. */
    private static void forget(UUID playerId) {
        LAST_DAMAGE.remove(playerId);
        BLINDED.remove(playerId);
        HEAL_WAKE_ELIGIBLE.remove(playerId);
        Unconsciousness.clear(playerId);
    }
}
