/*
 * A launcher that picks a boot mode from the first argument or from a typed line, loads a
 * properties file, expands ${name} macros in its values, and sorts keys by prefix into
 * system-property sets, -X option sets, file lists and update maps held in fields. execute then
 * branches on the mode: help prints usage, clean deletes listed paths, update copies files paired
 * by key suffix, env prints the settings and jar URLs, and edit, cli, start, stop and restart
 * launch a child java process whose command line is built from the matching sets. The public
 * initEnveloment must run before execute, because execute reads only the fields it fills. Console
 * input and output go through streams taken from NyxBootLoader.
 */
package jp.valsarel;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valsarel.loader.NyxBootLoader;

/**
 * SecureSwitch<br>
 * SecureSwitchの起動、停止、再起動を司ります。<br>
 *
 */
public class SecureSwitch {

	public static final String VERSION = "1.0.0";

	/**
	 * Matches a ${name} reference and captures name, so "${nyx.home}/lib" yields nyx.home as group
	 * 1.
	 */
	private static final Pattern macro = Pattern.compile("\\$\\{([^\\}]+)\\}");
	/**
	 * Each prefix pattern is used with find(), which is unanchored, and group 1 is the key text
	 * after the prefix, used as a property name or map key.
	 */
	private static final Pattern cleanProp = Pattern.compile("nyx\\.clean\\.(.+)");
	private static final Pattern nyxEditLibProp = Pattern.compile("nyx\\.edit\\.libs\\.(.+)");
	private static final Pattern nyxEditDirProp = Pattern.compile("nyx\\.edit\\.dirs\\.(.+)");
	private static final Pattern nyxEditVmProp = Pattern.compile("nyx\\.edit\\.property\\.(.+)");
	private static final Pattern nyxEditExProp = Pattern.compile("nyx\\.edit\\.extends\\.(.+)");
	private static final Pattern nyxCliLibProp = Pattern.compile("nyx\\.cli\\.libs\\.(.+)");
	private static final Pattern nyxCliDirProp = Pattern.compile("nyx\\.cli\\.dirs\\.(.+)");
	private static final Pattern nyxCliVmProp = Pattern.compile("nyx\\.cli\\.property\\.(.+)");
	private static final Pattern nyxCliExProp = Pattern.compile("nyx\\.cli\\.extends\\.(.+)");
	private static final Pattern servletVmProp = Pattern
			.compile("servlet\\.container\\.property\\.(.+)");
	private static final Pattern servletExProp = Pattern
			.compile("servlet\\.container\\.extends\\.(.+)");
	private static final Pattern servletBootDirProp = Pattern
			.compile("servlet\\.container\\.boot\\.dirs\\.(.+)");
	private static final Pattern servletBootLibProp = Pattern
			.compile("servlet\\.container\\.boot\\.libs\\.(.+)");
	private static final Pattern updateFromProp = Pattern.compile("nyx\\.update\\.from\\.(.+)");
	private static final Pattern updateToProp = Pattern.compile("nyx\\.update\\.to\\.(.+)");

	/**
	 * Holds the launch arguments; args[0] is the mode word, and initEnveloment replaces the array
	 * with the typed words when none were given.
	 */
	private String[] args;
	private String confFile;
	private Mode mode;

	/**
	 * Holds every property after macro expansion; the sorted sets and lists below are derived from
	 * it.
	 */
	private Properties configure = new Properties();
	/**
	 * VmArgs sets map the key suffix to a value emitted as -Dsuffix=value; ExArgs sets emit only
	 * their value as -X<value>, their suffix just keeps entries apart.
	 */
	private Properties nyxEditVmArgs = new Properties();
	private Properties nyxEditExArgs = new Properties();
	private Properties nyxCliVmArgs = new Properties();
	private Properties nyxCliExArgs = new Properties();
	private Properties servletVmArgs = new Properties();
	private Properties servletExArgs = new Properties();
	/**
	 * Order in these lists follows Properties key iteration, which is hash order rather than file
	 * order, so classpath order is not the order lines appear in the file.
	 */
	private ArrayList<File> cleanFiles = new ArrayList<File>();
	private ArrayList<File> nyxEditLib = new ArrayList<File>();
	private ArrayList<File> nyxEditDir = new ArrayList<File>();
	private ArrayList<File> nyxCliLib = new ArrayList<File>();
	private ArrayList<File> nyxCliDir = new ArrayList<File>();
	private ArrayList<File> servletBootDir = new ArrayList<File>();
	private ArrayList<File> servletBootLib = new ArrayList<File>();
	/**
	 * updateFrom and updateTo are paired by the shared key suffix.
	 */
	private HashMap<String, File> updateFrom = new HashMap<String, File>();
	private HashMap<String, File> updateTo = new HashMap<String, File>();

