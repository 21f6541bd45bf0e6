/*
 * Checks that the class transformer makes TileEntityBlockProxy implement the registered interfaces
 * and forward through ApiManager, by running each scenario inside a LaunchClassLoader that the
 * tweaker has set up. Scenarios are Runnable classes loaded by name through that loader, so the
 * scenario, ApiManager and the proxy it references are all defined there, and the proxy is
 * transformed. Each scenario calls registerInterface before its first new TileEntityBlockProxy(),
 * because the proxy is transformed once, when that loader defines it. The proxy is then cast
 * straight to the interface.
 */
package dragon.addons.blockproxy.core;

import dragon.addons.blockproxy.ApiManager;
import dragon.addons.blockproxy.TileEntityBlockProxy;

import java.io.IOException;
import java.net.URL;

import net.minecraft.launchwrapper.LaunchClassLoader;

import org.junit.Test;

import static org.junit.Assert.*;

public class InterfaceInjectorTest {

    // Each case gets a loader of its own, set up as the launcher does, so its registry and proxy are fresh.
    private static void inLoader(Class job) throws Exception {
        // With no URLs, the stub loader's findClass falls back to the parent's resources, so test
        // classes are read from the test classpath but defined and transformed here.
        LaunchClassLoader loader = new LaunchClassLoader(new URL[0]);
        // The cast to Runnable works because java.* is delegated to the parent, while the job
        // class itself is loaded child-first.
        new BlockProxyTweaker().injectIntoClassLoader(loader);
        ((Runnable) loader.loadClass(job.getName()).newInstance()).run();
    }

    @Test
    public void otherClassesPassUnchanged() {
        byte[] bytes = {1, 2, 3};
        // Three bytes are not a class file, so assertSame passes only when a class other than the
        // proxy comes back as the very array passed in.
        assertSame(bytes, new InterfaceInjector().transform("dragon.addons.blockproxy.ApiManager", "dragon.addons.blockproxy.ApiManager", bytes));
    }

    @Test
    public void linkedCallReachesLinkedObject() throws Exception {
        inLoader(Linked.class);
    }

    @Test
    public void unlinkedCallsReturnDefaults() throws Exception {
        inLoader(Unlinked.class);
    }

    @Test
    public void everyKindPassesThrough() throws Exception {
        inLoader(EveryKind.class);
    }

    @Test
    public void overloadsAndDeclaredExceptions() throws Exception {
        inLoader(OverloadsAndExceptions.class);
    }

    @Test
    public void twoInterfacesAndALinkedObjectWithOnlyOne() throws Exception {
        inLoader(TwoInterfaces.class);
    }

    /**
     * One method per primitive return type, plus a reference and void, so each unboxing path and
     * each default in onApiUsed is hit.
     */
    public interface Kinds {
        boolean z(boolean v);

        byte b(byte v);

        char c(char v);

        short s(short v);

        int i(int v);

        float f(float v);

        /**
         * Counting this as slot 0, the arguments sit in slots a=1, b=2-3, c=4 and d=5-6, so a
         * wrong slot offset garbles the result.
         */
        long j(int a, long b, Object c, double d);

        double d(double a, String b, long c);

        String l(String v);

        void v();
    }

    public interface Other {
        String o(int v);

        String o(long v);

        String o(String v);

        void fail(String message) throws IOException;
    }

    /**
     * Each method changes its input, so a forwarded result differs from the default zero, false or
     * null.
     */
    public static class KindsImpl implements Kinds {
        int voids;

        public boolean z(boolean v) { return !v; }

        public byte b(byte v) { return (byte) (v + 1); }

        public char c(char v) { return (char) (v + 1); }

        public short s(short v) { return (short) (v + 1); }

        public int i(int v) { return v + 1; }

        public float f(float v) { return v + 1; }

        public long j(int a, long b, Object c, double d) { return a + b + c.hashCode() + (long) d; }

        public double d(double a, String b, long c) { return a + b.length() + c; }

        public String l(String v) { return v + "!"; }

        public void v() { voids++; }
    }

    public static class OtherImpl implements Other {
        public String o(int v) { return "int " + v; }

