/*
 * Packs every file directly in the compiled testbundle package directory into a temporary jar,
 * with an optional manifest, and adds a services file listing the given plugin classes. Tests pick
 * the plugin classes, for example BundleGain or ThreadLeaker, while the jar always carries all
 * classes of the package.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.testbundle.BundleGain;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Builds plugin bundle jars from the compiled classes of the testbundle package. */
public class Bundles {

	public static File build(Path dir, String title, String... pluginClasses) throws Exception {
		// The code source of BundleGain is taken as the root of the compiled test classes;
		// Paths.get needs it to be a directory here.
		Path classes = Paths.get(BundleGain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path packageDir = classes.resolve("ch/tachyon/tunnel/testbundle");
		// The jar is created inside the caller's directory, so a TempDir removes it with the rest.
		File jar = Files.createTempFile(dir, "bundle", ".jar").toFile();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Title", title);
		// A null title leaves the bundle without a manifest.
		try (JarOutputStream out = title == null ? new JarOutputStream(Files.newOutputStream(jar.toPath()))
				: new JarOutputStream(Files.newOutputStream(jar.toPath()), manifest);
				Stream<Path> files = Files.list(packageDir)) {
			for (Path file : files.collect(Collectors.toList())) {
				// Entry names are relative to the class root and use '/', as jar entries require
				// on every platform.
				add(out, classes.relativize(file).toString().replace(File.separatorChar, '/'), Files.readAllBytes(file));
			}
			// The file has a comment line, a blank line, then one class name per line and a
			// trailing newline.
			String services = "# plugins\n\n" + String.join("\n", List.of(pluginClasses)) + "\n";
			add(out, "META-INF/services/ch.tachyon.tunnel.Plugins", services.getBytes(StandardCharsets.UTF_8));
		}
		return jar;
	}

	private static void add(JarOutputStream out, String name, byte[] content) throws IOException {
		out.putNextEntry(new JarEntry(name));
		out.write(content);
		out.closeEntry();
	}
}
