/*
 * Holds fixed file locations, all relative to the process working directory. Input and output
 * folders sit under ../data/wheat_ears, and matching templates sit under ./templates. EarAnalyzer
 * reads the ColorChecker reference and the pin template array from here.
 */
package ru.norvavik.earrecognizer.main;

import java.io.File;

public class DefaultFilesAndDirs {

	public final static File dataDir = new File("../data/wheat_ears");
	public final static File inputDir = new File(dataDir, "input/");
	public final static File outputDir = new File(dataDir, "output/");
	public final static File templateDir = new File(".", "templates/");
	public final static File colorCheckerTemplateDir = new File(templateDir, "color_checker");
	public final static File colorCheckerTemplate = new File(colorCheckerTemplateDir, "reference.png");
	/**
	 * recognizeAndFillPin matches each of these seven files against the image in array order. A
	 * later file replaces the current best only when its score is strictly higher.
	 */
	public final static File pinTemplates[] = {
			new File(templateDir, "pin_reference_1.png"),
			new File(templateDir, "pin_reference_2.png"),
			new File(templateDir, "pin_reference_3.png"),
			new File(templateDir, "pin_reference_4.png"),
			new File(templateDir, "pin_reference_5.png"),
			new File(templateDir, "pin_reference_6.png"),
			new File(templateDir, "pin_reference_7.png"),
	};
	public final static File pinTemplateFront = new File(templateDir, "pin_reference_front.png");
	public final static File pinTemplateRear = new File(templateDir, "pin_reference_rear.png");

	public final static File colorCheckerOnBlueTemplateDir = new File(templateDir, "color_checker_on_blue");
	public final static File scaleTemplateDir = new File(templateDir, "scale");	

	public final static File colourCheckerTemplateT = new File(colorCheckerOnBlueTemplateDir, "color_checker_t.jpg");
	public final static File colourCheckerTemplateB = new File(colorCheckerOnBlueTemplateDir, "color_checker_b.jpg");

}