	/**
	 * Only stores the arguments; all reading and parsing wait for initEnveloment.
	 */
	public SecureSwitch(String[] args) throws IOException {
		if (args == null) {
			throw new UnsupportedOperationException("Args is null.");
		}

		// initialize : params
		this.args = args;
	}

	/**
	 * Returns true on every path that does not throw; a missing or unreadable conf file makes
	 * FileInputStream throw out to main.
	 */
	public boolean initEnveloment() throws IOException {
		PrintStream out = NyxBootLoader.getOut();

		// read : nyx.home
		String nyxHome = System.getProperty("nyx.home", ".");

		// read : nyx.conf
		confFile = System.getProperty("nyx.conf",
				new File(new File(nyxHome).getAbsoluteFile(), "/conf/nyx.properties").getAbsolutePath());

		out.println("============================================================");
		out.println("[ SecureSwitch BootLoader version " + VERSION + "]");
		out.println("  Powered by Nyx Kernel");
		out.println("  Copyright (C) Nyx Project. All right reserved.");
		out.println("============================================================");
		out.println("nyx.home : " + nyxHome);
		out.println("nyx.conf : " + confFile);
		out.println("------------------------------------------------------------");

		// read : args mode
		if (args.length > 0) {
			// An unrecognised word does not fail here, because Mode.parse falls back to HELP.
			mode = Mode.parse(args[ 0 ]);
		} else {
			out.println("Boot modeが指定されていません");
			Mode.echoHelp();
			out.print("Boot modeを指定してください > ");
			BufferedReader in = NyxBootLoader.getIn();
			String line = in.readLine();
			// readLine gives null at end of input, which becomes help; an empty line trims and
			// splits to a single empty string, and parse turns that into HELP too.
			String[] part = line == null ? null : line.trim().split("\\s+");
			if (part == null || part.length <= 0) {
				part = new String[] { Mode.HELP.value }; // help
			}
			// Replacing args lets words typed after the mode reach a CLI child, so typing "cli
			// status" leaves args as cli and status.
			args = part;
			mode = Mode.parse(part[ 0 ]);
		}
		out.println("Boot mode : " + mode);
		out.println("");

		// read : NYX_CONF / nyx.home --> configure
		Properties conf = new Properties();
		// The stream is closed by try-with-resources even when load fails.
		try (FileInputStream confIn = new FileInputStream(confFile)) {
			conf.load(confIn);
		}
		if (!".".equals(nyxHome)) {
			// Backslashes are doubled because this value is later used as a replaceFirst
			// replacement, where each pair collapses back to one. C:\\nyx is stored as C:\\\\nyx
			// and substitutes as C:\\nyx. The file's own nyx.home is replaced only when -Dnyx.home
			// was given.
			conf.setProperty("nyx.home", nyxHome.replace("\\", "\\\\"));
		}
		// Expansion runs before sorting so every sorted value already holds substituted text.
		initEnveloment(conf);

		// read Properties
		for (Object key : configure.keySet()) {
			String value = configure.getProperty((String) key);

			// boot servlet container properties
			Matcher servletVmPropMt = servletVmProp.matcher((String) key);
			if (servletVmPropMt.find()) {
				// For example servlet.container.property.file.encoding=UTF-8 stores file.encoding,
				// later emitted as -Dfile.encoding=UTF-8.
				servletVmArgs.put(servletVmPropMt.group(1), value);
				continue;
			}

			Matcher servletExPropMt = servletExProp.matcher((String) key);
			if (servletExPropMt.find()) {
				// For example servlet.container.extends.heap=mx512m later becomes the option
				// -Xmx512m.
				servletExArgs.put(servletExPropMt.group(1), value);
				continue;
			}

			// edit container properties
			Matcher nyxEditVmPropMt = nyxEditVmProp.matcher((String) key);
			if (nyxEditVmPropMt.find()) {
				nyxEditVmArgs.put(nyxEditVmPropMt.group(1), value);
				continue;
			}

			Matcher nyxEditExPropMt = nyxEditExProp.matcher((String) key);
			if (nyxEditExPropMt.find()) {
				nyxEditExArgs.put(nyxEditExPropMt.group(1), value);
				continue;
			}

			// cli container properties
			Matcher nyxCliVmPropMt = nyxCliVmProp.matcher((String) key);
			if (nyxCliVmPropMt.find()) {
				nyxCliVmArgs.put(nyxCliVmPropMt.group(1), value);
				continue;
			}

			Matcher nyxCliExPropMt = nyxCliExProp.matcher((String) key);
			if (nyxCliExPropMt.find()) {
				nyxCliExArgs.put(nyxCliExPropMt.group(1), value);
				continue;
			}

			// others
			Matcher cleanPropMt = cleanProp.matcher((String) key);
			if (cleanPropMt.find()) {
				// The key suffix is dropped here; only the path value is kept.
				cleanFiles.add(new File(value));
				continue;
			}

			Matcher nyxEditPropLibMt = nyxEditLibProp.matcher((String) key);
			if (nyxEditPropLibMt.find()) {
				nyxEditLib.add(new File(value));
				continue;
			}

			Matcher nyxEditPropDirMt = nyxEditDirProp.matcher((String) key);
			if (nyxEditPropDirMt.find()) {
				nyxEditDir.add(new File(value));
				continue;
			}

			Matcher nyxCliPropLibMt = nyxCliLibProp.matcher((String) key);
			if (nyxCliPropLibMt.find()) {
				nyxCliLib.add(new File(value));
				continue;
			}

			Matcher nyxCliPropDirMt = nyxCliDirProp.matcher((String) key);
			if (nyxCliPropDirMt.find()) {
				nyxCliDir.add(new File(value));
				continue;
			}

			Matcher servletBootDirPropMt = servletBootDirProp.matcher((String) key);
			if (servletBootDirPropMt.find()) {
				servletBootDir.add(new File(value));
				continue;
			}

			Matcher servletBootLibPropMt = servletBootLibProp.matcher((String) key);
			if (servletBootLibPropMt.find()) {
				servletBootLib.add(new File(value));
				continue;
			}

			Matcher updateFromPropMt = updateFromProp.matcher((String) key);
			if (updateFromPropMt.find()) {
				// A from entry with suffix core pairs with nyx.update.to.core during update.
				updateFrom.put(updateFromPropMt.group(1), new File(value));
				continue;
			}

			Matcher updateToPropMt = updateToProp.matcher((String) key);
			if (updateToPropMt.find()) {
				updateTo.put(updateToPropMt.group(1), new File(value));
				continue;
			}
		}
		return true;
	}

