package dragon.addons.blockproxy;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

public class ApiManager {

    // Kept in registration order: InterfaceInjector walks the set twice and the init_ names must line up.
    private static final Set<Class> interfaces = new LinkedHashSet<Class>();

    /**
     * Makes TileEntityBlockProxy implement the interface. Must run before the proxy's class is loaded.
     */
    public static void registerInterface(Class api) {
        interfaces.add(api);
    }

    public static Set<Class> getRegisteredInterfaces() {
        return interfaces;
    }

    /**
     * Called by every method injected into the proxy. Hands the call on to the linked object, or
     * returns the return type's default when nothing linked implements the method's interface.
     */
    public static Object onApiUsed(TileEntityBlockProxy tile, Method method, Object[] args) throws Throwable {
        Object linked = tile.getLinked();
        if (method.getDeclaringClass().isInstance(linked)) {
            try {
                return method.invoke(linked, args);
            } catch (InvocationTargetException e) {
                // The injected method keeps the interface's throws clause, so the cause goes out unwrapped.
                throw e.getCause();
            }
        }
        Class type = method.getReturnType();
        // The injected code unboxes primitive results, so those need a boxed zero rather than null.
        return type.isPrimitive() && type != Void.TYPE ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
