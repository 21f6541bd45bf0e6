// Stand-in for the game launcher's LaunchWrapper, which Maven Central does not serve: a working
// child-first loader that passes every class it defines through the registered transformers.
package net.minecraft.launchwrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

public class LaunchClassLoader extends URLClassLoader {

    private final List<IClassTransformer> transformers = new ArrayList<IClassTransformer>();

    public LaunchClassLoader(URL[] sources) {
        super(sources, LaunchClassLoader.class.getClassLoader());
    }

    /**
     * A transformer that cannot be loaded or instantiated throws IllegalStateException in this
     * stub; the real LaunchClassLoader logs the error and goes on.
     */
    public void registerTransformer(String className) {
        try {
            transformers.add((IClassTransformer) loadClass(className).newInstance());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot register transformer " + className, e);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // The JDK and this package are shared with the parent, so the transformers' interface is the same class on both sides.
        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.") || name.startsWith("sun.")
                || name.startsWith("net.minecraft.launchwrapper.")) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            return c != null ? c : findClass(name);
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        if (url == null) {
            url = getParent().getResource(path);
        }
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        for (IClassTransformer transformer : transformers) {
            // This stub always passes the same name twice; the real loader passes the
            // untransformed and the renamed name.
            bytes = transformer.transform(name, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
