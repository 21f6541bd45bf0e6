package dragon.addons.blockproxy.example;

import dragon.addons.blockproxy.ApiManager;
import dragon.addons.blockproxy.TileEntityBlockProxy;
import dragon.addons.blockproxy.core.BlockProxyTweaker;

import java.net.URL;

import net.minecraft.launchwrapper.LaunchClassLoader;

/**
 * Does the launcher's part and no more, then what another mod would do with the block proxy.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        LaunchClassLoader loader = new LaunchClassLoader(new URL[0]);
        new BlockProxyTweaker().injectIntoClassLoader(loader);
        // The mod's code runs inside the loader, as the game's classes do, so it shares ApiManager with the proxy.
        ((Runnable) loader.loadClass(Mod.class.getName()).newInstance()).run();
    }

    public interface Energy {
        int extract(int amount, boolean simulate);

        String describe(String side, double load);

        void reset();
    }

    public static class Mod implements Runnable {

        @Override
        public void run() {
            // Registered before the proxy's class is loaded, so the proxy implements it.
            ApiManager.registerInterface(Energy.class);
            TileEntityBlockProxy tile = new TileEntityBlockProxy();
            print("unlinked", (Energy) tile);
            tile.setLinked(new Battery());
            print("linked", (Energy) tile);
        }

        private void print(String state, Energy api) {
            System.out.println(state + ": extract(40, false) = " + api.extract(40, false));
            System.out.println(state + ": extract(90, true) = " + api.extract(90, true));
            System.out.println(state + ": describe(\"north\", 0.25) = " + api.describe("north", 0.25));
            api.reset();
            System.out.println(state + ": reset() returned");
        }
    }

    // Stands for another mod's tile that the proxy is linked to.
    public static class Battery implements Energy {

        private int stored = 100;

        @Override
        public int extract(int amount, boolean simulate) {
            int taken = Math.min(amount, stored);
            if (!simulate) {
                stored -= taken;
            }
            return taken;
        }

        @Override
        public String describe(String side, double load) {
            return side + ": " + stored + " stored, load " + load;
        }

        @Override
        public void reset() {
            System.out.println("battery: reset from " + stored);
            stored = 100;
        }
    }
}