	/**
	 * Properties展開<br>
	 * @param conf
	 */
	private void initEnveloment(Properties conf) {
		// foundMacro decides whether any pass is needed; expanded decides whether another pass
		// follows this one.
		boolean foundMacro = false;
		boolean expanded = false;

		// check : found macro
		for (Object key : conf.keySet()) {
			if (!(key instanceof String)) {
				continue;
			}
			String value = conf.getProperty((String) key);
			Matcher macroMt = macro.matcher(value);
			if (macroMt.find()) {
				foundMacro = true;
				break;
			}
		}

		// Recursion ends once a pass finds no ${...} left in any value, or expands none.
		if (!foundMacro) {
			// macroが無い場合もconfigureへ反映
			if (conf != configure) {
				// The first call passes the file's own Properties, so its values are copied;
				// recursive calls pass configure itself and nothing needs copying.
				configure.putAll(conf);
			}
			return;
		}

		// expand : macroを展開
		for (Object key : conf.keySet()) {
			if (!(key instanceof String)) {
				continue;
			}
			String value = conf.getProperty((String) key);
			// Only the first macro in a value is handled per pass: a=${b}/${c} with b=x and c=y
			// becomes x/${c}, then x/y on the next pass.
			Matcher macroMt = macro.matcher(value);

			// check : macroの値をconfから検索
			if (macroMt.find()) {
				// macroが見つかった場合
				// A value that still holds a macro waits for a later pass, so an undefined or
				// self-referring macro stays as written instead of being expanded forever.
				String v = conf.getProperty(macroMt.group(1));
				if (v != null && !macro.matcher(v).find()) {
					// The backslash stops replaceFirst from reading a $ in the substituted value as
					// a group reference: a value a$b becomes a\$b and is inserted as a$b.
					v = v.replace("$", "\\$");
					value = macroMt.replaceFirst(v); // 残りのmacroは次の展開で置換
					expanded = true;
				}
			}
			// Every String key is written, changed or not, so configure holds the complete set
			// after the first pass; a value like ${undefined} is kept as written.
			configure.put(key, value);
		}

		// Recursion happens only when some value changed, so passes grow with nesting depth and
		// with the number of macros per value.
		if (expanded) {
			initEnveloment(configure);
		}
	}

