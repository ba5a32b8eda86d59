/*
 * Shows a waiting message, then extracts the game-data.zip asset on a background thread into a
 * directory named after the data version. When extraction finishes it starts GameActivity and
 * passes on the test_map extra. If extraction throws an IOException, it shows a dialog that closes
 * the activity. A .complete marker written after the last entry lets later launches skip
 * extraction.
 */
package com.veldalor.clientprobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LauncherActivity extends Activity {
	/**
	 * Including the data version in the name means a new version extracts into a fresh directory
	 * instead of reusing an older marker.
	 */
	static final String DATA_DIR = "game-data-" + BuildConfig.GAME_DATA_VERSION;
	/**
	 * The lock is static, so two instances of the activity cannot extract at the same time. The
	 * second one waits, then finds the marker and returns.
	 */
	private static final Object DATA_LOCK = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView progress = new TextView(this);
		progress.setText("Preparando os arquivos do jogo...");
		progress.setGravity(Gravity.CENTER);
		setContentView(progress);

		new Thread(() -> {
			try {
				prepareData();
				runOnUiThread(() -> {
					// The activity may have been finished or destroyed during extraction; in that
					// case neither the game nor the dialog is shown.
					if (!isFinishing() && !isDestroyed()) {
						Intent game = new Intent(this, GameActivity.class);
						game.putExtra("test_map", getIntent().getBooleanExtra("test_map", false));
						startActivity(game);
						finish();
					}
				});
			} catch (IOException error) {
				runOnUiThread(() -> {
					if (!isFinishing() && !isDestroyed()) {
						new AlertDialog.Builder(this)
								.setTitle("Falha ao preparar o jogo")
								.setMessage(error.getMessage())
								.setPositiveButton("Fechar", (dialog, which) -> finish())
								.setCancelable(false)
								.show();
					}
				});
			}
		}, "game-assets").start();
	}

	private void prepareData() throws IOException {
		synchronized (DATA_LOCK) {
			File destination = new File(getFilesDir(), DATA_DIR);
			// O marcador indica que a extração anterior terminou.
			File marker = new File(destination, ".complete");
			// A directory without the marker, for example one left by an interrupted run, is
			// extracted again and its files are overwritten.
			if (marker.isFile()) {
				return;
			}
			if (!destination.mkdirs() && !destination.isDirectory()) {
				throw new IOException("Não foi possível criar o diretório do jogo.");
			}

			// The trailing separator stops a sibling path from matching. For example, a root of
			// /files/game-data-v/ rejects /files/game-data-v2/a, which a bare prefix would accept.
			String root = destination.getCanonicalPath() + File.separator;
			File markerCanonical = marker.getCanonicalFile();
			try (ZipInputStream input = new ZipInputStream(new BufferedInputStream(getAssets().open("game-data.zip")))) {
				byte[] buffer = new byte[64 * 1024];
				ZipEntry entry;
				while ((entry = input.getNextEntry()) != null) {
					File target = new File(destination, entry.getName());
					File canonical = target.getCanonicalFile();
					// Rejeita entradas que escapam do diretório de destino ou sobrescrevem o marcador.
					if (!canonical.getPath().startsWith(root)) {
						throw new IOException("Arquivo de dados contém caminho inválido.");
					}
					// Blocking the marker name keeps the archive from marking the extraction
					// complete before all of its entries are written.
					if (canonical.equals(markerCanonical)) {
						throw new IOException("Arquivo de dados contém nome reservado.");
					}
					if (entry.isDirectory()) {
						if (!target.mkdirs() && !target.isDirectory()) {
							throw new IOException("Não foi possível criar: " + entry.getName());
						}
					} else {
						File parent = target.getParentFile();
						if (!parent.mkdirs() && !parent.isDirectory()) {
							throw new IOException("Não foi possível criar: " + parent);
						}
						try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(target))) {
							int read;
							// read returns -1 at the end of the current entry, not at the end of
							// the whole archive.
							while ((read = input.read(buffer)) != -1) {
								output.write(buffer, 0, read);
							}
						}
					}
					input.closeEntry();
				}
			}
			// The marker is created only after every entry has been written.
			if (!marker.createNewFile()) {
				throw new IOException("Não foi possível concluir a instalação dos dados.");
			}
		}
	}
}