        public String o(long v) { return "long " + v; }

        public String o(String v) { return "String " + v; }

        public void fail(String message) throws IOException { throw new IOException(message); }
    }

    public static class Linked implements Runnable {
        public void run() {
            ApiManager.registerInterface(Kinds.class);
            TileEntityBlockProxy tile = new TileEntityBlockProxy();
            tile.setLinked(new KindsImpl());
            // KindsImpl.l appends "!", so "linked!" proves the call reached the linked object.
            assertEquals("linked!", ((Kinds) tile).l("linked"));
        }
    }

    public static class Unlinked implements Runnable {
        public void run() {
            ApiManager.registerInterface(Kinds.class);
            Kinds api = (Kinds) new TileEntityBlockProxy();
            // Nothing is linked, so each call gets the default: boxed false, 0 or 0.0 for
            // primitives, and null for the String.
            assertFalse(api.z(true));
            assertEquals(0, api.b((byte) 1));
            assertEquals(0, api.c('a'));
            assertEquals(0, api.s((short) 1));
            assertEquals(0, api.i(1));
            assertEquals(0f, api.f(1), 0);
            assertEquals(0L, api.j(1, 2, "x", 3));
            assertEquals(0d, api.d(1, "x", 2), 0);
            assertNull(api.l("x"));
            // For void, onApiUsed returns null; passing means the call returns without an
            // exception.
            api.v();
        }
    }

    public static class EveryKind implements Runnable {
        public void run() {
            ApiManager.registerInterface(Kinds.class);
            TileEntityBlockProxy tile = new TileEntityBlockProxy();
            KindsImpl linked = new KindsImpl();
            tile.setLinked(linked);
            Kinds api = (Kinds) tile;
            assertTrue(api.z(false));
            assertEquals(8, api.b((byte) 7));
            assertEquals('b', api.c('a'));
            assertEquals(-4, api.s((short) -5));
            // MAX_VALUE + 1 wraps to MIN_VALUE, so the full 32-bit int comes back through boxing.
            assertEquals(Integer.MIN_VALUE, api.i(Integer.MAX_VALUE));
            assertEquals(2.5f, api.f(1.5f), 0);
            // The two-slot long and double sit between int and Object arguments.
            assertEquals(1 + (1L << 40) + "x".hashCode() + 3, api.j(1, 1L << 40, "x", 3.75));
            // 1.5 + "abc".length() 3 + 2^33 needs the long's full 64 bits to arrive intact.
            assertEquals(1.5 + 3 + (1L << 33), api.d(1.5, "abc", 1L << 33), 0);
            api.v();
            // voids went from 0 to 1, so the void call ran on the linked object exactly once.
            assertEquals(1, linked.voids);
        }
    }

    public static class OverloadsAndExceptions implements Runnable {
        public void run() {
            ApiManager.registerInterface(Other.class);
            TileEntityBlockProxy tile = new TileEntityBlockProxy();
            tile.setLinked(new OtherImpl());
            Other api = (Other) tile;
            // The overloads differ only in parameter type, so each must reach its own
            // implementation.
            assertEquals("int 1", api.o(1));
            assertEquals("long 2", api.o(2L));
            assertEquals("String 3", api.o("3"));
            try {
                // onApiUsed unwraps the InvocationTargetException, so the checked IOException is
                // caught here with its message.
                api.fail("boom");
                fail("no exception");
            } catch (IOException e) {
                assertEquals("boom", e.getMessage());
            }
        }
    }

    public static class TwoInterfaces implements Runnable {
        public void run() {
            ApiManager.registerInterface(Kinds.class);
            // Both interfaces are registered before the proxy is loaded, so one proxy implements
            // both.
            ApiManager.registerInterface(Other.class);
            TileEntityBlockProxy tile = new TileEntityBlockProxy();
            tile.setLinked(new OtherImpl());
            assertEquals("int 5", ((Other) tile).o(5));
            // The linked object lacks Kinds, so its calls get the defaults.
            assertEquals(0, ((Kinds) tile).i(5));
            assertNull(((Kinds) tile).l("x"));
        }
    }
}
