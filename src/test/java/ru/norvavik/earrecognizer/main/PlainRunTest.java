/*
 * Runs the analyser once over the sample photos with every drawing option on, then checks the
 * result tables, the measured stem lengths and the pictures written to a temporary directory.
 */
package ru.norvavik.earrecognizer.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

import ru.norvavik.imgproc.workspace.AppParam;
import ru.norvavik.imgproc.workspace.Workspace;
import ru.norvavik.util.CommandRepresentation;

class PlainRunTest {

	/**
	 * JUnit gives each test a fresh directory and removes it afterwards.
	 */
	@TempDir
	Path out;

	@Test
	void plainRunMeasuresEachPhotoAndDrawsItsPictures() throws Exception {
		// The prefix shows only in table names, as run_commonResults.csv; the pictures are looked
		// up without it.
		CommandRepresentation cmd = SampleRuns.cmd("samples/photos", "--out", out.toString(), "--prefix", "run",
				"--draw", "--cmark", "--bmasks", "--markspikelets", "--backgroundcolor", "10:20:30");
		AppParam appParam = new AppParam(cmd);
		Workspace workspace = new Workspace(cmd, null);
		DataWriter dataWriter = DataWriter.getInstance(workspace.outputImgsDir, workspace.outputFilesPrefix);
		new EarAnalyzer(dataWriter, workspace, appParam).run();
		dataWriter.close();

		for (String csv : SampleRuns.CSV_FILES) {
			assertEquals(List.of("ear1.jpg", "ear2.jpg"), SampleRuns.names(out.resolve("run_" + csv + ".csv")), csv);
		}
		// The sample's ear bodies are 80 and 70 mm long.
		Map<String, Double> stems = SampleRuns.stemLengths(out.resolve("run_commonResults.csv"));
		// Each stem length may be off by up to 4 mm.
		assertEquals(80, stems.get("ear1.jpg"), 4);
		assertEquals(70, stems.get("ear2.jpg"), 4);

		for (String ear : List.of("ear1", "ear2")) {
			for (String suffix : List.of("_output", "_quadrangle", "_radial", "_cmark", "_checkerMask", "_bodyMask",
					"_awnsMask", "_earMask")) {
				assertTrue(Files.exists(out.resolve(ear + suffix + ".png")), ear + suffix);
			}
		}
		Mat cmark = Imgcodecs.imread(out.resolve("ear1_cmark.png").toString());
		// imread gives BGR, so {30, 20, 10} at the top-left pixel means 10:20:30 is taken as
		// R:G:B.
		assertArrayEquals(new double[] {30, 20, 10}, cmark.get(0, 0));
		// Only ear1 has a point ROI file.
		Mat spikelets = Imgcodecs.imread(out.resolve("ear1_spmkel_6.0_3.0.png").toString(), Imgcodecs.IMREAD_GRAYSCALE);
		// More than 2000 of the spikelet picture's pixels must be marked.
		assertTrue(Core.countNonZero(spikelets) > 20 * 100);
		assertTrue(Files.exists(out.resolve("ear1_spcm_0.9.png")));
		// The spcm picture is expected for ear1 only.
		assertFalse(Files.exists(out.resolve("ear2_spcm_0.9.png")));
	}
}
