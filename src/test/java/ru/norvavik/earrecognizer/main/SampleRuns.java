package ru.norvavik.earrecognizer.main;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.opencv.core.Core;

import ru.norvavik.util.ArgOption;
import ru.norvavik.util.CommandRepresentation;
import ru.norvavik.util.IncorrectCmdException;

/**
 * Command lines and result files of the program's runs on the shipped sample.
 */
final class SampleRuns {

	static {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	static final List<String> CSV_FILES = List.of(
			"commonResults", "profileResults", "quadrangleResults", "radialResults", "colorDescriptors");

	static CommandRepresentation cmd(String... args) throws IncorrectCmdException {
		List<ArgOption> options = List.of(new ArgOption("--out", "-o", false), new ArgOption("--prefix", "-p", false),
				new ArgOption("--draw", "-d", true), new ArgOption("--cmark", "-cm", true),
				new ArgOption("--bmasks", "-bm", true), new ArgOption("--markspikelets", "-ms", true),
				new ArgOption("--backgroundcolor", "-bgc", false), new ArgOption("--unet", "-un", true),
				new ArgOption("--threads", "-t", false));
		return new CommandRepresentation(args, options, 4, 0, 2000, 0);
	}

	/** Stem length in mm of each image in a commonResults file, by file name */
	static Map<String, Double> stemLengths(Path csv) throws IOException, ParseException {
		Map<String, Double> stems = new TreeMap<>();
		for (String row : rows(csv)) {
			String[] fields = row.split(";");
			stems.put(fields[0], DataWriter.csvDF.parse(fields[1]).doubleValue());
		}
		return stems;
	}

	/** File names in the rows of a result file, sorted */
	static List<String> names(Path csv) throws IOException {
		return rows(csv).stream().map(row -> row.split(";")[0]).sorted().toList();
	}

	private static List<String> rows(Path csv) throws IOException {
		List<String> lines = Files.readAllLines(csv);
		return lines.subList(1, lines.size());
	}
}
