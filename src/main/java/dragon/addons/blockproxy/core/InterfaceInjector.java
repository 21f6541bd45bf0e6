/*
 * Rewrites one class at load time so that it implements every interface that ApiManager reports as
 * registered. When the class named by tile arrives, its bytes are parsed into an ASM tree. For
 * each interface, the class then gains a private Method field per declared interface method, a
 * private init_ method that fills those fields by reflection, and a public method of the same
 * signature that forwards to ApiManager.onApiUsed. Each constructor is patched to call the init_
 * methods, so the fields are filled while an instance is built. The tree is then written back with
 * frames and stack sizes recomputed.
 */
package dragon.addons.blockproxy.core;

import dragon.addons.blockproxy.ApiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Set;

import net.minecraft.launchwrapper.IClassTransformer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;

/**
 * As an IClassTransformer, transform receives each class's bytes before the class is defined and
 * returns the bytes to use in their place.
 */
public class InterfaceInjector implements IClassTransformer {

    /**
     * Binary name with dots, compared against the untransformed class name in transform.
     */
    String tile = "dragon.addons.blockproxy.TileEntityBlockProxy";
    /**
     * Owner, name and descriptor of the static call that every forwarding method makes:
     * onApiUsed(TileEntityBlockProxy, Method, Object[]) returning Object.
     */
    String api_owner = "dragon/addons/blockproxy/ApiManager";
    String api_name = "onApiUsed";
    String api_desc = "(Ldragon/addons/blockproxy/TileEntityBlockProxy;Ljava/lang/reflect/Method;[Ljava/lang/Object;)Ljava/lang/Object;";

    @Override
    public byte[] transform(String name, String transformedName, byte[] basicClass) {
        // Only the exact class named by tile is rewritten; every other class comes back as the
        // same array, untouched.
        if (name.equals(tile)) {
            System.err.println(name);
            return injectInterfaces(transformedName, basicClass);
        }
        return basicClass;
    }

