// Stand-in for the game launcher's LaunchWrapper, which Maven Central does not serve: only the member this mod calls.
package net.minecraft.launchwrapper;

public interface IClassTransformer {

    byte[] transform(String name, String transformedName, byte[] basicClass);
}
