package com.alviza.offbalance.client;

import com.alviza.offbalance.combat.RagdollHurtProxies;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client half of the hurt-proxy wiring: registers a {@link NoopRenderer} for the invisible proxy
 * entity.
 */
public final class RagdollHurtProxyClient {
    private RagdollHurtProxyClient() {
    }

    public static void init(IEventBus modBus) {
        // Renderer registration fires on the mod bus, not the game bus.
        modBus.addListener(RagdollHurtProxyClient::registerRenderers);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Every entity type needs a client renderer. NoopRenderer draws nothing, which fits the
        // invisible proxy.
        event.registerEntityRenderer(RagdollHurtProxies.HURT_PROXY.get(), NoopRenderer::new);
    }
}
