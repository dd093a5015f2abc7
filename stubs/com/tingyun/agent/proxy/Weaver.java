// Stands in for the host agent's weaver: -javaagent:<agent jar>=<plugin class folder> merges each
// @Inspect template into the class of its name (MatchType.BaseClass: its direct subclasses).
package com.tingyun.agent.proxy;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.*;

public class Weaver implements ClassFileTransformer, Opcodes {
    private static final String INSPECT = "Lcom/tingyun/api/agent/inspect/Inspect;";
    private static final String TRACE = "Lcom/tingyun/api/agent/Trace;";
    private static final String INSPECTER = "com/tingyun/api/agent/inspect/Inspecter";
    private static final String AGENT = "com/tingyun/agent/proxy/AgentProxy";

    private final Map<String, ClassReader> exactTemplates = new HashMap<>();
    private final Map<String, ClassReader> baseTemplates = new HashMap<>();

    public static void premain(String pluginPath, Instrumentation instrumentation) throws Exception {
        Weaver weaver = new Weaver();
        try (Stream<Path> files = Files.walk(Paths.get(pluginPath))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                AnnotationNode inspect = inspect(reader);
                if (inspect != null) {
                    boolean base = inspect.values != null && "BaseClass".equals(((String[]) inspect.values.get(1))[1]);
                    (base ? weaver.baseTemplates : weaver.exactTemplates).put(reader.getClassName(), reader);
                }
            }
        }
        instrumentation.addTransformer(weaver);
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                            byte[] bytes) {
        try {
            ClassReader reader = new ClassReader(bytes);
            // A template on the class path comes before Thrift's own class, which is loaded instead.
            boolean replaced = (exactTemplates.containsKey(name) || baseTemplates.containsKey(name))
                    && inspect(reader) != null;
            if (replaced) {
                reader = realClass(loader, name);
            }
            ClassReader template = baseTemplates.getOrDefault(reader.getSuperName(), exactTemplates.get(name));
            if (template == null && !replaced) {
                return null;
            }
            ClassNode target = read(reader);
            if (template != null) {
                weave(target, read(template));
            }
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            return writer.toByteArray();
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    private static ClassReader realClass(ClassLoader loader, String name) throws Exception {
        for (URL url : Collections.list(loader.getResources(name + ".class"))) {
            ClassReader reader = new ClassReader(url.openStream());
            if (inspect(reader) == null) {
                return reader;
            }
        }
        throw new ClassNotFoundException(name + " without @Inspect");
    }

    private static AnnotationNode inspect(ClassReader reader) {
        return find(read(reader).invisibleAnnotations, INSPECT);
    }

    private static ClassNode read(ClassReader reader) {
        ClassNode node = new ClassNode();
        reader.accept(node, ClassReader.SKIP_FRAMES);
        return node;
    }

    private static AnnotationNode find(List<AnnotationNode> annotations, String desc) {
        for (int i = 0; annotations != null && i < annotations.size(); i++) {
            if (annotations.get(i).desc.equals(desc)) {
                return annotations.get(i);
            }
        }
        return null;
    }

    /**
     * Each template method with a body whose twin in the target has one too replaces it; the twin
     * stays as name$original, called where the template calls Inspecter.callOriginal().
     */
    private static void weave(ClassNode target, ClassNode template) {
        for (MethodNode hook : template.methods) {
            MethodNode original = null;
            for (MethodNode method : target.methods) {
                if (method.name.equals(hook.name) && method.desc.equals(hook.desc) && method.instructions.size() > 0) {
                    original = method;
                }
            }
            if (original == null || hook.instructions.size() == 0 || hook.name.startsWith("<")) {
                continue;
            }
            original.name += "$original";
            for (AbstractInsnNode insn : hook.instructions.toArray()) {
                if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(INSPECTER)) {
                    hook.instructions.insertBefore(insn, loadArguments(hook));
                    hook.instructions.set(insn, call(target.name, original));
                }
            }
            target.methods.add(hook);
            AnnotationNode trace = find(hook.invisibleAnnotations, TRACE);
            if (trace != null) {
                target.methods.add(traced(target.name, hook, trace));
            }
        }
    }

    /** Renames the body to name$trace and adds name: enter; try { name$trace } finally { leave }. */
    private static MethodNode traced(String owner, MethodNode body, AnnotationNode trace) {
        MethodNode method = new MethodNode(body.access, body.name, body.desc, body.signature,
                                           body.exceptions.toArray(new String[0]));
        body.name += "$trace";
        int dispatcher = trace.values == null ? -1 : trace.values.indexOf("dispatcher");
        InsnList code = method.instructions;
        code.add(new InsnNode(dispatcher >= 0 && (Boolean) trace.values.get(dispatcher + 1) ? ICONST_1 : ICONST_0));
        code.add((body.access & ACC_STATIC) != 0 ? new InsnNode(ACONST_NULL) : new VarInsnNode(ALOAD, 0));
        code.add(new MethodInsnNode(INVOKESTATIC, AGENT, "enter", "(ZLjava/lang/Object;)V", false));
        LabelNode start = new LabelNode();
        LabelNode end = new LabelNode();
        LabelNode handler = new LabelNode();
        code.add(start);
        code.add(loadArguments(body));
        code.add(call(owner, body));
        code.add(end);
        code.add(new MethodInsnNode(INVOKESTATIC, AGENT, "leave", "()V", false));
        code.add(new InsnNode(RETURN));
        code.add(handler);
        code.add(new MethodInsnNode(INVOKESTATIC, AGENT, "leave", "()V", false));
        code.add(new InsnNode(ATHROW));
        method.tryCatchBlocks.add(new TryCatchBlockNode(start, end, handler, null));
        return method;
    }

    /** Loads the receiver, if any, and every argument, as the method received them. */
    private static InsnList loadArguments(MethodNode method) {
        InsnList code = new InsnList();
        int slot = 0;
        if ((method.access & ACC_STATIC) == 0) {
            code.add(new VarInsnNode(ALOAD, slot++));
        }
        for (Type type : Type.getArgumentTypes(method.desc)) {
            code.add(new VarInsnNode(type.getOpcode(ILOAD), slot));
            slot += type.getSize();
        }
        return code;
    }

    private static MethodInsnNode call(String owner, MethodNode method) {
        int opcode = (method.access & ACC_STATIC) != 0 ? INVOKESTATIC : INVOKESPECIAL;
        return new MethodInsnNode(opcode, owner, method.name, method.desc, false);
    }
}
