/*
 * Searches for HSV binarization parameters that make each input image's binarized result agree
 * with a hand-marked mask, using a small evolutionary loop. main pairs each input with a mask of
 * the same base name in a "marked" subdirectory, seeds the search from getInitPopulation, and in
 * later rounds breeds children from the survivors with generatePopulationBaseOnParent. Each
 * candidate is scored by MatFunctions.jaccardIndex against the mask, the candidates are sorted
 * best first, and the top ten survive into the next round. The best survivor's binarization is
 * written as a PNG and shown in a Display window.
 */
package ru.norvavik.earrecognizer.training;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.io.FilenameUtils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.main.DefaultFilesAndDirs;
import ru.norvavik.fileutils.FileUtilities;
import ru.norvavik.recognition.filters.HSVBinarization;
import ru.norvavik.recognition.functions.MatFunctions;
import ru.norvavik.recognition.utils.Display;
import ru.norvavik.util.Pair;

public class WheatEarsAwnsBinarizationTraining {

	public static void main(String[] args) throws IOException {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		
		// Inputs come from DefaultFilesAndDirs.inputDir; only the paired output's directory and
		// base name are used below, to name the saved result.
		for(Pair<File, File> pair : FileUtilities.flatlyDefineOutputsByInputs(DefaultFilesAndDirs.inputDir, DefaultFilesAndDirs.outputDir)) {
			File in = pair.getLeft();
			File out = pair.getRight();

			File inputDir = in.getParentFile();
			File markedDir = new File(inputDir, "marked");
			
			Mat input = Imgcodecs.imread(in.getAbsolutePath());
			String inputBaseName = FilenameUtils.getBaseName(in.getName());
			// The mask must be <base>.png in the "marked" folder beside the input, e.g.
			// photos/ear1.jpg pairs with photos/marked/ear1.png.
			Mat marked = Imgcodecs.imread(new File(markedDir, inputBaseName + ".png").getCanonicalPath());
			
			// The 3×3 box blur overwrites input in place, so every candidate and the final result
			// are computed on the blurred image.
			Imgproc.blur(input, input, new Size(3, 3));
			
			List<HSVParameters> parentPopulation = getInitPopulation();
			
			// Population sizes over the three rounds: round 0 scores the single seed; round 1
			// gives that one parent 10 children and keeps all 10; round 2 sees 10 parents, more
			// than 7, so each gets 5 children, 50 in all, and the best 10 are kept.
			for (int i = 0; i < 3; i++) {
				System.out.println("Training iteration: " + i);
				
				List<HSVParameters> childPopulation = new LinkedList<HSVParameters>();
				
				// Parents are not copied into later rounds, so a round's survivors come only from
				// that round's children and the best score can drop from one round to the next.
				if(i != 0) {
					for (HSVParameters parentParam : parentPopulation) {
	
						// Fewer parents get more children each: up to 5 parents get 10 each, 6 or
						// 7 get 7, and more than 7 get 5.
						short newPopulationSize = 10;
						
						if(parentPopulation.size() > 5) {
							newPopulationSize = 7;
						}
						
						if(parentPopulation.size() > 7) {
							newPopulationSize = 5;
						}
						
						childPopulation.addAll(generatePopulationBaseOnParent(parentParam, newPopulationSize));
					}
				} else {
					childPopulation.addAll(parentPopulation);
				}
				
				
				for (HSVParameters childParam : childPopulation) {
					HSVBinarization hsv = new HSVBinarization(childParam.getParams());
					
					Mat binarized = hsv.apply(input);
					
					double jIndex = MatFunctions.jaccardIndex(binarized, marked);
					
					// The binarized Mat holds native memory, so it is released as soon as its
					// score is read; only the number is kept.
					binarized.release();
					
					childParam.setJIndex(jIndex);
					System.out.println(jIndex);
				}
				
				// Sorts by descending score; equal scores compare as 0, and Collections.sort is
				// stable, so ties keep their generation order.
				Collections.sort(childPopulation, new Comparator<HSVParameters>() {
					public int compare(HSVParameters o1, HSVParameters o2) {
						if(o1.getJIndex() < o2.getJIndex()) {
							return 1;
						} else {
							if(o1.getJIndex() > o2.getJIndex()) {
								return -1;
							} else {
								return 0;
							}
						}
					}
				});
				
				parentPopulation.clear();
				
				// Keeps at most the ten best; fewer survive when a round produced fewer children,
				// as in round 0 with its single seed.
				for (int l = 0; (l < 10) && (l < childPopulation.size()); l++) {
					double jIndex = childPopulation.get(l).getJIndex();
					
					System.out.println("One of best JIndex: " + jIndex);
					
					parentPopulation.add(childPopulation.get(l));
				}
				
				childPopulation.clear();
			}
			
			
			// Because bestJIndex starts at 0 and the test is strict, a population whose scores are
			// all 0 or below leaves bestParam null and nothing is written for this image.
			HSVParameters bestParam = null;
			double bestJIndex = 0;
			
			for (HSVParameters hsvParam : parentPopulation) {
				if(hsvParam.getJIndex() > bestJIndex) {
					bestJIndex = hsvParam.getJIndex();
					bestParam = hsvParam;
				}
			}
			
			if(bestParam != null) {
				System.out.println("Result best param: " + bestParam.toString());
				
				HSVBinarization hsv = new HSVBinarization(bestParam.getParams());
				
				Mat binarized = hsv.apply(input);
				
				String base = FilenameUtils.getBaseName(out.getName());
				String extention = "png";
				
				// The result goes beside the paired output with a "binarized_" prefix, e.g.
				// out/ear1.png leads to out/binarized_ear1.png.
				Imgcodecs.imwrite(new File(out.getParent(), "binarized_" + base + "." + extention).getCanonicalPath(), binarized);
				
				new Display().setImage(binarized);
				binarized.release();
			}
			
			input.release();
			marked.release();
		}
	}
	
	
	/**
	 * Seeds the search with one individual holding a single (target, range) pair of HSV Scalars;
	 * every later individual inherits this one-pair shape through mutation.
	 */
	public static List<HSVParameters> getInitPopulation() {
		List<HSVParameters> initPopulation = new LinkedList<HSVParameters>();
		
			
		List<Pair<Scalar, Scalar>> parameters = new LinkedList<Pair<Scalar, Scalar>>();
		
		Scalar target1 = new Scalar(30, 126, 47);
		Scalar range1 = new Scalar(65, 130, 210);
		
		
		parameters.add(new Pair<Scalar, Scalar>(target1, range1));
		
		initPopulation.add(new HSVParameters(parameters));
		
		return initPopulation;
	}
	
	
	/**
	 * Builds populationSize individuals, each with paramDimention random (target, range) pairs;
	 * nextInt(0, 255) excludes its upper bound, so every channel is drawn from 0 to 254.
	 */
	public static List<HSVParameters> generateRandomPopulation(int populationSize, int paramDimention) {
		List<HSVParameters> randomPopulation = new LinkedList<HSVParameters>();
				
		for (int i = 0; i < populationSize; i++) {
			
			List<Pair<Scalar, Scalar>> parameters = new LinkedList<Pair<Scalar, Scalar>>();
			
			for (int j = 0; j < paramDimention; j++) {
				int randH = ThreadLocalRandom.current().nextInt(0, 255);
				int randS = ThreadLocalRandom.current().nextInt(0, 255);
				int randV = ThreadLocalRandom.current().nextInt(0, 255);
				
				int randDivH = ThreadLocalRandom.current().nextInt(0, 255);
				int randDivS = ThreadLocalRandom.current().nextInt(0, 255);
				int randDivV = ThreadLocalRandom.current().nextInt(0, 255);
				
				Scalar target = new Scalar(randH, randS, randV);
				Scalar range = new Scalar(randDivH, randDivS, randDivV);
				
				parameters.add(new Pair<Scalar, Scalar>(target, range));
			}
			
			randomPopulation.add(new HSVParameters(parameters));
		}
		
		return randomPopulation;
	}
	
	
	/**
	 * Each child copies the parent's pair count and shifts every channel of every target and range
	 * by nextInt(0, 10) − 5, an offset from −5 to +4, then clamps to 0–255; e.g. a parent target H
	 * of 30 yields 25–34, and a range value of 253 can reach 257, stored as 255.
	 */
	public static List<HSVParameters> generatePopulationBaseOnParent(HSVParameters parent, short populationSize) {
		int mutationSize = 10;
		
		List<HSVParameters> mutatedPopulation = new LinkedList<HSVParameters>();
		
		for (int i = 0; i < populationSize; i++) {
			List<Pair<Scalar, Scalar>> childParameters = new LinkedList<Pair<Scalar,Scalar>>();
			
			for (Pair<Scalar, Scalar> param : parent.getParams()) {
				
				Scalar parentTarget = param.getLeft();
				Scalar parentRange = param.getRight();
				
				int mutatedH = (int)(parentTarget.val[0] + ThreadLocalRandom.current().nextInt(0, mutationSize) - mutationSize/2);
				int mutatedS = (int)(parentTarget.val[1] + ThreadLocalRandom.current().nextInt(0, mutationSize) - mutationSize/2);
				int mutatedV = (int)(parentTarget.val[2] + ThreadLocalRandom.current().nextInt(0, mutationSize) - mutationSize/2);
				
				int mutatedDivH = (int)(parentRange.val[0] + ThreadLocalRandom.current().nextInt(0, mutationSize) - mutationSize/2);
				int mutatedDivS = (int)(parentRange.val[1] + ThreadLocalRandom.current().nextInt(0, mutationSize) - mutationSize/2);
				int mutatedDivV = (int)(parentRange.val[2] + ThreadLocalRandom.current().nextInt(0, mutationSize) - mutationSize/2);
				
				mutatedH = mutatedH < 0 ? 0 : mutatedH > 255 ? 255 : mutatedH;
				mutatedS = mutatedS < 0 ? 0 : mutatedS > 255 ? 255 : mutatedS;
				mutatedV = mutatedV < 0 ? 0 : mutatedV > 255 ? 255 : mutatedV;
				mutatedDivH = mutatedDivH < 0 ? 0 : mutatedDivH > 255 ? 255 : mutatedDivH;
				mutatedDivS = mutatedDivS < 0 ? 0 : mutatedDivS > 255 ? 255 : mutatedDivS;
				mutatedDivV = mutatedDivV < 0 ? 0 : mutatedDivV > 255 ? 255 : mutatedDivV;
				
				Scalar childTarget = new Scalar(mutatedH, mutatedS, mutatedV);
				Scalar childRange = new Scalar(mutatedDivH, mutatedDivS, mutatedDivV);
				
				childParameters.add(new Pair<Scalar, Scalar>(childTarget, childRange));
			}
			
			mutatedPopulation.add(new HSVParameters(childParameters));
		}
		
		return mutatedPopulation;
	}

}