	/**
	 * Returns false for a missing path, logging it to err; for a directory the first delete
	 * attempt fails while it has children, so the children are removed and the delete retried.
	 */
	private boolean delete(File file, PrintStream out, PrintStream err) {
		if (!file.exists()) {
			err.println("Not found : " + file.getAbsolutePath());
			return false;
		}

		if (file.delete()) {
			out.println("Delete Success : " + file.getAbsolutePath());
			return true;
		}

		if (file.isDirectory()) {
			// file.delete()に失敗した際にはdir内のfileを削除
			for (File f : file.listFiles()) {
				// A failed child is reported and the loop carries on; the directory then cannot be
				// deleted and false is returned.
				if (!delete(f, out, err)) {
					err.println("Delete Failed : " + f.getAbsolutePath());
				}
			}
			// 再度削除
			if (file.delete()) {
				out.println("Delete Success : " + file.getAbsolutePath());
				return true;
			}
		}
		return false;
	}


	/**
	 * 設定読み込み後の各実行モード処理
	 *
	 * @throws ClassNotFoundException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InvocationTargetException
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws URISyntaxException
	 */
	public void execute() throws ClassNotFoundException, SecurityException, NoSuchMethodException,
			IllegalArgumentException, IllegalAccessException, InvocationTargetException,
			IOException, InterruptedException, URISyntaxException {
		// check : out & err stream
		PrintStream out = NyxBootLoader.getOut();
		// Both streams come from NyxBootLoader, so mode output and child process output share the
		// same destinations.
		PrintStream err = NyxBootLoader.getErr();

		// check : help
		if (Mode.HELP == mode) {
			// Usage text is printed and nothing else runs for help or any unknown mode word.
			out.println("-- Command Usage -------------------------------------------");
			out.println("java -Dnyx.home=<NYX_HOME> -Dnyx.conf=<NYX_CONF> ");
			out.println("     -cp <CLASSPATH> jp.valsarel.SecureSwitch <BOOT_MODE>");
			out.println("");
			out.println(" NYX_HOME  : It's SecureSwitch home directory.");
			out.println(" NYX_CONF  : It's nyx.properties file path.");
			out.println(" CLASSPATH : It's nyx-loader.jar file path.");
			out.println(" BOOT_MODE");
			Mode.echoHelp();
			return;
		}

		// check : clean
		if (Mode.CLEAN == mode) {
			// Failures are only logged; every listed path is tried.
			for (File f : cleanFiles) {
				delete(f, out, err);
			}
			return;
		}

		// check : update
		if (Mode.UPDATE == mode) {
			out.println("Updating..");
			out.println("-- System Update -------------------------------------------");
			// exec
			for (String k : updateFrom.keySet()) {
				// Only suffixes defined on the from side are visited, so a to entry without a
				// matching from entry is ignored.
				File from = updateFrom.get(k);
				File to = updateTo.get(k);

				// canRead is also false for a source that does not exist, so missing sources are
				// reported here.
				if (!from.canRead()) {
					err.println("Copy Failed.(Don't Read) :" + from.getAbsolutePath());
					continue;
				}

				if (to == null) {
					err.println("Copy Failed.(Not found) : nyx.update.to." + k);
					continue;
				}

				// A missing target is created, so its folder must be writable.
				if (to.exists() ? !to.canWrite() : !to.getAbsoluteFile().getParentFile().canWrite()) {
					err.println("Copy Failed.(Don't Write) : " + to.getAbsolutePath());
					continue;
				}

				// createNewFile leaves an existing target alone, and FileOutputStream then
				// truncates it, so the copy replaces the old content.
				to.createNewFile();
				try (FileChannel fromCh = new FileInputStream(from).getChannel();
						FileChannel toCh = new FileOutputStream(to).getChannel()) {
					// Copies from position zero over the size the source had when opened.
					fromCh.transferTo(0, fromCh.size(), toCh);
				}
				out.println(from.getAbsolutePath() + " -> " + to.getAbsolutePath());
			}
			return;
		}

		// check : env
		if (Mode.ENV == mode) {
			// These loaders are built only to list their URLs; nothing is loaded from them.
			NyxBootLoader nyxEditLoader = new NyxBootLoader(
					nyxEditLib.toArray(new File[ 0 ]),
					nyxEditDir.toArray(new File[ 0 ]));
			NyxBootLoader nyxCliLoader = new NyxBootLoader(
					nyxCliLib.toArray(new File[ 0 ]),
					nyxCliDir.toArray(new File[ 0 ]));
			// The servlet loader gets only the lib list, so servlet boot dirs are not listed here
			// although start, stop and restart put them on the classpath.
			NyxBootLoader servletLoader = new NyxBootLoader(
					servletBootLib.toArray(new File[ 0 ]));

			// nyx.properties
			out.println("-- " + confFile + " ---------");
			// Prints the expanded settings, not the raw file, in Properties store format with its
			// header comment.
			configure.store(out, "SecureSwitch System Properties");
			out.println("");
			// jar
			out.println("-- Nyx CLI jar files -----------------------------------------");
			for (URL u : nyxCliLoader.getUrls()) {
				out.println(u);
			}
			out.println("-- Nyx Edit jar files -----------------------------------------");
			for (URL u : nyxEditLoader.getUrls()) {
				out.println(u);
			}
			out.println("-- Servlet Boot jar files -----------------------------------------");
			for (URL u : servletLoader.getUrls()) {
				out.println(u);
			}
			return;
		}

		// check : Nyx Kernel Edit
		if (Mode.EDIT == mode) {
			// nyx.edit.home must be set; new File(null) throws NullPointerException, which main
			// prints.
			File home = new File(configure.getProperty("nyx.edit.home"));

			File[] bootLibs = nyxEditLib.toArray(new File[ 0 ]);
			File[] bootDirs = nyxEditDir.toArray(new File[ 0 ]);
			String bootClassName = configure.getProperty("nyx.edit.class");

			List<String> cmdarray = makeJavaCommandArray(
					nyxEditVmArgs, nyxEditExArgs,
					bootLibs, bootDirs, bootClassName);

			printCommand(out, cmdarray);

			// Processの実行
			Process p = Runtime.getRuntime().exec(cmdarray.toArray(new String[ 0 ]), null, home);

			// プロセスの出力を転送
			waitProcess(p);
			// Returns once the forwarding threads are started; the edit child is not waited for.
			return;
		}

		// check : Nyx CLI command
		if (Mode.CLI == mode) {
			File home = new File(configure.getProperty("nyx.cli.home"));

			File[] bootLibs = nyxCliLib.toArray(new File[ 0 ]);
			File[] bootDirs = nyxCliDir.toArray(new File[ 0 ]);
			String bootClassName = configure.getProperty("nyx.cli.class");

			List<String> cmdarray = makeJavaCommandArray(
					nyxCliVmArgs, nyxCliExArgs,
					bootLibs, bootDirs, bootClassName);

			// NyxCLI用のオプションを追加
			for (int i = 1; i < args.length; i++) {
				cmdarray.add(args[i]);
			}

			printCommand(out, cmdarray);

			// Processの実行
			Process p = Runtime.getRuntime().exec(cmdarray.toArray(new String[ 0 ]), null, home);

			// プロセスの出力を転送
			waitProcess(p);
			return;
		}

		// Only START, STOP and RESTART reach here, since every other mode has returned; the three
		// share this command prefix.
		File home = new File(configure.getProperty("servlet.container.home"));

		File[] servletBootLibs = servletBootLib.toArray(new File[ 0 ]);
		File[] servletBootDirs = servletBootDir.toArray(new File[ 0 ]);
		String servletBootClassName = configure.getProperty("servlet.container.class");

		// コマンド作成
		List<String> cmdarray = makeJavaCommandArray(
				servletVmArgs, servletExArgs,
				servletBootLibs, servletBootDirs, servletBootClassName);

		// 実行
		if (Mode.START == mode) {
			// SecureSwitch / Servletの起動
			cmdarray.add(configure.getProperty("servlet.container.command.start"));
			// The start word is the last argument after the boot class name.
			printCommand(out, cmdarray);

			// Processの実行
			Process p = Runtime.getRuntime().exec(cmdarray.toArray(new String[ 0 ]), null, home);

			// プロセスの出力を転送
			waitProcess(p);

			return;
		}

		if (Mode.STOP == mode) {
			// SecureSwitch / Servletの停止
			cmdarray.add(configure.getProperty("servlet.container.command.stop"));
			// Same prefix as start with the stop word appended instead.
			printCommand(out, cmdarray);

			// Processの実行
			Process p = Runtime.getRuntime().exec(cmdarray.toArray(new String[ 0 ]), null, home);

			// プロセスの出力を転送
			waitProcess(p);

			return;
		}

		if (Mode.RESTART == mode) {
			// コマンド実行
			cmdarray.add(configure.getProperty("servlet.container.command.stop"));
			// The stop child is started first and waitFor blocks until it exits, so start never
			// overlaps a running stop.
			printCommand(out, cmdarray);

			// Processの実行
			Process stop = Runtime.getRuntime().exec(cmdarray.toArray(new String[ 0 ]), null, home);

			// プロセスの出力を転送
			waitProcess(stop);
			// stopの終了を待ってからstart
			stop.waitFor();

			// コマンド単語１つ取り除く
			cmdarray.remove(cmdarray.size() - 1);

			// コマンド実行
			cmdarray.add(configure.getProperty("servlet.container.command.start"));
			// Removing the last element drops the stop word, so a prefix ending class stop now
			// ends class start.
			printCommand(out, cmdarray);

			// プロセスの実行
			Process start = Runtime.getRuntime().exec(cmdarray.toArray(new String[ 0 ]), null, home);

			// プロセスの出力を転送
			waitProcess(start);

			return;
		}
	}

