// Stand-in for Minecraft's GameTestHelper: runs a game test by ticking the server until it succeeds, fails or times out.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;

public class GameTestHelper {
    private final ServerLevel level;
    private final List<Runnable> tickers = new ArrayList<>();
    private boolean succeeded;

    private GameTestHelper(ServerLevel level) {
        this.level = level;
    }

    /** Runs the test on the level's server; null when it succeeded, else why it failed or that it timed out. */
    public static String run(ServerLevel level, int timeoutTicks, Consumer<GameTestHelper> test) {
        GameTestHelper helper = new GameTestHelper(level);
        try {
            test.accept(helper);
            for (int tick = 0; !helper.succeeded && tick < timeoutTicks; tick++) {
                level.getServer().tickServer();
                for (Runnable ticker : List.copyOf(helper.tickers)) {
                    if (!helper.succeeded) ticker.run();
                }
            }
        } catch (GameTestAssertException e) {
            return e.getMessage();
        }
        return helper.succeeded ? null : "timed out after " + timeoutTicks + " ticks";
    }

    public ServerLevel getLevel() {
        return level;
    }

    public void onEachTick(Runnable ticker) {
        tickers.add(ticker);
    }

    public void succeed() {
        succeeded = true;
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }
}
