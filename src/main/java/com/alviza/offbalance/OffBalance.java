/*
 * Serves as the mod's entry point, which NeoForge constructs once with the mod event bus and
 * container. It registers the client config and client hurt-proxy hookup only on the physical
 * client, then the server config and common setup on every side. The ragdoll, combat, offline,
 * corpse, knockout, interaction and command handler classes are attached to the game event bus.
 */
package com.alviza.offbalance;

import com.alviza.offbalance.client.RagdollHurtProxyClient;
import com.alviza.offbalance.combat.RagdollAttacks;
import com.alviza.offbalance.combat.RagdollHurtProxies;
import com.alviza.offbalance.command.OffBalanceCommands;
import com.alviza.offbalance.corpse.DeathCorpses;
import com.alviza.offbalance.offline.OfflineRagdolls;
import com.alviza.offbalance.ragdoll.RagdollKnockback;
import com.alviza.offbalance.ragdoll.RagdollTiltHandler;
import com.alviza.offbalance.unconscious.Knockout;
import com.alviza.offbalance.unconscious.UnconsciousInteraction;
import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(OffBalance.MODID)
public class OffBalance {
	public static final String MODID = "offbalance";
	private static final Logger LOGGER = LogUtils.getLogger();

	public OffBalance(IEventBus modEventBus, ModContainer modContainer) {
		// A dedicated server skips both the client config and the client proxy setup.
		if (FMLEnvironment.dist == Dist.CLIENT) {
			modContainer.registerConfig(ModConfig.Type.CLIENT, OffBalanceConfig.CLIENT_SPEC);
			RagdollHurtProxyClient.init(modEventBus);
		}
		modContainer.registerConfig(ModConfig.Type.SERVER, OffBalanceConfig.SERVER_SPEC);
		// This gets the mod event bus, unlike the handler classes below, which go on the game bus.
		RagdollHurtProxies.init(modEventBus);
		// Passing a Class registers its static event-subscriber methods rather than an instance's.
		NeoForge.EVENT_BUS.register(RagdollTiltHandler.class);
		NeoForge.EVENT_BUS.register(RagdollKnockback.class);
		NeoForge.EVENT_BUS.register(RagdollAttacks.class);
		NeoForge.EVENT_BUS.register(OfflineRagdolls.class);
		NeoForge.EVENT_BUS.register(DeathCorpses.class);
		NeoForge.EVENT_BUS.register(Knockout.class);
		NeoForge.EVENT_BUS.register(UnconsciousInteraction.class);
		NeoForge.EVENT_BUS.register(OffBalanceCommands.class);
	}
}
