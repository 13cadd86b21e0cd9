/*
 * Runs the analyser over the sample photos split into workspace parts, one analyser per part, all
 * run together through the console entry's thread runner and sharing one writer, then checks that
 * every result table lists each photo exactly once.
 */
package ru.norvavik.earrecognizer.main;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.norvavik.imgproc.workspace.AppParam;
import ru.norvavik.imgproc.workspace.Workspace;
import ru.norvavik.util.CommandRepresentation;

class ThreadsRunTest {

	@TempDir
	Path out;

	@Test
	void twoThreadsWriteOneRowPerPhoto() throws Exception {
		CommandRepresentation cmd = SampleRuns.cmd("samples/photos", "--threads", "2", "--out", out.toString());
		AppParam appParam = new AppParam(cmd);
		Workspace workspace = new Workspace(cmd, null);
		DataWriter dataWriter = DataWriter.getInstance(workspace.outputImgsDir, workspace.outputFilesPrefix);
		List<EarAnalyzer> earAnalyzers = new ArrayList<>();
		// With --threads 2 the test expects two parts, so two analysers.
		for (Workspace part : workspace.splitWorkspace(appParam.threadsAmount)) {
			earAnalyzers.add(new EarAnalyzer(dataWriter, part, appParam));
		}
		ConsoleProgramMain.runInThreads(earAnalyzers);
		dataWriter.close();

		assertEquals(2, earAnalyzers.size());
		for (String csv : SampleRuns.CSV_FILES) {
			// Without --prefix the tables have bare names; equal sorted lists mean one row per
			// photo, not one per thread.
			assertEquals(List.of("ear1.jpg", "ear2.jpg"), SampleRuns.names(out.resolve(csv + ".csv")), csv);
		}
	}
}
