package smirnov.colorchecker;

import org.opencv.features2d.Feature2D;

/**
 * Settings of keypoint matching between a reference image and a scene
 */
public class MatchingModel {
	/** Finds keypoints */
	private final Feature2D detector;
	/** Computes descriptors of the keypoints */
	private final Feature2D extractor;
	/** Type of the descriptor matcher, one of DescriptorMatcher's constants */
	private final int matcherType;
	/** A match is kept when its distance is below ratio times the distance of the second best */
	private final float ratio;

	/**
	 * Creates a matching model
	 * 
	 * @param detector		keypoint detector
	 * @param extractor		descriptor extractor
	 * @param matcherType	DescriptorMatcher type, such as DescriptorMatcher.BRUTEFORCE_HAMMING
	 * @param ratio			ratio of the nearest-neighbour ratio test
	 */
	public MatchingModel(Feature2D detector, Feature2D extractor, int matcherType, float ratio) {
		this.detector = detector;
		this.extractor = extractor;
		this.matcherType = matcherType;
		this.ratio = ratio;
	}

	public Feature2D getDetector() {
		return detector;
	}

	public Feature2D getExtractor() {
		return extractor;
	}

	public int getMatcherType() {
		return matcherType;
	}

	public float getRatio() {
		return ratio;
	}
}
