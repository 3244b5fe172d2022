/*
 * Checks that loading the mod through the launcher registers everything it needs. That covers its
 * server and client config specs with their defaults, the hurt-proxy entity type in the registry
 * with default attributes and a renderer that draws nothing, and the root of its command tree on
 * the running server. It runs against the server HostTest starts before each test, so the command
 * check sees the dispatcher of a live server.
 */
package com.alviza.offbalance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alviza.offbalance.combat.RagdollHurtProxies;

import host.Launcher;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;

import org.junit.jupiter.api.Test;

/** J1: loading registers the configs, the hurt-proxy entity type with its attributes and renderer, and the commands. */
class ModLoadTest extends HostTest {
    @Test
    void loadingRegistersConfigsEntityRendererAndCommands() throws Exception {
        // HostTest's setup has already called loadMods; the first container it returns is expected
        // to be this mod.
        ModContainer mod = Launcher.loadMods().get(0);
        assertEquals("offbalance", mod.getModId());
        assertTrue(mod.getConfigs().containsKey(ModConfig.Type.SERVER) && mod.getConfigs().containsKey(ModConfig.Type.CLIENT));
        // These two values are the spec defaults, so this fails if a default changes.
        assertEquals(50.0, OffBalanceConfig.SERVER.ragdollAngle.get());
        assertEquals(3.0, OffBalanceConfig.CLIENT.smoothSpeed.get());

        var type = RagdollHurtProxies.HURT_PROXY.get();
        assertEquals(type, BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("offbalance:ragdoll_hurt_proxy")));
        assertTrue(DefaultAttributes.hasSupplier(type));
        // Creating a renderer from the registered provider shows the type has a client renderer
        // and that it is a NoopRenderer.
        assertInstanceOf(NoopRenderer.class, EntityRenderers.get(type).create(new EntityRendererProvider.Context()));

        // Brigadier's getChild returns null when no literal of that name was registered under the
        // root.
        assertNotNull(server.getCommands().getDispatcher().getRoot().getChild("offbalance"));
    }
}
