/*
 * Checks that NyxBootLoader loads classes and finds resources both from a class folder and from
 * jars found in a lib directory. NyxStub.class lives in target/stubs, outside the test class path,
 * so loading it at all shows the class came through NyxBootLoader.
 */
package jp.valsarel.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NyxBootLoaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** target/stubs : the stand-in's class folder, not on the test class path */
	private static final File STUBS = new File("target/stubs");

	@Test
	public void loadsFromAClassFolder() throws Exception {
		// The first array lists no lib directories; STUBS is given as a class folder.
		NyxBootLoader loader = new NyxBootLoader(new File[ 0 ], new File[] { STUBS });
		Class<?> c = loader.loadClass("NyxStub");
		// A different class loader shows the class was not found by the test's own loader.
		assertNotSame(getClass().getClassLoader(), c.getClassLoader());
		assertEquals("file", loader.findResource("NyxStub.class").getProtocol());
	}

	@Test
	public void loadsFromAJarInALibDir() throws Exception {
		File lib = tmp.newFolder("lib");
		// Builds a jar holding the compiled class and one resource under a subfolder.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "stub.jar")))) {
			jar.putNextEntry(new ZipEntry("NyxStub.class"));
			jar.write(Files.readAllBytes(new File(STUBS, "NyxStub.class").toPath()));
			jar.putNextEntry(new ZipEntry("nyx/res.txt"));
			jar.write('x');
		}
		NyxBootLoader loader = new NyxBootLoader(new File[] { lib });
		// The lib folder holds one jar, so exactly one URL is expected.
		assertEquals(1, loader.getUrls().length);
		assertEquals("NyxStub", loader.loadClass("NyxStub").getName());
		assertTrue(loader.findResource("nyx/res.txt").toString().startsWith("jar:file:"));
		// A resource absent from every URL gives null, not an exception.
		assertNull(loader.findResource("nyx/none.txt"));
	}
}