	/**
	 * Joins words with spaces and no quoting, so an argument containing spaces reads ambiguously;
	 * only the display is affected, since exec gets the array.
	 */
	private void printCommand(PrintStream out, List<String> cmdarray) {
		out.println("--");
		for (String cmd : cmdarray) {
			out.print(cmd + " ");
		}
		out.println("");
	}

	/**
	 * Builds java, -server, the -D options, the -X options, -cp, the classpath and the class name,
	 * in that order, for Runtime.exec.
	 */
	private List<String> makeJavaCommandArray(
			Properties vmArgs, Properties exArgs,
			File[] libPath, File[] classPath,
			String bootClassName) throws URISyntaxException {

		// java home取得
		String javaHome = System.getProperty("java.home");

		// java command取得
		String javaCommand = new File(javaHome, "bin/java").getAbsolutePath();
		// The java binary under java.home gets the .exe suffix only when os.name starts with
		// Windows.
		if (System.getProperty("os.name").startsWith("Windows")) {
			javaCommand = javaCommand + ".exe";
		}

		// ---- make java command line ----
		ArrayList<String> cmdarray = new ArrayList<String>();
		cmdarray.add(javaCommand);
		cmdarray.add("-server");
		for (Object key : vmArgs.keySet()) {
			cmdarray.add("-D" + key + "=" + vmArgs.getProperty((String) key));
		}
		for (Object key : exArgs.keySet()) {
			// Only the value is used; the key suffix has no effect on the option.
			cmdarray.add("-X" + exArgs.getProperty((String) key));
		}
		cmdarray.add("-cp");
		// NyxBootLoader turns the lib and dir arrays into URLs, and each is converted back to an
		// absolute path through toURI, which may throw URISyntaxException.
		NyxBootLoader loader = new NyxBootLoader(libPath, classPath);
		StringBuilder cp = new StringBuilder();
		for (URL u : loader.getUrls()) {
			cp.append(new File(u.toURI()).getAbsolutePath());
			// A separator follows every entry, including the last, so two entries give /a.jar:/b:
			// on Unix.
			cp.append(File.pathSeparatorChar);
		}
		cmdarray.add(cp.toString());
		cmdarray.add(bootClassName);
		return cmdarray;
	}

