/*
 * Covers wheat-ear training helpers: mutating one HSV parameter set into a population of children,
 * per-cluster channel gaps from k-means clusters, and the colour viewer run as a separate JVM. The
 * viewer test builds a data/wheat_ears tree beside a work directory, starts the tool there, and
 * judges it only by its exit code and its printed text.
 */
package ru.norvavik.earrecognizer.training;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.math3.ml.clustering.CentroidCluster;
import org.apache.commons.math3.ml.clustering.KMeansPlusPlusClusterer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.Scalar;

import ru.norvavik.util.Pair;

class TrainingTest {

	@Test
	void childrenAreMutatedWithinFiveAndClamped() {
		HSVParameters parent = new HSVParameters(List.of(new Pair<>(new Scalar(253, 2, 100), new Scalar(0, 255, 50))));
		// Ten children from one parent. The bounds checked below allow, for example, 253 to become
		// 248..255, 2 to become 0..6 and 100 to become 95..104, always within 0..255.
		List<HSVParameters> children = WheatEarsAwnsBinarizationTraining.generatePopulationBaseOnParent(parent, (short) 10);

		assertEquals(10, children.size());
		for (HSVParameters child : children) {
			Pair<Scalar, Scalar> pair = child.getParams().get(0);
			double[] target = pair.getLeft().val;
			double[] range = pair.getRight().val;
			assertTrue(target[0] >= 248 && target[0] <= 255 && target[1] >= 0 && target[1] <= 6, child.toString());
			assertTrue(target[2] >= 95 && target[2] <= 104 && range[0] <= 4 && range[1] >= 250 && range[1] <= 255);
		}
		// The parent prints its original pairs after mutation, each Scalar with a fourth value of
		// 0.0.
		assertTrue(parent.toString().endsWith("[([253.0, 2.0, 100.0, 0.0], [0.0, 255.0, 50.0, 0.0])]"));
	}

	@Test
	void colourViewerClustersGiveTheirLargestChannelGaps() {
		List<ColorContainer> points = List.of(new ColorContainer(new double[] {10, 100, 200}),
				new ColorContainer(new double[] {12, 104, 206}), new ColorContainer(new double[] {90, 30, 40}),
				new ColorContainer(new double[] {94, 30, 44}));
		// k-means++ seeds at random, so sorting by the first coordinate of each centre gives a
		// fixed order for the asserts.
		List<CentroidCluster<ColorContainer>> clusters = new KMeansPlusPlusClusterer<ColorContainer>(2).cluster(points);
		clusters.sort(Comparator.comparingDouble(cluster -> cluster.getCenter().getPoint()[0]));

		// The first cluster's points differ by (2, 4, 6), and the expected result is half that,
		// (1, 2, 3); the second cluster's (4, 0, 4) likewise gives (2, 0, 2).
		assertArrayEquals(new double[] {1, 2, 3}, ClusterFunctions.clusterMaxHSVDifferecies(clusters.get(0)), 1e-9);
		assertArrayEquals(new double[] {2, 0, 2}, ClusterFunctions.clusterMaxHSVDifferecies(clusters.get(1)), 1e-9);
	}

	@Test
	void colourViewerSkipsAnImageWithoutMaskAndGoesOn(@TempDir Path dir) throws Exception {
		// The tool reads ../data/wheat_ears from its working directory, so it runs in its own JVM.
		Path input = Files.createDirectories(dir.resolve("data/wheat_ears/input/marked"));
		Files.copy(Path.of("samples/unet/ear3.jpg"), input.resolveSibling("ear3.jpg"));
		Files.copy(Path.of("samples/unet/ear3.jpg"), input.resolveSibling("nomask.jpg"));
		Files.copy(Path.of("samples/wheat_ears/input/marked/ear3.png"), input.resolve("ear3.png"));
		Path work = Files.createDirectories(dir.resolve("work"));
		// The child uses this JVM's java binary, native library path and class path. Its working
		// directory is work, so ../data resolves to dir/data, and stderr is merged into the
		// captured output.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"), WheatEarsColorViewer.class.getName())
				.directory(work.toFile()).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the child cannot block on a full pipe.
		String printed = new String(process.getInputStream().readAllBytes());

		assertEquals(0, process.waitFor(), printed);
		// nomask.jpg has no PNG in marked, so it must be reported and skipped while the run still
		// exits 0.
		assertTrue(printed.contains("nomask.jpg: fewer marked pixels than clusters, skipped"), printed);
		// A split with limit -1 keeps trailing empty pieces, so pieces minus one counts the
		// "Center: " occurrences.
		assertEquals(7, printed.split("Center: ", -1).length - 1, printed);
	}
}
