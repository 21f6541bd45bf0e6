// Stand-in for the game launcher's LaunchWrapper, which Maven Central does not serve: the members it calls on a tweaker.
package net.minecraft.launchwrapper;

import java.io.File;
import java.util.List;

public interface ITweaker {

    void acceptOptions(List<String> args, File gameDir, File assetsDir, String profile);

    void injectIntoClassLoader(LaunchClassLoader classLoader);

    String getLaunchTarget();

    String[] getLaunchArguments();
}