	/**
	 * Does not wait for the child; it starts two threads that copy the child's stdout and stderr
	 * byte by byte so neither pipe fills and blocks it.
	 */
	private void waitProcess(final Process p) {
		// 子プロセスの出力用スレッドの定義
		final PrintStream out = NyxBootLoader.getOut();
		final PrintStream err = NyxBootLoader.getErr();

		// 標準出力の読み込み
		final BufferedInputStream bstd = new BufferedInputStream(p.getInputStream());
		// 標準エラー出力の読み込み
		final BufferedInputStream berr = new BufferedInputStream(p.getErrorStream());

		// 出力用スレッド
		Thread ts = new Thread(new Runnable() {
			// read returns -1 once the child closes its output, ending the thread; any exception
			// also ends it silently.
			public void run() {
				try {
					int b = -1;
					while ((b = bstd.read()) != -1) {
						out.write(b);
					}
				} catch (Exception e) {
				}
			}

		});
		// Both threads are created from the calling thread and inherit its non-daemon status, so
		// the JVM stays up until both streams end.
		Thread te = new Thread(new Runnable() {
			public void run() {
				try {
					int b = -1;
					while ((b = berr.read()) != -1) {
						err.write(b);
					}
				} catch (Exception e) {
				}
			}

		});

		// 出力用スレッド起動
		ts.start();
		te.start();
	}


