/*
 * Drives SecureSwitch inside the test JVM the way its main does and checks each boot mode by its
 * printed text and its effect on files. run sends NyxBootLoader's out and err to one shared
 * buffer, sets or clears the nyx.home property, and calls execute only when initEnveloment
 * succeeds. Most tests first write a conf/nyx.properties under a temporary folder with home(...)
 * and lay out files next to it. The edit and cli tests use the repository's own configuration and
 * poll the buffer with waitFor, because the child process output arrives after run returns.
 */
package jp.valsarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.valsarel.loader.NyxBootLoader;

public class SecureSwitchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * main と同じく SecureSwitch を動かし、out / err をまとめて返します。<br>
	 * home が null なら -Dnyx.home なしで、repo の conf/nyx.properties を読みます。
	 */
	static ByteArrayOutputStream run(File home, String... args) throws Exception {
		// out and err share this buffer, so their lines interleave in the order they were written;
		// autoflush makes each println reach the buffer without closing the stream.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(buf, true, "UTF-8");
		NyxBootLoader.setOut(ps);
		NyxBootLoader.setErr(ps);
		// Clears any nyx.conf left by an earlier run or set on the JVM command line, so it cannot
		// carry into this run.
		System.clearProperty("nyx.conf");
		if (home == null) {
			System.clearProperty("nyx.home");
		} else {
			System.setProperty("nyx.home", home.getAbsolutePath());
		}
		SecureSwitch ss = new SecureSwitch(args);
		// If initialisation reports failure, nothing is executed and the buffer holds only what
		// initialisation printed.
		if (ss.initEnveloment()) {
			ss.execute();
		}
		// The buffer is returned, not a string, so waitFor can keep reading it while a child
		// process forwards more output.
		return buf;
	}

	/** 子プロセスの出力が転送されるのを待ちます */
	static String waitFor(ByteArrayOutputStream buf, String expected) throws InterruptedException {
		// Polls at most 300 times at 100 ms, about 30 seconds, and returns the text even on
		// timeout so the caller's assertion message shows what did arrive.
		for (int i = 0; i < 300 && !buf.toString(StandardCharsets.UTF_8).contains(expected); i++) {
			Thread.sleep(100);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	/**
	 * Lines are joined with \n and written as ISO-8859-1, the encoding java.util.Properties reads
	 * by default. The returned folder becomes nyx.home; the tests' nyx.home=/nowhere entries check
	 * that the file's value is replaced by it.
	 */
	private File home(String... lines) throws Exception {
		File conf = new File(tmp.getRoot(), "conf/nyx.properties");
		conf.getParentFile().mkdirs();
		Files.write(conf.toPath(), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
		return tmp.getRoot();
	}

	@Test
	public void helpPrintsUsageAndUnknownWordFallsBack() throws Exception {
		// An unknown word must give the same HELP output as help itself.
		for (String word : new String[] { "help", "bogus" }) {
			String out = run(null, word).toString("UTF-8");
			assertTrue(out, out.contains("Boot mode : HELP"));
			assertTrue(out, out.contains("-cp <CLASSPATH> jp.valsarel.SecureSwitch <BOOT_MODE>"));
			assertTrue(out, out.contains("  restart\t: "));
		}
	}

	@Test
	public void promptReadsModeFromStandardInput() throws Exception {
		File home = home("nyx.home=/nowhere", "nyx.clean.t=${nyx.home}/temp");
		assertTrue(tmp.newFolder("temp").isDirectory());
		// The surrounding spaces and the lower case still select CLEAN, which removes the temp
		// folder named by nyx.clean.t.
		typed("  clean  ");
		String out = run(home).toString("UTF-8");
		assertTrue(out, out.contains("Boot modeを指定してください > Boot mode : CLEAN"));
		assertFalse(new File(home, "temp").exists());

		// An empty line selects HELP and prints the full usage.
		typed("");
		out = run(home).toString("UTF-8");
		assertTrue(out, out.contains("Boot mode : HELP"));
		assertTrue(out, out.contains("-- Command Usage"));
	}

	/**
	 * Replaces NyxBootLoader's private static reader with one holding a single line and its
	 * newline, so the prompt reads exactly that line; it must be called before run.
	 */
	private static void typed(String line) throws Exception {
		Field in = NyxBootLoader.class.getDeclaredField("in");
		in.setAccessible(true);
		in.set(null, new BufferedReader(new StringReader(line + "\n")));
	}

	@Test
	public void envExpandsMacrosAndListsJars() throws Exception {
		// price holds a literal $ that must come through unchanged in label and both; loop refers
		// to itself and lost to an undefined key, and both stay as written.
		File home = home("nyx.home=/nowhere", "lib=${nyx.home}/lib", "price=1$2",
				"label=${price}", "both=${price}/${lib}", "loop=${loop}", "lost=${nowhere}/x",
				"nyx.edit.libs.a=${lib}/a.jar", "nyx.cli.dirs.d=${lib}",
				"servlet.container.boot.libs.s=${lib}/a.jar");
		// a.jar and b.jar are picked up through the directory entry nyx.cli.dirs.d; c.txt checks
		// that only .jar files are listed.
		File lib = tmp.newFolder("lib");
		new File(lib, "a.jar").createNewFile();
		new File(lib, "b.jar").createNewFile();
		new File(lib, "c.txt").createNewFile();
		String out = run(home, "env").toString("UTF-8");
		String h = home.getAbsolutePath();
		assertTrue(out, out.contains("nyx.home=" + h + "\n"));
		assertTrue(out, out.contains("nyx.edit.libs.a=" + h + "/lib/a.jar\n"));
		assertTrue(out, out.contains("label=1$2\n"));
		assertTrue(out, out.contains("both=1$2/" + h + "/lib\n"));
		assertTrue(out, out.contains("loop=${loop}\n") && out.contains("lost=${nowhere}/x\n"));
		assertFalse(out, out.contains("/nowhere"));
		// Slicing depends on the sections printing in the order CLI, Edit, Servlet; a missing
		// heading makes indexOf return -1 and substring throw.
		String cli = out.substring(out.indexOf("-- Nyx CLI"), out.indexOf("-- Nyx Edit"));
		assertTrue(cli, cli.contains("lib/b.jar") && cli.contains("lib/a.jar"));
		assertFalse(cli, cli.contains("c.txt"));
		String edit = out.substring(out.indexOf("-- Nyx Edit"), out.indexOf("-- Servlet"));
		assertTrue(edit, edit.contains("lib/a.jar") && !edit.contains("b.jar"));
		assertTrue(out, out.substring(out.indexOf("-- Servlet")).contains("lib/a.jar"));
	}

	@Test
	public void cleanDeletesPathsAndReportsMissing() throws Exception {
		// Covers a plain file, a directory with nested content and a path that does not exist.
		File home = home("nyx.home=/nowhere", "nyx.clean.f=${nyx.home}/f.tmp",
				"nyx.clean.d=${nyx.home}/work", "nyx.clean.m=${nyx.home}/missing");
		tmp.newFile("f.tmp");
		tmp.newFolder("work", "sub");
		tmp.newFile("work/sub/x.tmp");
		String out = run(home, "clean").toString("UTF-8");
		assertFalse(new File(home, "f.tmp").exists());
		assertFalse(new File(home, "work").exists());
		assertTrue(out, out.contains("Not found : " + new File(home, "missing").getAbsolutePath()));
	}

	@Test
	public void updateCopiesOverWritableTargetsOnly() throws Exception {
		// a replaces an existing file; b targets a folder that does not exist; c has no source
		// file and targets a.jar too, so a.jar keeping 1, 2, 3 shows the failed copy left it
		// untouched.
		File home = home("nyx.home=/nowhere",
				"nyx.update.from.a=${nyx.home}/update/a.jar", "nyx.update.to.a=${nyx.home}/a.jar",
				"nyx.update.from.b=${nyx.home}/update/b.jar", "nyx.update.to.b=${nyx.home}/nodir/b.jar",
				"nyx.update.from.c=${nyx.home}/update/c.jar", "nyx.update.to.c=${nyx.home}/a.jar");
		tmp.newFolder("update");
		Files.write(new File(home, "update/a.jar").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(home, "update/b.jar").toPath(), new byte[] { 4 });
		Files.write(new File(home, "a.jar").toPath(), new byte[] { 9, 9, 9, 9, 9 });
		String out = run(home, "update").toString("UTF-8");
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(home, "a.jar").toPath()));
		// A failed copy must not create the missing parent folder.
		assertFalse(new File(home, "nodir").exists());
		assertTrue(out, out.contains("Copy Failed.(Don't Write) : " + new File(home, "nodir/b.jar").getAbsolutePath()));
		assertTrue(out, out.contains("Copy Failed.(Don't Read) :" + new File(home, "update/c.jar").getAbsolutePath()));
	}

	@Test
	public void editStartsTheEditorWithItsProperties() throws Exception {
		// user.dir is the last line the editor class prints, so waiting for it means all of its
		// output has arrived.
		String out = waitFor(run(null, "edit"), "user.dir");
		assertTrue(out, out.contains("-Xmx64m -cp "));
		assertTrue(out, out.contains("nyx.home : .\nuser.dir : " + new File("").getAbsolutePath()));
	}

	@Test
	public void cliForwardsTheWordsAfterTheMode() throws Exception {
		// Every word after the mode is passed on to the CLI class as its arguments, in order.
		String out = waitFor(run(null, "cli", "status", "-v"), "user.dir");
		assertTrue(out, out.contains("arg[0] : status\narg[1] : -v\n"));
	}
}
