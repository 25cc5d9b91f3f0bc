// Stand-in for Fabric Loader's class loading: defines the game's and the mod's classes with the mod's mixins applied.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;

/**
 * Hands the bytes of every class it defines to Mixin's transformer, with the configs that fabric.mod.json names
 * under {@code mixins}, on the client side. The JDK's, Mixin's, ASM's (and Guava's, which Mixin uses) classes and
 * this file's own come from the parent; everything else (the stand-ins, the launcher, the mod, its libraries) is
 * defined here. Mixin finds {@link Service} and {@link Properties} through META-INF/services.
 */
public final class MixinLoader extends ClassLoader {
    private static final List<String> PARENT_FIRST = List.of(
            "org.spongepowered.", "org.objectweb.asm.", "com.google.common.", MixinLoader.class.getName());

    private static MixinLoader instance;
    private final IMixinTransformer transformer;

    private MixinLoader() throws ReflectiveOperationException, IOException {
        super(MixinLoader.class.getClassLoader());
        instance = this;
        MixinBootstrap.init();
        // The side is fixed to CLIENT here, whereas Fabric Loader sets it from the environment the
        // game was launched in, so mixins listed only for the server side are never applied by
        // this host.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        try (InputStream in = getParent().getResourceAsStream("fabric.mod.json")) {
            // Only the one fabric.mod.json that the parent loader finds is read, and each entry
            // under mixins must be a plain string. Fabric Loader instead gathers configs from
            // every loaded mod. It also accepts entries as objects with config and environment
            // keys, which getAsString here rejects with an UnsupportedOperationException.
            for (JsonElement config : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.getAsString());
            }
        }
        // Mixin leaves the move to the DEFAULT phase to its host.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = ((Service) MixinService.getService()).transformerFactory().createTransformer();
    }

    /** Runs {@code mainClass.main(args)} as this (one per process) defines it, with this as the context loader. */
    public static void launch(String mainClass, String[] args) throws Throwable {
        MixinLoader loader = new MixinLoader();
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            loader.loadClass(mainClass).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        if (url != null && url.getProtocol().equals("jrt") || PARENT_FIRST.stream().anyMatch(name::startsWith)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                // With no bytes, Mixin may generate the class (its synthetic helpers).
                byte[] bytes = transformer.transformClassBytes(name, name, url == null ? null : bytes(url));
                if (bytes == null) throw new ClassNotFoundException(name);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }

    private static byte[] bytes(URL url) throws ClassNotFoundException {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(url.toString(), e);
        }
    }

    /** The Mixin service of this host: classes come from the loader, class trees straight from the class files. */
    public static final class Service extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
        IMixinTransformerFactory transformerFactory() {
            return getInternal(IMixinTransformerFactory.class);
        }

        @Override
        public String getName() {
            return "ots stand-in host";
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public IClassProvider getClassProvider() {
            return this;
        }

        @Override
        public IClassBytecodeProvider getBytecodeProvider() {
            return this;
        }

        @Override
        public ITransformerProvider getTransformerProvider() {
            return null;
        }

        @Override
        public IClassTracker getClassTracker() {
            return null;
        }

        @Override
        public IMixinAuditTrail getAuditTrail() {
            return null;
        }

        @Override
        public Collection<String> getPlatformAgents() {
            return List.of();
        }

        @Override
        public IContainerHandle getPrimaryContainer() {
            return new ContainerHandleVirtual(getName());
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            return MixinLoader.class.getClassLoader().getResourceAsStream(name);
        }

        @Override
        @Deprecated
        public URL[] getClassPath() {
            return new URL[0];
        }

        @Override
        public Class<?> findClass(String name) throws ClassNotFoundException {
            return Class.forName(name, true, instance);
        }

        @Override
        public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, instance);
        }

        @Override
        public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
            return Class.forName(name, initialize, MixinLoader.class.getClassLoader());
        }

        @Override
        public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
            return getClassNode(name, true, 0);
        }

        @Override
        public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
            return getClassNode(name, runTransformers, 0);
        }

        /** The class as its class file has it (this host has no other transformers to run). */
        @Override
        public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
                throws ClassNotFoundException, IOException {
            URL url = MixinLoader.class.getClassLoader().getResource(name.replace('.', '/') + ".class");
            if (url == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(bytes(url)).accept(node, readerFlags);
            return node;
        }
    }

    /** Mixin's global properties, kept in a map. */
    public static final class Properties implements IGlobalPropertyService {
        private static final Map<IPropertyKey, Object> VALUES = new HashMap<>();

        private record Key(String name) implements IPropertyKey {
        }

        @Override
        public IPropertyKey resolveKey(String name) {
            return new Key(name);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) VALUES.get(key);
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            VALUES.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) VALUES.getOrDefault(key, defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = VALUES.get(key);
            return value != null ? value.toString() : defaultValue;
        }
    }
}