	/**
	 * メインメソッド
	 *
	 * @param args 起動時の引数
	 */
	public static void main(String[] args) {
		// Every failure, including errors, is printed as a stack trace and the program ends
		// without a further message.
		try {
			SecureSwitch ss = new SecureSwitch(args);
			// initEnveloment returns true on all paths shown, so execute runs whenever it does not
			// throw.
			if (ss.initEnveloment()) {
				ss.execute();
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * 実行モード<br>
	 *
	 */
	public enum Mode {
		/**
		 * The first constructor argument is the exact word typed to select the mode; the second is
		 * its help text.
		 */
		START("start", "SecureSwitchを起動します"),
		STOP("stop", "SecureSwitchを停止します"),
		// --再起動時はstopに呼び出した後にstartコマンドと同様の処理
		RESTART("restart", "SecureSwitchを再起動します"),
		// -- アップデートモード<br>
		// -- 既存のプログラムを新しいプログラムで上書きする。
		// -- 設定は nyx.update.from.xxx と nyx.update.to.xxx
		UPDATE("update", "SecureSwitchのプログラムをアップデートします"),
		EDIT("edit", "SecureSwitchのカーネル設定DBを編集します"),
		// -- テンポラリファイルの削除を実施します。<br>
		// -- 設定は nyx.clean.xxx
		CLEAN("clean", "SecureSwitchのテンポラリファイルを削除します"),
		// -- デバッグ用のモードとして、起動時の環境変数状態を表示<br>
		ENV("env", "SecureSwitchの環境設定を表示します"),
		// -- CLIからSecureSwitchを操作します。
		// -- boot設定はnyx.cliとして別定義<br>
		CLI("cli", "SecureSwitchのRPCコマンドを実行します"),
		// -- ヘルプを表示
		HELP("help", "ヘルプを表示します"),
		;
		private String value;

		private String text;


		Mode(String value, String text) {
			this.value = value;
			this.text = text;
		}

		/**
		 * Enum生成<br>
		 *
		 * @param value
		 *            選択モード
		 * @return Mode
		 */
		public static Mode parse(String value) {
			// Comparison is exact and case-sensitive, so Start or a null word both give HELP.
			for (Mode m : Mode.values()) {
				if (m.value.equals(value)) {
					return m;
				}
			}
			return Mode.HELP;
		}

		/**
		 * help
		 */
		public static void echoHelp() {
			// Modes print in declaration order, each as the word, a tab and its help text.
			PrintStream out = NyxBootLoader.getOut();
			for (Mode m : Mode.values()) {
				out.print("  ");
				out.print(m.value);
				out.print("\t: ");
				out.println(m.text);
			}
		}
	}

}
