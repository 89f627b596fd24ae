// Stand-in for Fabric Loader's Knot class loader: child-first over the class path, every class it defines
// passes through Mixin's transformer; libraries, Mixin and the loader itself come from the parent.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

final class KnotClassLoader extends URLClassLoader {
	private static final String[] PARENT_PACKAGES = {
			"java.", "javax.", "jdk.", "sun.", "org.spongepowered.", "org.objectweb.asm.", "com.google.gson.",
			"com.google.common.", "org.slf4j.", "org.lwjgl.", "org.joml.", "net.fabricmc.loader.", "net.fabricmc.api."
	};

	static {
		registerAsParallelCapable();
	}

	KnotClassLoader(URL[] urls, ClassLoader parent) {
		super("knot", urls, parent);
	}

	boolean isClassLoaded(String name) {
		synchronized (getClassLoadingLock(name)) {
			return findLoadedClass(name) != null;
		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				byte[] bytes = fromParent(name) ? null : readClass(name);
				if (bytes == null) {
					c = getParent().loadClass(name);
				} else {
					bytes = MixinServiceKnot.transformer.transformClassBytes(name, name, bytes);
					c = defineClass(name, bytes, 0, bytes.length);
				}
			}
			if (resolve) {
				resolveClass(c);
			}
			return c;
		}
	}

	private static boolean fromParent(String name) {
		for (String prefix : PARENT_PACKAGES) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private byte[] readClass(String name) throws ClassNotFoundException {
		URL url = findResource(name.replace('.', '/') + ".class");
		if (url == null) {
			return null;
		}
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}
}
