/*
 * Checks AppParam and Workspace setup from parsed command lines: thread clamping, colour parsing,
 * pairing photos with result files, splitting units into parts, and the exact messages for bad
 * input. The cmd helper declares the same four value-taking options for every test.
 */
package ru.norvavik.imgproc.workspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Scalar;

import ru.norvavik.earrecognizer.main.MarkingColors;
import ru.norvavik.util.ArgOption;
import ru.norvavik.util.CommandRepresentation;
import ru.norvavik.util.IncorrectCmdException;

class WorkspaceTest {

	@TempDir
	Path out;

	private static CommandRepresentation cmd(String... args) throws IncorrectCmdException {
		List<ArgOption> options = List.of(new ArgOption("--out", "-o", false), new ArgOption("--prefix", "-p", false),
				new ArgOption("--threads", "-t", false), new ArgOption("--earcolor", "-ec", false));
		// The numeric limits are passed through as given for every command in this class.
		return new CommandRepresentation(args, options, 4, 0, 2000, 0);
	}

	@Test
	void threadsAreClampedAndColoursReadAsRgb() throws IncorrectCmdException {
		AppParam param = new AppParam(cmd("photos", "--threads", "100", "--earcolor", "255:128:0"));
		// 100 is cut to 24 and, below, 0 is raised to 1. The colour, given as R:G:B, lands in the
		// static MarkingColors.earColor in BGR order, so it outlives this AppParam.
		assertEquals(24, param.threadsAmount);
		assertEquals(new Scalar(0, 128, 255), MarkingColors.earColor);
		assertEquals(1, new AppParam(cmd("photos", "-t", "0")).threadsAmount);
	}

	@Test
	void workspaceLinksPhotosAndSplitsThemRoundRobin() throws Exception {
		Workspace w = new Workspace(cmd("samples/photos", "--out", out.toString(), "--prefix", "run"), null);
		// The prefix gains an underscore. The two photos give two units, and each result is a PNG
		// in the output directory named after its source.
		assertEquals("run_", w.outputFilesPrefix);
		assertEquals(2, w.getNumberOfUnits());
		assertEquals(new File(out.toFile(), "ear1.png"), w.inputsAndOutputs.get(0).resultFile());

		// Three parts take units in turn, so the third is empty but still carries the same output
		// directory; ear2.jpg goes to the second part.
		List<Workspace> parts = w.splitWorkspace(3);
		assertEquals(List.of(1, 1, 0), parts.stream().map(Workspace::getNumberOfUnits).toList());
		assertEquals("ear2.jpg", parts.get(1).inputsAndOutputs.get(0).srcFile().getName());
		assertEquals(out.toFile(), parts.get(2).getOutputDirectory());
	}

	@Test
	void wrongInputArgumentsAreReported() throws Exception {
		Workspace w = new Workspace(cmd("samples/photos", "--out", out.toString()), null);
		// init re-reads a command on an existing workspace: a single file instead of a directory,
		// or two positional arguments, is refused with these messages.
		assertEquals("Input argument is wrong. Images directory expected.", assertThrows(UserInputException.class,
				() -> w.init(cmd("samples/photos/ear1.jpg"), null)).getMessage());
		assertEquals("Argument number is wrong.", assertThrows(UserInputException.class,
				() -> w.init(cmd("samples/photos", "samples/unet"), null)).getMessage());

		UnetWorkspace unet = new UnetWorkspace(cmd("samples/unet", "--out", out.toString()), null);
		assertEquals(1, unet.getNumberOfUnits());
		// A photo copied alone into the output directory has no U-Net mask beside it, so init must
		// refuse it.
		Path lonely = Files.copy(Path.of("samples/photos/ear2.jpg"), out.resolve("ear2.jpg"));
		assertTrue(assertThrows(UserInputException.class, () -> unet.init(cmd(lonely.toString()), null))
				.getMessage().startsWith("There is no unet mask for the input image"));
	}
}
