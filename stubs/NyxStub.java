import java.io.File;

/**
 * Stand-in for the Nyx kernel settings editor (nyx.edit.class) and the Nyx RPC command line
 * (nyx.cli.class), which are not part of this repository.<br>
 * It prints what SecureSwitch handed it: its arguments, its working directory and the nyx.*
 * system properties.
 */
public class NyxStub {

	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++) {
			System.out.println("arg[" + i + "] : " + args[ i ]);
		}
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("nyx.")) {
				System.out.println(key + " : " + System.getProperty(key));
			}
		}
		System.out.println("user.dir : " + new File("").getAbsolutePath());
	}
}
