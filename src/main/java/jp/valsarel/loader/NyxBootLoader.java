/*
 * Builds a URLClassLoader from jar files, directories or URLs and forwards class and resource
 * lookups to it. The toURL helpers turn file inputs into URLs: readable plain files are added
 * directly, and for a directory only the entries accepted by the jar filter are added. URLs are
 * gathered in a HashSet, so duplicates collapse and their order is not kept. Problems are printed
 * on a static error stream that callers can replace, and it shares static out and in streams with
 * them.
 */
package jp.valsarel.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class NyxBootLoader {
	/**
	 * These streams are static, so every instance and every caller of the getters sees the same
	 * ones.
	 */
	private static PrintStream out=System.out;
	private static PrintStream err=System.err;
	private static BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
	private URLClassLoader loader;
	private URL[] urls;

	/**
	 * Accepts readable entries whose names end in .jar, so a subdirectory is entered only if its
	 * name has that ending.
	 */
	private FileFilter jarFileFilter=new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			if(pathname == null||!pathname.canRead()) {
				return false;
			}
			if(!pathname.getName().endsWith(".jar")) {
				return false;
			}
			return true;
		}

	};

	public NyxBootLoader(final File[] libs) {
		this.urls=this.toURL(libs);
		this.loader=new URLClassLoader(this.urls);
	}

	public NyxBootLoader(final File[] libs,final ClassLoader parent) {
		this.urls=this.toURL(libs);
		this.loader=new URLClassLoader(this.urls,parent);
	}

	public NyxBootLoader(final File[] libs,final ClassLoader parent,
			final URLStreamHandlerFactory factory) {
		this.urls=this.toURL(libs);
		this.loader=new URLClassLoader(this.urls,parent,factory);
	}

	public NyxBootLoader(final File[] files,final File[] dirs) {
		this.urls=this.toURL(files,dirs);
		this.loader=new URLClassLoader(this.urls);
	}

	public NyxBootLoader(final File[] files,final File[] dirs,final ClassLoader parent) {
		this.urls=this.toURL(files,dirs);
		this.loader=new URLClassLoader(this.urls,parent);
	}

	public NyxBootLoader(final File[] files,final File[] dirs,final ClassLoader parent,
			final URLStreamHandlerFactory factory) {
		this.urls=this.toURL(files,dirs);
		this.loader=new URLClassLoader(this.urls,parent,factory);
	}

	public NyxBootLoader(final URL[] urls) {
		this.urls=urls;
		this.loader=new URLClassLoader(urls);
	}

	public NyxBootLoader(final URL[] urls,final ClassLoader parent) {
		this.urls=urls;
		this.loader=new URLClassLoader(urls,parent);
	}

	public NyxBootLoader(final URL[] urls,final ClassLoader parent,
			final URLStreamHandlerFactory factory) {
		this.urls=urls;
		this.loader=new URLClassLoader(urls,parent,factory);
	}



	/**
	 * Rejecting null keeps the println calls in toURL from failing when they report a bad file.
	 */
	public static void setErr(final PrintStream err) {
		if(err == null) {
			throw new UnsupportedOperationException("Don't set null stream.");
		}
		NyxBootLoader.err=err;
	}

	public static void setOut(final PrintStream out) {
		if(out == null) {
			throw new UnsupportedOperationException("Don't set null stream.");
		}
		NyxBootLoader.out=out;
	}

	/**
	 * Each listed directory is added both as a classpath root and through its jar contents. A
	 * directory whose URL fails is still scanned for jars.
	 */
	private URL[] toURL(final File[] libs,final File[] dirs) {
		final Set<URL> u=new HashSet<URL>();
		for(final File f:libs) {
			this.toURL(f,u);
		}
		for(final File f:dirs) {
			try {
				u.add(f.toURI().toURL());
			} catch(final MalformedURLException e) {
				NyxBootLoader.err.println("Illegal Dir '"+f.toString()+"'");
			}
			this.toURL(f,u);
		}
		// The array order follows HashSet iteration, not argument order.
		return u.toArray(new URL[0]);
	}

	private URL[] toURL(final File[] libs) {
		final Set<URL> u=new HashSet<URL>();
		for(final File f:libs) {
			this.toURL(f,u);
		}
		return u.toArray(new URL[0]);
	}

	/**
	 * Unreadable paths are reported and skipped, while paths that are neither file nor directory
	 * are skipped silently. Example: a directory holding a.jar and notes.txt contributes only
	 * a.jar.
	 */
	private void toURL(final File lib,final Set<URL> urlSet) {
		if(lib == null) {
			return;
		}
		if(!lib.canRead()) {
			NyxBootLoader.err.println("Can't read '"+lib.toString()+"'");
			return;
		}
		if(lib.isFile()) {
			try {
				urlSet.add(lib.toURI().toURL());
			} catch(final MalformedURLException e) {
				NyxBootLoader.err.println("Illegal File '"+lib.toString()+"'");
			}
			return;
		}
		if(!lib.isDirectory()) {
			return;
		}
		for(final File f:lib.listFiles(this.jarFileFilter)) {
			this.toURL(f,urlSet);
		}
	}


	/**
	 * Lookup follows URLClassLoader's usual parent-first delegation.
	 */
	public Class<?> loadClass(final String name) throws ClassNotFoundException {
		return this.loader.loadClass(name);
	}

	public URL findResource(final String name) {
		return this.loader.findResource(name);
	}

	public Enumeration<URL> findResources(final String name) throws IOException {
		return this.loader.findResources(name);
	}

	public static PrintStream getOut() {
		return NyxBootLoader.out;
	}

	public static PrintStream getErr() {
		return NyxBootLoader.err;
	}

	/**
	 * For the URL constructors this is the caller's own array, otherwise the deduplicated one.
	 */
	public URL[] getUrls() {
		return this.urls;
	}

	public static BufferedReader getIn() {
		return NyxBootLoader.in;
	}

}
