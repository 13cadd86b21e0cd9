/*
 * An HSVBinarization preset to one target and range pair. The pair sits in a static list that the
 * static block fills once at class load, before any constructor hands the list to the superclass.
 */
package ru.norvavik.earrecognizer.main;

import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Scalar;

import ru.norvavik.recognition.filters.HSVBinarization;
import ru.norvavik.util.Pair;

public class BackgroundFilterBinarization extends HSVBinarization {
	static List<Pair<Scalar, Scalar>> targetsAndRanges = new LinkedList<>();

	static {
		Scalar target = new Scalar(35, 108, 185);
		Scalar range = new Scalar(31, 96, 80);
		targetsAndRanges.add(new Pair<>(target, range));
	}

	public BackgroundFilterBinarization() {
		super(targetsAndRanges);
	}

}
