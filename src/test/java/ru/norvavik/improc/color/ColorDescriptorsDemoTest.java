package ru.norvavik.improc.color;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.norvavik.improc.color.descriptors.GlobalColorHistogram;

class ColorDescriptorsDemoTest {

	@Test
	void demoWritesFiveChartsBesideTheImage(@TempDir Path dir) throws Exception {
		Path image = Files.copy(Path.of("samples/photos/ear1.jpg"), dir.resolve("ear1.jpg"));
		ColorDescriptorsDemo.main(new String[] {image.toString()});
		for (String chart : List.of("mc", "gch", "hist", "dcd", "cld")) {
			assertTrue(Files.size(dir.resolve("output").resolve(chart + ".png")) > 0, chart);
		}
	}

	@Test
	void gchBinColoursAreTheCentresOfTheBins() {
		GlobalColorHistogram gch = new GlobalColorHistogram(4);
		assertArrayEquals(new double[] {32, 32, 32}, gch.getBinColor(0));
		assertArrayEquals(new double[] {96, 32, 32}, gch.getBinColor(1));
		assertArrayEquals(new double[] {160, 32, 96}, gch.getBinColor(18));
		assertArrayEquals(new double[] {224, 224, 224}, gch.getBinColor(63));
	}
}
