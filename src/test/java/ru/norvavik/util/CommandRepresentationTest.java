/*
 * Checks CommandRepresentation parsing with two options: --out or -o takes a value, and --draw or
 * -d is a flag. Whatever is not an option comes back from getAcceptedArgs. Bad command lines raise
 * IncorrectCmdException with fixed messages.
 */
package ru.norvavik.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandRepresentationTest {

	private static CommandRepresentation parse(String... args) throws IncorrectCmdException {
		List<ArgOption> options = List.of(new ArgOption("--out", "-o", false), new ArgOption("--draw", "-d", true));
		// The limits are passed as given; with them, seven positional arguments are too many.
		return new CommandRepresentation(args, options, 4, 0, 2, 0);
	}

	@Test
	void valueOptionIsReadByFullAndShortName() throws IncorrectCmdException {
		CommandRepresentation full = parse("photos", "--out", "results");
		assertEquals("results", full.getOptionByName("--out").getValue());
		assertArrayEquals(new String[] {"photos"}, full.getAcceptedArgs());

		// An option may come before the positional argument, and a short name is looked up by its
		// full name.
		CommandRepresentation shortName = parse("-o", "results2", "photos");
		assertEquals("results2", shortName.getOptionByName("--out").getValue());
		assertArrayEquals(new String[] {"photos"}, shortName.getAcceptedArgs());
	}

	@Test
	void flagTakesNoValue() throws IncorrectCmdException {
		// A flag takes no value, so photos stays positional, and an absent option is reported as
		// false.
		CommandRepresentation cmd = parse("-d", "photos");
		assertTrue(cmd.containsOptionByName("--draw"));
		assertFalse(cmd.containsOptionByName("--out"));
		assertArrayEquals(new String[] {"photos"}, cmd.getAcceptedArgs());
	}

	@Test
	void wrongCommandLinesAreRejected() {
		// An unknown long option fails, and so does a multi-letter name with one dash.
		assertEquals("Incorrect option in command line!",
				assertThrows(IncorrectCmdException.class, () -> parse("photos", "--bogus")).getMessage());
		assertEquals("Incorrect short option name.",
				assertThrows(IncorrectCmdException.class, () -> parse("photos", "-long")).getMessage());
		// A value option at the end with nothing after it fails with a message starting with its
		// name.
		assertTrue(assertThrows(IncorrectCmdException.class, () -> parse("photos", "--out")).getMessage()
				.startsWith("Option --out"));
		assertEquals("Incorrect count of argument.",
				assertThrows(IncorrectCmdException.class, () -> parse("a", "b", "c", "d", "e", "f", "g")).getMessage());
	}
}
