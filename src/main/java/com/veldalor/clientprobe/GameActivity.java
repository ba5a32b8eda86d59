/*
 * Starts the native game through SDL after preparing everything it reads at startup. It creates
 * the local profile, log and storage directories, passes paths and display measurements as
 * environment variables, and builds the command-line argument list. It also writes the system
 * certificate authorities to a PEM file, in a temporary file first, and passes that path in. The
 * data directory is the same versioned one that LauncherActivity fills before it starts this
 * activity.
 */
package com.veldalor.clientprobe;

import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import org.libsdl.app.SDLActivity;

public class GameActivity extends SDLActivity {
	@Override
	protected String[] getLibraries() {
		return new String[] { "SDL3", "SDL2", "manaplus" };
	}

	@Override
	protected String[] getArguments() {
		// The archive is extracted here. A new data version gets a new directory.
		File data = new File(getFilesDir(), LauncherActivity.DATA_DIR);
		File home = new File(getFilesDir(), "profile");
		File logs = new File(getFilesDir(), "logs");
		File configurationStorage = new File(getFilesDir(), "storage");
		// mkdirs returns false when the directory already exists, so isDirectory is what tells an
		// existing directory apart from a real failure.
		if ((!home.mkdirs() && !home.isDirectory()) || (!logs.mkdirs() && !logs.isDirectory())
				|| (!configurationStorage.mkdirs() && !configurationStorage.isDirectory())) {
			throw new IllegalStateException("Não foi possível criar os diretórios locais.");
		}

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// APPDIR is the directory that LauncherActivity.prepareData extracts into, so the version
		// in its name must match the extracted archive.
		nativeSetenv("APPDIR", data.getAbsolutePath());
		nativeSetenv("DATADIR2", configurationStorage.getAbsolutePath());
		nativeSetenv("HOME", home.getAbsolutePath());
		nativeSetenv("LANGUAGE", "pt_BR");
		nativeSetenv("SDL3_GPU_25D_EXPERIMENTAL", "1");
		nativeSetenv("SDL_GPU_DRIVER", "vulkan");
		// The bundle is rebuilt on every launch. Any failure to read the store or write the file
		// stops startup with an IllegalStateException instead of starting without certificates.
		try {
			nativeSetenv("VELDALOR_CA_BUNDLE", writeSystemCaBundle()
					.getAbsolutePath());
		} catch (IOException | GeneralSecurityException error) {
			throw new IllegalStateException("Não foi possível carregar os certificados do sistema.", error);
		}
		nativeSetenv("DISPLAY_DPI", Integer.toString(metrics.densityDpi));
		nativeSetenv("DISPLAY_RESOLUTION_WIDTH", Integer.toString(metrics.widthPixels));
		nativeSetenv("DISPLAY_RESOLUTION_HEIGHT", Integer.toString(metrics.heightPixels));
		// Size in millimetres is pixels times 25.4 divided by dots per inch. For example, 1080 px
		// at 420 dpi gives 1080 × 25.4 / 420 ≈ 65.3, which rounds to 65.
		nativeSetenv("DISPLAY_WIDTH_MM", Integer.toString(Math.round(metrics.widthPixels * 25.4f / metrics.xdpi)));
		nativeSetenv("DISPLAY_HEIGHT_MM", Integer.toString(Math.round(metrics.heightPixels * 25.4f / metrics.ydpi)));

		// Options come as flag and value pairs, and the final element stands alone as the path of
		// the .manaplus file inside the extracted data.
		List<String> arguments = new ArrayList<>(Arrays.asList(
				"-y", "evol2",
				"-s", "203.0.113.10",
				"-p", "6901",
				"--update-host", "https://updates.example/updates/",
				"-d", new File(data, "client-data").getAbsolutePath(),
				"-C", home.getAbsolutePath(),
				"-L", logs.getAbsolutePath(),
				new File(data, "VeldaLor.manaplus").getAbsolutePath()));
		// LauncherActivity forwards this flag. Index 0 puts "-t sdl3map" ahead of all other
		// arguments, and the capture path is set only in this mode.
		if (getIntent().getBooleanExtra("test_map", false)) {
			nativeSetenv("SDL3_GPU_TEST_CAPTURE",
					new File(getFilesDir(), "map-test.bmp").getAbsolutePath());
			arguments.addAll(0, Arrays.asList("-t", "sdl3map"));
		}
		return arguments.toArray(new String[0]);
	}

	private File writeSystemCaBundle() throws IOException, GeneralSecurityException {
		KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
		keyStore.load(null);

		File bundle = new File(getFilesDir(), "system-ca.pem");
		// The temporary file is created in the same directory as the final bundle, so renameTo
		// moves it within one filesystem.
		File temporaryBundle = File.createTempFile("system-ca-", ".tmp", getFilesDir());
		try {
			int certificates = 0;
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(temporaryBundle), StandardCharsets.US_ASCII))) {
				Enumeration<String> aliases = keyStore.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					// Only aliases with the "system:" prefix are written, so the other entries in
					// the store are left out of the bundle.
					if (!alias.startsWith("system:")) {
						continue;
					}

					Certificate certificate = keyStore.getCertificate(alias);
					// A missing or non-X.509 certificate aborts the whole bundle rather than being
					// skipped.
					if (certificate == null || !"X.509".equals(certificate.getType())) {
						throw new GeneralSecurityException("Certificado do sistema inválido: " + alias);
					}
					String encoded = Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
					writer.write("-----BEGIN CERTIFICATE-----\n");
					// PEM bodies are cut into lines of 64 characters. For example, a
					// 1300-character encoding gives 20 full lines and one last line of 20.
					for (int offset = 0; offset < encoded.length(); offset += 64) {
						writer.write(encoded, offset, Math.min(64, encoded.length() - offset));
						writer.newLine();
					}
					writer.write("-----END CERTIFICATE-----\n");
					certificates++;
				}
			}
			// An empty result is treated as an error, so the file never exists with no
			// certificates in it.
			if (certificates == 0) {
				throw new GeneralSecurityException("Nenhum certificado do sistema foi encontrado.");
			}
			if (!temporaryBundle.renameTo(bundle)) {
				throw new IOException("Não foi possível atualizar os certificados do sistema.");
			}
		} finally {
			// After a successful rename the temporary file no longer exists, so the deletion only
			// runs after a failure. If it also fails, only a warning is logged.
			if (temporaryBundle.exists() && !temporaryBundle.delete()) {
				Log.w("VeldaLor", "Não foi possível remover certificado temporário.");
			}
		}
		return bundle;
	}
}
