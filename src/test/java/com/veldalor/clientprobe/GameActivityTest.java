/*
 * Checks what GameActivity hands to the engine: library names, command-line arguments, environment
 * variables, the folders it creates and a CA bundle file. Each test starts GameActivity through
 * LaunchApp.startGame, which installs the CA provider first. It then reads the static fields that
 * SDLActivity filled while running its onCreate. Those fields are shared by every test in the JVM,
 * so the environment is emptied before each test.
 */
package com.veldalor.clientprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	/**
	 * This aliases the static map, so clearing it here clears what the next start sees. The
	 * libraries and arguments are not cleared, but each start reassigns them.
	 */
	private final Map<String, String> environment = SDLActivity.environment;

	@Before
	public void clearEnvironment() {
		environment.clear();
	}

	@Test
	public void testMapStartHandsTheEngineItsLibrariesArgumentsAndEnvironment() throws Exception {
		GameActivity game = LaunchApp.startGame(new Intent().putExtra("test_map", true));

		File files = game.getFilesDir();
		String data = files + "/" + LauncherActivity.DATA_DIR;
		assertArrayEquals(new String[] { "SDL3", "SDL2", "manaplus" }, SDLActivity.libraries);
		List<String> arguments = Arrays.asList(SDLActivity.arguments);
		assertEquals(Arrays.asList("-t", "sdl3map"), arguments.subList(0, 2));
		assertEquals(data + "/VeldaLor.manaplus", arguments.get(arguments.size() - 1));
		// A flag's value is the element after it. If the flag is absent, indexOf gives -1, so
		// element 0 ("-t") is compared and the assertion fails.
		assertEquals(data + "/client-data", arguments.get(arguments.indexOf("-d") + 1));
		assertEquals(files + "/profile", arguments.get(arguments.indexOf("-C") + 1));
		assertEquals(files + "/logs", arguments.get(arguments.indexOf("-L") + 1));
		for (String folder : new String[] { "profile", "logs", "storage" }) {
			assertTrue(new File(files, folder).isDirectory());
		}

		assertEquals(files + "/profile", environment.get("HOME"));
		assertEquals(data, environment.get("APPDIR"));
		assertEquals(files + "/storage", environment.get("DATADIR2"));
		assertEquals("pt_BR", environment.get("LANGUAGE"));
		assertEquals(files + "/map-test.bmp", environment.get("SDL3_GPU_TEST_CAPTURE"));
		DisplayMetrics metrics = game.getResources().getDisplayMetrics();
		assertEquals("" + metrics.densityDpi, environment.get("DISPLAY_DPI"));
		assertEquals("" + metrics.widthPixels, environment.get("DISPLAY_RESOLUTION_WIDTH"));
		assertEquals("" + metrics.heightPixels, environment.get("DISPLAY_RESOLUTION_HEIGHT"));
		// Pixels divided by dots per inch gives inches, and 25.4 turns that into millimetres,
		// rounded. For example, 1080 px at 420 dpi gives 65.31, so "65".
		assertEquals("" + Math.round(metrics.widthPixels * 25.4f / metrics.xdpi), environment.get("DISPLAY_WIDTH_MM"));
		assertEquals("" + Math.round(metrics.heightPixels * 25.4f / metrics.ydpi), environment.get("DISPLAY_HEIGHT_MM"));

		File bundle = new File(files, "system-ca.pem");
		assertEquals(bundle.getPath(), environment.get("VELDALOR_CA_BUNDLE"));
		for (String line : Files.readAllLines(bundle.toPath())) {
			// Base64 lines in PEM are wrapped at 64 characters, so no line of the bundle may be
			// longer.
			assertTrue(line.length() <= 64);
		}
		KeyStore store = KeyStore.getInstance("AndroidCAStore");
		store.load(null);
		// Only the "system:" aliases are counted, so the bundle must hold exactly one certificate
		// per system alias.
		long systemAliases = Collections.list(store.aliases()).stream().filter(alias -> alias.startsWith("system:")).count();
		try (InputStream input = new FileInputStream(bundle)) {
			assertEquals(systemAliases, CertificateFactory.getInstance("X.509").generateCertificates(input).size());
		}
		// The bundle must be the only file in the folder whose name starts with system-ca.
		assertArrayEquals(new String[] { "system-ca.pem" }, files.list((directory, name) -> name.startsWith("system-ca")));
	}

	@Test
	public void plainStartHasNoTestMap() {
		LaunchApp.startGame(new Intent());

		// Without the extra, neither the map arguments nor the capture variable may appear.
		assertFalse(Arrays.asList(SDLActivity.arguments).contains("sdl3map"));
		assertFalse(environment.containsKey("SDL3_GPU_TEST_CAPTURE"));
	}
}
