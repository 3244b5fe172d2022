// Stand-in for FML's FMLEnvironment: the physical side, CLIENT unless -Dfml.dist=DEDICATED_SERVER.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static final Dist dist = Dist.valueOf(System.getProperty("fml.dist", "CLIENT"));

    private FMLEnvironment() {
    }
}
