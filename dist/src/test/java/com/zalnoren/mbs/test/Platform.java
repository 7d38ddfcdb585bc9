package com.zalnoren.mbs.test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.function.Predicate;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.apache.felix.main.Main;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

/** Boots Felix once, as the start does (conf/config.properties, the bundles in bundle/), and types lines into the console. */
public final class Platform {
	/**
	 * Set together, once, inside context() under the class lock; run() calls context() first, so
	 * execute is set before it is used.
	 */
	private static Framework framework;
	private static Method execute;

	/**
	 * Boots at most once per JVM, so every test class shares one framework and sees bundles,
	 * subsystems and roles left by earlier tests.
	 */
	public static synchronized BundleContext context() {
		if (framework == null) {
			try {
				// Main.loadConfigProperties reads the file named by this system property, so the
				// property must be set first.
				System.setProperty(Main.CONFIG_PROPERTIES_PROP, new File("conf/config.properties").toURI().toString());
				Map<String, String> props = Main.loadConfigProperties();
				props.put("org.osgi.framework.storage", "dist/target/felix-cache");
				framework = new FrameworkFactory().newFramework(props);
				framework.init();
				// Bundles named in the configuration are installed between init and start, so they
				// start with the framework.
				AutoProcessor.process(props, framework.getBundleContext());
				framework.start();
				// Stops the framework when the JVM exits, waiting at most 10 seconds.
				Runtime.getRuntime().addShutdownHook(new Thread(() -> {
					try {
						framework.stop();
						framework.waitForStop(10000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}));
				// Console is reached through the stubs bundle's class loader, so the class is the
				// one the framework runs; a missing bundle ends in an IllegalStateException.
				execute = bundle("com.zalnoren.mbs.stubs").loadClass("com.zalnoren.stubs.Console")
					.getMethod("execute", String.class, PrintStream.class);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return framework.getBundleContext();
	}

	/**
	 * Returns the first bundle with the symbolic name, or null when none has it.
	 */
	public static Bundle bundle(String symbolicName) {
		for (Bundle b : context().getBundles()) {
			if (symbolicName.equals(b.getSymbolicName())) {
				return b;
			}
		}
		return null;
	}

	/** Types the line into the console and returns what it printed. */
	public static String run(String line) {
		return run(line, new ByteArrayOutputStream());
	}

	/** Types the line into the console, which prints to out (also later, for a command that keeps it); returns what it printed. */
	public static String run(String line, ByteArrayOutputStream out) {
		context();
		// Cleared first so the result holds only this line's output; a command that keeps the
		// stream may still write to it afterwards.
		out.reset();
		try {
			// execute is static, hence the null target; the autoflush stream puts printed lines
			// into out.
			execute.invoke(null, line, new PrintStream(out, true));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	/** Runs the line until its output passes the check, for at most 15 seconds; returns the last output. */
	public static String runUntil(String line, Predicate<String> check) throws InterruptedException {
		String out = run(line);
		// At most 150 retries, 100 ms apart, about 15 seconds; the last output is returned even if
		// the check never passed, so callers must assert on it.
		for (int i = 0; i < 150 && !check.test(out); i++) {
			Thread.sleep(100);
			out = run(line);
		}
		return out;
	}

	/** Waits until the console knows the group. */
	public static void awaitGroup(String group) throws InterruptedException {
		// The group must start a line of help, either the first line or one after a newline, and
		// be followed by " - ".
		runUntil("help", out -> out.contains("\n" + group + " - ") || out.startsWith(group + " - "));
	}

	/** Calls a method of a service, through the interface as the service's bundle sees it. */
	public static Object call(BundleContext context, String type, String method, Class<?>[] types, Object... args)
			throws Exception {
		ServiceReference<?> ref = context.getServiceReference(type);
		Object service = context.getService(ref);
		// The method is looked up on the interface loaded by the registering bundle, so it matches
		// the class the service object implements.
		return ref.getBundle().loadClass(type).getMethod(method, types).invoke(service, args);
	}

	/** @return a manifest of a bundle with the symbolic name and the headers (name, value...). */
	public static Manifest manifest(String symbolicName, String... headers) {
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", symbolicName);
		// Headers come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			main.putValue(headers[i], headers[i + 1]);
		}
		return manifest;
	}

	/** Writes dist/target/NAME of the manifest and the given files (path, text or bytes...). */
	public static File jar(String name, Manifest manifest, Object... files) throws IOException {
		File file = new File("dist/target/" + name);
		// The manifest is written before the entries; an existing file with the same name is
		// replaced.
		try (JarOutputStream jar = new JarOutputStream(new java.io.FileOutputStream(file), manifest)) {
			for (int i = 0; i < files.length; i += 2) {
				jar.putNextEntry(new JarEntry((String) files[i]));
				// Strings are written as UTF-8; any other value must be a byte[], or the cast
				// fails.
				jar.write(files[i + 1] instanceof String ? ((String) files[i + 1]).getBytes("UTF-8") : (byte[]) files[i + 1]);
			}
		}
		return file;
	}

	/** Installs and starts a bundle made of the headers (name, value...) and the given files (path, bytes...). */
	public static Bundle install(String symbolicName, String[] headers, Object... files) throws Exception {
		Bundle bundle = context().installBundle(jar(symbolicName + ".jar", manifest(symbolicName, headers), files).toURI().toString());
		bundle.start();
		return bundle;
	}

	/** @return the paths and bytes of compiled test classes (not loaded here), for a bundle's files. */
	public static Object[] classFiles(String... classNames) throws IOException {
		Object[] files = new Object[classNames.length * 2];
		for (int i = 0; i < classNames.length; i++) {
			// For example, a.b.C becomes the entry a/b/C.class, read from
			// dist/target/test-classes; nested classes are not included.
			files[2 * i] = classNames[i].replace('.', '/') + ".class";
			files[2 * i + 1] = java.nio.file.Files.readAllBytes(new File("dist/target/test-classes/" + files[2 * i]).toPath());
		}
		return files;
	}
}
