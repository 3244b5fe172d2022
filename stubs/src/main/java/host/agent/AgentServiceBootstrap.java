// Stand-in host: Mixin's bootstrap service entry for the agent's Mixin service.
package host.agent;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class AgentServiceBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "StandInHost";
    }

    @Override
    public String getServiceClassName() {
        return AgentMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
        // nothing to set up: everything is on the plain class path
    }
}