    private byte[] injectInterfaces(String name, byte[] bytes) {
        ClassNode node = new ClassNode();
        ClassReader reader = new ClassReader(bytes);
        // Flag 0 keeps the labels, frames and debug nodes from the original bytes.
        reader.accept(node, 0);

        Set<Class> interfaces = ApiManager.getRegisteredInterfaces();
        System.err.println(node.name);

        // addSpecialInit refers to the init_ methods only by name, so it can run before the loop
        // creates them. The names match because both sides build them from the same interface set
        // with the same dot-to-underscore rule.
        addSpecialInit(node, interfaces);

        for (Class api : interfaces) {
            addInterfaceFields(node, api);
            addInterfaceMethods(node, api);
            node.interfaces.add(Type.getInternalName(api));
        }

        // COMPUTE_FRAMES and COMPUTE_MAXS make the writer rebuild stack map frames and max stack
        // and locals. The maxStack and maxLocals values set by hand elsewhere are therefore only
        // starting values, and existing frames are recomputed.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        bytes = writer.toByteArray();

        // Writes a copy of the rewritten bytes to a fixed local file; any failure there is only
        // printed, and the bytes are still returned.
        try {
            FileOutputStream out = new FileOutputStream(new File("F:/temp/TileEntityBlockProxy.class"));
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Builds the per-method Method fields for one interface, plus the private init_ method that
     * assigns them. For an interface a.b.Api the method is init_a_b_Api; it takes no arguments and
     * declares the checked exceptions that Class.forName and getMethod can throw. Each field is
     * assigned by bytecode equivalent to this.field =
     * Class.forName(ifaceName).getMethod(methodName, new Class[]{...}).
     */
    private void addInterfaceFields(ClassNode node, Class clazz) {
        Method[] methods = clazz.getDeclaredMethods();

        MethodNode set = new MethodNode(ACC_PRIVATE, "init_" + clazz.getName().replace('.', '_'), "()V", null, new String[]{"java/lang/NoSuchMethodException", "java/lang/SecurityException", "java/lang/ClassNotFoundException"});
        set.maxLocals = 1;
        // Four stack entries cover the object, the Class, the method name and the parameter array.
        set.maxStack = 4;

        for (Method m : methods) {
            String name = getFieldName(m);
            String desc = "Ljava/lang/reflect/Method;";

            // The fields are per instance, not static, so every object performs its own lookups in
            // the constructor.
            node.fields.add(new FieldNode(ACC_PRIVATE, name, desc, null, null));

            set.instructions.add(new VarInsnNode(ALOAD, 0));
            set.instructions.add(new LdcInsnNode(clazz.getName()));
            set.instructions.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", false));
            set.instructions.add(new LdcInsnNode(m.getName()));

            int size = m.getParameterCount();
            set.instructions.add(getIntNode(size));
            set.instructions.add(new TypeInsnNode(ANEWARRAY, "java/lang/Class"));
            Parameter[] params = m.getParameters();
            for (int i = 0; i < params.length; i++) {
                // Inside the loop the stack holds the object, Class, name, array, array copy,
                // index and element: seven entries.
                set.maxStack = 7;
                set.instructions.add(new InsnNode(DUP));
                set.instructions.add(getIntNode(i));
                // Class.forName cannot find primitive types, so the wrapper's static TYPE field
                // supplies them; for example, int becomes Integer.TYPE.
                if (params[i].getType().isPrimitive()) {
                    set.instructions.add(new FieldInsnNode(GETSTATIC, Type.getInternalName(wrapperClass(params[i].getType())), "TYPE", "Ljava/lang/Class;"));
                } else {
                    set.instructions.add(new LdcInsnNode(params[i].getType().getName()));
                    set.instructions.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;", false));
                }
                set.instructions.add(new InsnNode(AASTORE));
            }
            set.instructions.add(new MethodInsnNode(INVOKEVIRTUAL, "java/lang/Class", "getMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", false));
            set.instructions.add(new FieldInsnNode(PUTFIELD, node.name, name, desc));
        }
        // A single RETURN ends the method after all assignments; an interface with no declared
        // methods yields an init_ method that only returns.
        set.instructions.add(new InsnNode(RETURN));
        node.methods.add(set);
    }

    /**
     * Inserts into every constructor a guarded block that calls init_ for each interface, in the
     * set's iteration order. The block goes before the second-to-last node of the constructor's
     * instruction list. When all calls succeed, the block returns at once through its own RETURN.
     * When one throws an Exception, the handler prints the stack trace and execution falls through
     * into the constructor's original tail.
     */
    private void addSpecialInit(ClassNode node, Set<Class> interfaces) {
        for (MethodNode init : node.methods) {
            if (init.name.equals("<init>")) {

                // The instruction list must hold at least two nodes; the node found here is the
                // anchor for insertBefore.
                AbstractInsnNode before = init.instructions.get(init.instructions.size() - 2);
                InsnList list = new InsnList();
                init.maxLocals = 2;
                init.maxStack = 1;
                LabelNode start = new LabelNode();
                LabelNode end = new LabelNode();
                // The handler label is the same as the range end, so control reaches the handler
                // only through an exception.
                init.tryCatchBlocks.add(new TryCatchBlockNode(start, end, end, "java/lang/Exception"));
                list.add(start);
                for (Class api : interfaces) {
                    list.add(new VarInsnNode(ALOAD, 0));
                    list.add(new MethodInsnNode(INVOKESPECIAL, node.name, "init_" + api.getName().replace('.', '_'), "()V", false));
                }
                list.add(new InsnNode(RETURN));
                list.add(end);
                // Full frame at handler entry: one local, the object itself, and the caught
                // Exception on the stack.
                list.add(new FrameNode(Opcodes.F_FULL, 1, new Object[]{node.name}, 1, new Object[]{"java/lang/Exception"}));
                // Slot 1 holds the exception, which is why maxLocals is set to 2.
                list.add(new VarInsnNode(ASTORE, 1));
                list.add(new VarInsnNode(ALOAD, 1));
                list.add(new MethodInsnNode(INVOKEVIRTUAL, "java/lang/Exception", "printStackTrace", "()V", false));
                init.instructions.insertBefore(before, list);
            }
        }
    }

    /**
     * Adds a public method that matches each declared interface method's name, descriptor and
     * throws list. The body calls ApiManager.onApiUsed(this, this.m_field, args) with the
     * arguments boxed into an Object array. It then turns the Object result into the declared
     * return type.
     */
    private void addInterfaceMethods(ClassNode node, Class clazz) {
        Method[] methods = clazz.getDeclaredMethods();

        for (Method m : methods) {
            String mname = m.getName();
            String mdesc = Type.getMethodDescriptor(m);
            String[] exceptions = getExceptions(m);
            MethodNode mn = new MethodNode(ACC_PUBLIC, mname, mdesc, null, exceptions);
            mn.maxLocals = 1 + m.getParameterCount();
            // These are starting values that COMPUTE_MAXS replaces; with parameters, the stack
            // peaks at the object, the Method, the array, its copy, the index and the value.
            mn.maxStack = mn.maxLocals == 1 ? 3 : 6;

            mn.instructions.add(new VarInsnNode(ALOAD, 0));

            mn.instructions.add(new VarInsnNode(ALOAD, 0));
            String fname = getFieldName(m);
            String fdesc = "L" + Type.getInternalName(Method.class) + ";";

            mn.instructions.add(new FieldInsnNode(GETFIELD, node.name, fname, fdesc));

            int size = m.getParameterCount();
            mn.instructions.add(getIntNode(size));
            mn.instructions.add(new TypeInsnNode(ANEWARRAY, "java/lang/Object"));

            Parameter[] params = m.getParameters();
            // long and double arguments take two local slots
            int slot = 1;
            for (int i = 0; i < params.length; i++) {
                mn.instructions.add(new InsnNode(DUP));
                mn.instructions.add(getIntNode(i));
                // Example for (int, long, String): the loads read slots 1, 2 and 4, because slot
                // advances by 1, then 2, then 1.
                mn.instructions.add(new VarInsnNode(getLoad(params[i].getType()), slot));
                slot += Type.getType(params[i].getType()).getSize();
                // Reference arguments get no boxing call and are stored as they are.
                boxPrimitive(mn, params[i].getType());
                mn.instructions.add(new InsnNode(AASTORE));
            }
            mn.instructions.add(new MethodInsnNode(INVOKESTATIC, api_owner, api_name, api_desc, false));
            
            // A void method discards the result of onApiUsed.
            if (m.getReturnType().equals(Void.TYPE)){
                mn.instructions.add(new InsnNode(POP));
                mn.instructions.add(new InsnNode(RETURN));
            } else if (m.getReturnType() == Integer.TYPE) {
                mn.instructions.add(new TypeInsnNode(CHECKCAST, "java/lang/Integer"));
                mn.instructions.add(new MethodInsnNode(INVOKEVIRTUAL,"java/lang/Integer","intValue","()I", false));
                mn.instructions.add(new InsnNode(IRETURN));
            } else if (m.getReturnType() == Boolean.TYPE) {
                mn.instructions.add(new TypeInsnNode(CHECKCAST, "java/lang/Boolean"));
                mn.instructions.add(new MethodInsnNode(INVOKEVIRTUAL,"java/lang/Boolean","booleanValue","()Z", false));
                // Boolean, char, byte and short all return with IRETURN because the JVM carries
                // them as int.
                mn.instructions.add(new InsnNode(IRETURN));
            } else if (m.getReturnType() == Character.TYPE) {
                mn.instructions.add(new TypeInsnNode(CHECKCAST, "java/lang/Character"));
                mn.instructions.add(new MethodInsnNode(INVOKEVIRTUAL,"java/lang/Character","charValue","()C", false));
                mn.instructions.add(new InsnNode(IRETURN));
            } else if (m.getReturnType() == Byte.TYPE) {
                mn.instructions.add(new TypeInsnNode(CHECKCAST, "java/lang/Byte"));
                mn.instructions.add(new MethodInsnNode(INVOKEVIRTUAL,"java/lang/Byte","byteValue","()B", false));
                mn.instructions.add(new InsnNode(IRETURN));
            } else if (m.getReturnType() == Short.TYPE) {
                mn.instructions.add(new TypeInsnNode(CHECKCAST, "java/lang/Short"));
                mn.instructions.add(new MethodInsnNode(INVOKEVIRTUAL,"java/lang/Short","shortValue","()S", false));
                mn.instructions.add(new InsnNode(IRETURN));
            } else if (m.getReturnType() == Long.TYPE) {
                mn.instructions.add(new TypeInsnNode(CHECKCAST, "java/lang/Long"));
                mn.instructions.add(new MethodInsnNode(INVOKEVIRTUAL,"java/lang/Long","longValue","()J", false));
                mn.instructions.add(new InsnNode(LRETURN));
            } else if (m.getReturnType() == Float.TYPE) {
                mn.instructions.add(new TypeInsnNode(CHECKCAST, "java/lang/Float"));
                mn.instructions.add(new MethodInsnNode(INVOKEVIRTUAL,"java/lang/Float","floatValue","()F", false));
                mn.instructions.add(new InsnNode(FRETURN));
            } else if (m.getReturnType() == Double.TYPE) {
                mn.instructions.add(new TypeInsnNode(CHECKCAST, "java/lang/Double"));
                mn.instructions.add(new MethodInsnNode(INVOKEVIRTUAL,"java/lang/Double","doubleValue","()D", false));
                mn.instructions.add(new InsnNode(DRETURN));
            } else {
                // Any reference return type, arrays included, is cast to its own internal name
                // before ARETURN.
                mn.instructions.add(new TypeInsnNode(CHECKCAST, Type.getInternalName(m.getReturnType())));
                mn.instructions.add(new InsnNode(ARETURN));
            }
            node.methods.add(mn);
        }
    }

    /**
     * Builds a field name that differs per overload: m_ plus the method name, then an underscore
     * and the Class hashCode for each parameter type. For example, foo(int, String) gives m_foo_
     * followed by two hash numbers. The field creation and the forwarding method both call this
     * within the same run, so they agree on the name.
     */
    private String getFieldName(Method m) {
        StringBuilder build = new StringBuilder("m_");
        build.append(m.getName());
        for (Class c : m.getParameterTypes()) {
            build.append("_");
            build.append(c.hashCode());
        }
        return build.toString();
    }

    /**
     * Converts declared exception types to internal names; a method with no throws clause gives an
     * empty array.
     */
    private String[] getExceptions(Method m) {
        Class[] classes = m.getExceptionTypes();
        String[] names = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            names[i] = Type.getInternalName(classes[i]);
        }
        return names;
    }

    /**
     * Reference types are left untouched, so a non-primitive argument goes into the array without
     * any call.
     */
    private void boxPrimitive(MethodNode mn, Class type) {
        if (type == Integer.TYPE) {
            mn.instructions.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Integer", "valueOf", "(I)Ljava/lang/Integer;", false));
        } else if (type == Boolean.TYPE) {
            mn.instructions.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Boolean", "valueOf", "(Z)Ljava/lang/Boolean;", false));
        } else if (type == Character.TYPE) {
            mn.instructions.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Character", "valueOf", "(C)Ljava/lang/Character;", false));
        } else if (type == Short.TYPE) {
            mn.instructions.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Short", "valueOf", "(S)Ljava/lang/Short;", false));
        } else if (type == Byte.TYPE) {
            mn.instructions.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Byte", "valueOf", "(B)Ljava/lang/Byte;", false));
        } else if (type == Long.TYPE) {
            mn.instructions.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Long", "valueOf", "(J)Ljava/lang/Long;", false));
        } else if (type == Float.TYPE) {
            mn.instructions.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Float", "valueOf", "(F)Ljava/lang/Float;", false));
        } else if (type == Double.TYPE) {
            mn.instructions.add(new MethodInsnNode(INVOKESTATIC, "java/lang/Double", "valueOf", "(D)Ljava/lang/Double;", false));
        }
    }

    /**
     * Picks the shortest push instruction: ICONST for 0 to 5, BIPUSH up to 127, SIPUSH below
     * 32767, and LDC for everything else. A negative number matches no switch case, skips the
     * other branches and ends at LDC, and so does exactly 32767.
     */
    private AbstractInsnNode getIntNode(int value) {
        if (value <= 5) {
            switch (value) {
                case 0:
                    return new InsnNode(ICONST_0);
                case 1:
                    return new InsnNode(ICONST_1);
                case 2:
                    return new InsnNode(ICONST_2);
                case 3:
                    return new InsnNode(ICONST_3);
                case 4:
                    return new InsnNode(ICONST_4);
                case 5:
                    return new InsnNode(ICONST_5);
            }
        } else if (value <= Byte.MAX_VALUE) {
            return new IntInsnNode(BIPUSH, value);
        } else if (value < Short.MAX_VALUE) {
            return new IntInsnNode(SIPUSH, value);
        }
        return new LdcInsnNode(value);
    }
    
    /**
     * int, short, byte, boolean and char all use ILOAD, since the JVM keeps them in int-sized
     * slots; anything not primitive uses ALOAD.
     */
    private int getLoad(Class type){
        if (type == Integer.TYPE) {
            return ILOAD;
        } else if (type == Long.TYPE) {
            return LLOAD;
        } else if (type == Float.TYPE) {
            return FLOAD;
        } else if (type == Double.TYPE) {
            return DLOAD;
        } else if (type == Short.TYPE) {
            return ILOAD;
        } else if (type == Byte.TYPE) {
            return ILOAD;
        } else if (type == Boolean.TYPE) {
            return ILOAD;
        } else if (type == Character.TYPE) {
            return ILOAD;
        }
        return ALOAD;
    }
    
    /**
     * Maps a primitive class to its wrapper; any other class comes back unchanged.
     */
    private Class wrapperClass(Class type){
        if (type == Integer.TYPE) {
            return Integer.class;
        } else if (type == Long.TYPE) {
            return Long.class;
        } else if (type == Float.TYPE) {
            return Float.class;
        } else if (type == Double.TYPE) {
            return Double.class;
        } else if (type == Short.TYPE) {
            return Short.class;
        } else if (type == Byte.TYPE) {
            return Byte.class;
        } else if (type == Boolean.TYPE) {
            return Boolean.class;
        } else if (type == Character.TYPE) {
            return Character.class;
        }
        return type;
    }

}
