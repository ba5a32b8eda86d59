/*
 * Checks LauncherActivity's three outcomes. A first launch unpacks game-data.zip under DATA_DIR,
 * marks it with .complete, and forwards the test_map extra to GameActivity before finishing. A
 * launch with the data already in place unpacks nothing. A failure to create the data directory
 * shows a dialog and closes only when its button is pressed. Each launch goes through
 * LaunchApp.launch, which waits for the extraction thread and runs what it posted.
 */
package com.veldalor.clientprobe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
	/**
	 * JUnit builds a new instance for each test method, so this path is resolved again for every
	 * test.
	 */
	private final File data = new File(RuntimeEnvironment.getApplication().getFilesDir(), LauncherActivity.DATA_DIR);

	@Test
	public void launchExtractsTheArchiveAndStartsTheGame() throws Exception {
		LauncherActivity launcher = LaunchApp.launch(new Intent().putExtra("test_map", true));

		try (ZipInputStream archive = new ZipInputStream(launcher.getAssets().open("game-data.zip"))) {
			// Every directory entry must exist as a directory. Every file entry must match byte
			// for byte, and readAllBytes reads only up to the end of the current entry.
			for (ZipEntry entry; (entry = archive.getNextEntry()) != null;) {
				File file = new File(data, entry.getName());
				if (entry.isDirectory()) {
					assertTrue(file.isDirectory());
				} else {
					assertArrayEquals(archive.readAllBytes(), Files.readAllBytes(file.toPath()));
				}
			}
		}
		assertTrue(new File(data, ".complete").isFile());
		Intent game = shadowOf(launcher).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		assertTrue(game.getBooleanExtra("test_map", false));
		assertTrue(launcher.isFinishing());
	}

	@Test
	public void secondLaunchOfTheSameDataVersionExtractsNothing() throws Exception {
		shadowOf(LaunchApp.launch(new Intent())).getNextStartedActivity();
		File placeholder = new File(data, "VeldaLor.manaplus");
		// A file is removed from the extracted data, so a second extraction would bring it back
		// and fail the check below.
		assertTrue(placeholder.delete());

		LauncherActivity launcher = LaunchApp.launch(new Intent());

		assertFalse(placeholder.exists());
		Intent game = shadowOf(launcher).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		// The default is true, so false proves the launcher sent the extra explicitly as false.
		assertFalse(game.getBooleanExtra("test_map", true));
	}

	@Test
	public void failedPreparationShowsTheErrorAndCloses() throws Exception {
		// A plain file at the directory's path makes creating the directory fail.
		assertTrue(data.createNewFile());

		LauncherActivity launcher = LaunchApp.launch(new Intent());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Falha ao preparar o jogo", shadowOf(dialog).getTitle().toString());
		assertEquals("Não foi possível criar o diretório do jogo.", shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(launcher).getNextStartedActivity());
		// The activity stays open while the dialog shows; pressing the button and running the
		// looper is what finishes it.
		assertFalse(launcher.isFinishing());
		assertEquals("Fechar", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(launcher.isFinishing());
	}
}
