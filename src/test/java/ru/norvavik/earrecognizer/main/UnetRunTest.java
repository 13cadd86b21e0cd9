/*
 * Runs the U-Net ear analysis end to end on samples/unet and checks what it writes to a temporary
 * directory. One parsed command line feeds both AppParam and UnetWorkspace. The DataWriter is
 * built from the workspace's output directory and prefix and is closed after the analyzer runs.
 * Only then are the CSV files read back.
 */
package ru.norvavik.earrecognizer.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.norvavik.imgproc.workspace.AppParam;
import ru.norvavik.imgproc.workspace.UnetWorkspace;
import ru.norvavik.util.CommandRepresentation;

class UnetRunTest {

	@TempDir
	Path out;

	@Test
	void unetRunMeasuresTheEarOfTheMasks() throws Exception {
		CommandRepresentation cmd = SampleRuns.cmd("samples/unet", "--unet", "--out", out.toString(), "--bmasks");
		AppParam appParam = new AppParam(cmd);
		UnetWorkspace workspace = new UnetWorkspace(cmd, null);
		DataWriter dataWriter = DataWriter.getInstance(workspace.outputImgsDir, workspace.outputFilesPrefix);
		new UnetEarAnalyzer(dataWriter, workspace, appParam).run();
		// Closing before the asserts lets the CSV files below be read complete.
		dataWriter.close();

		// The sample's ear body is 75 mm long; its 32 mm stem is left out.
		Map<String, Double> stems = SampleRuns.stemLengths(out.resolve("commonResults.csv"));
		assertEquals(75, stems.get("ear3.jpg"), 4);
		for (String csv : SampleRuns.CSV_FILES) {
			// samples/unet holds one image, so each CSV must name exactly one; the CSV name is the
			// failure message.
			assertEquals(1, SampleRuns.names(out.resolve(csv + ".csv")).size(), csv);
		}
		assertTrue(Files.exists(out.resolve("ear3_bodyMask.png")));
	}
}
