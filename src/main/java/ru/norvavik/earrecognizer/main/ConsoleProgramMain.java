/*
 * Parses the command line against a fixed option list and then analyzes the input images in
 * parallel. main turns the parsed arguments into an AppParam, builds either a UnetWorkspace or a
 * plain Workspace, and writes the results through one DataWriter. When processing ends, it prints
 * the elapsed time in whole seconds and exits.
 */
package ru.norvavik.earrecognizer.main;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;

import ru.norvavik.imgproc.workspace.AppParam;
import ru.norvavik.imgproc.workspace.UnetWorkspace;
import ru.norvavik.imgproc.workspace.Workspace;
import ru.norvavik.util.ArgOption;
import ru.norvavik.util.CommandRepresentation;
import ru.norvavik.util.IncorrectCmdException;

/**
 * Console entry point of the ear analysis program.
 */
public class ConsoleProgramMain {
	/**
	 * These are the options CommandRepresentation accepts. The static block also copies their
	 * names into usageMessage, so any option added here shows up in the help text too.
	 */
	private static List<ArgOption> optMap = new ArrayList<>(2);
	public static String usageMessage = "Usage: program inputImageDirectory [--out outputDirectory]"
			+ "[options...]";
	static {
		optMap.add(new ArgOption("--help", "-h", true));
		optMap.add(new ArgOption("--out", "-o", false));
		optMap.add(new ArgOption("--prefix", "-p", false));
		optMap.add(new ArgOption("--crop", "-c", false));
		optMap.add(new ArgOption("--draw", "-d", true));
		optMap.add(new ArgOption("--cmark", "-cm", true));
		optMap.add(new ArgOption("--bmasks", "-bm", true));
		optMap.add(new ArgOption("--markspikelets", "-ms", true));
		optMap.add(new ArgOption("--spikeletswidth", "-sw", false));
		optMap.add(new ArgOption("--spikeletsheight", "-sh", false));
		optMap.add(new ArgOption("--backgroundcolor", "-bgc", false));
		optMap.add(new ArgOption("--colorcheckercolor", "-ccc", false));
		optMap.add(new ArgOption("--earcolor", "-ec", false));
		optMap.add(new ArgOption("--awnscolor", "-ac", false));
		optMap.add(new ArgOption("--colordescriptors", "-vcd", true));
		optMap.add(new ArgOption("--unet", "-un", true));
		optMap.add(new ArgOption("--threads", "-t", false));

		usageMessage += "\n\nAvailable options:\n";
		for (ArgOption argOpt : optMap) {
			usageMessage += argOpt.getName() + "\n";
		}
	}

	public static void main(String[] args) throws FileNotFoundException, UnsupportedEncodingException, CloneNotSupportedException, InterruptedException {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		long time = System.currentTimeMillis();

		CommandRepresentation cmd = null;
		// On a malformed command line the error and the usage text are printed and the process
		// exits with -1, so cmd is never null after this block.
		try {
			cmd = new CommandRepresentation(args, optMap, 4, 0, 2000, 0);
		} catch (IncorrectCmdException e) {
			System.err.println("Error: " + e.getMessage());
			usage("");
			System.exit(-1);
		}
		AppParam appParam = new AppParam(cmd);
		
		// unetSegmentation picks UnetWorkspace and UnetEarAnalyzer; otherwise the plain Workspace
		// and EarAnalyzer are used. In both branches the workspace is split into threadsAmount
		// parts, one analyzer runs on each part in its own thread, and the DataWriter is closed
		// after all of them end.
		if (appParam.unetSegmentation) {
			UnetWorkspace w = new UnetWorkspace(cmd, null);

			DataWriter dw = DataWriter.getInstance(w.outputImgsDir, w.outputFilesPrefix);
			List<EarAnalyzer> earAnalyzers = new ArrayList<>();
			for (Workspace part : w.splitWorkspace(appParam.threadsAmount)) {
				// The cast assumes that splitWorkspace on a UnetWorkspace returns UnetWorkspace
				// parts; any other part type throws ClassCastException here.
				earAnalyzers.add(new UnetEarAnalyzer(dw, (UnetWorkspace) part, appParam));
			}
			runInThreads(earAnalyzers);
			dw.close();
		} else {
			Workspace w = new Workspace(cmd, null);

			DataWriter dw = DataWriter.getInstance(w.outputImgsDir, w.outputFilesPrefix);
			List<EarAnalyzer> earAnalyzers = new ArrayList<>();
			for (Workspace part : w.splitWorkspace(appParam.threadsAmount)) {
				earAnalyzers.add(new EarAnalyzer(dw, part, appParam));
			}
			runInThreads(earAnalyzers);
			dw.close();
		}

		// The cast binds before the division, so elapsed milliseconds become whole seconds with
		// the remainder dropped; for example, 65432 ms prints 65.
		System.out.println("Computation time: " + Integer.toString((int) (System.currentTimeMillis() - time) / 1000));
		System.exit(ExitStatus.NORM);
	}

	/**
	 * Runs each analyzer in its own thread and waits until all of them end.
	 */
	static void runInThreads(List<EarAnalyzer> earAnalyzers) throws InterruptedException {
		List<Thread> threads = new ArrayList<>();
		for (EarAnalyzer earAnalyzer : earAnalyzers) {
			Thread thread = new Thread(earAnalyzer);
			thread.start();
			threads.add(thread);
		}
		// Joining begins only after every thread has started, so the analyzers run at the same
		// time; joining inside the first loop would run them one after another. An interrupt
		// during a join leaves the remaining threads running and propagates out of main.
		for (Thread thread : threads) {
			thread.join();
		}
	}

	public static void usage(String msg) {
		System.out.println();
		// A null or empty message is skipped, which leaves only the blank line and the usage text.
		if (msg != null && !msg.isEmpty()) {
			System.out.println(msg);
		}
		System.out.println(usageMessage);
	}

}
