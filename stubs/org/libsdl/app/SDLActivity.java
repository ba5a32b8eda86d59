/*
 * Stand-in for SDL's Java layer (org.libsdl.app) and the native game engine that it loads, which
 * are not rebuilt here. It does what SDL does on a device, in order: takes getLibraries(), then
 * getArguments(), and starts the engine's main with them. The stand-in engine loads no native
 * code: it keeps the environment that nativeSetenv set, the libraries and the arguments that it
 * received, and prints one line for each.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class SDLActivity extends Activity {
	/** The process environment that the engine reads. */
	public static final Map<String, String> environment = new TreeMap<>();
	public static String[] libraries;
	public static String[] arguments;

	protected String[] getLibraries() {
		// This stub returns no libraries, unlike SDL, whose default list names SDL's own library
		// and "main".
		return new String[0];
	}

	protected String[] getArguments() {
		return new String[0];
	}

	public static void nativeSetenv(String name, String value) {
		environment.put(name, value);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		runMain(getLibraries(), getArguments());
	}

	/** The engine's main. */
	private static void runMain(String[] loaded, String[] received) {
		libraries = loaded;
		arguments = received;
		System.out.println("SDL: bibliotecas " + Arrays.toString(libraries));
		System.out.println("SDL: argumentos " + Arrays.toString(arguments));
		System.out.println("SDL: ambiente " + environment);
	}
}
