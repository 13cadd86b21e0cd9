package smirnov.regression;

/**
 * Colour spaces between which a regression model maps colours. Each space converts
 * from and to gamma-encoded sRGB (D65 white) with components in [0, 1], as an 8-bit
 * image stores them divided by 255.
 */
public enum ColorSpace {
	/** Linear RGB with the sRGB primaries: the sRGB components without their gamma */
	RGB {
		@Override
		public double[] fromSRGB(double[] srgb) {
			return linearize(srgb);
		}

		@Override
		public double[] toSRGB(double[] value) {
			return encode(value);
		}
	},
	/** CIE XYZ under D65, Y of the white point is 1 */
	XYZ {
		@Override
		public double[] fromSRGB(double[] srgb) {
			return multiply(RGB_TO_XYZ, linearize(srgb));
		}

		@Override
		public double[] toSRGB(double[] value) {
			return encode(multiply(XYZ_TO_RGB, value));
		}
	};

	/** Linear sRGB to XYZ (D65) */
	private static final double[][] RGB_TO_XYZ = {
			{0.4124564, 0.3575761, 0.1804375},
			{0.2126729, 0.7151522, 0.0721750},
			{0.0193339, 0.1191920, 0.9503041}};

	/** XYZ (D65) to linear sRGB, the inverse of RGB_TO_XYZ */
	private static final double[][] XYZ_TO_RGB = {
			{3.2404542, -1.5371385, -0.4985314},
			{-0.9692660, 1.8760108, 0.0415560},
			{0.0556434, -0.2040259, 1.0572252}};

	/**
	 * Converts a colour from sRGB to this space
	 * 
	 * @param srgb	sRGB components (R, G, B) in [0, 1]
	 * @return		components in this space
	 */
	public abstract double[] fromSRGB(double[] srgb);

	/**
	 * Converts a colour of this space to sRGB. Colours out of the sRGB gamut are clipped to it.
	 * 
	 * @param value	components in this space
	 * @return		sRGB components (R, G, B) in [0, 1]
	 */
	public abstract double[] toSRGB(double[] value);

	private static double[] linearize(double[] srgb) {
		double[] linear = new double[3];
		for (int i = 0; i < 3; i++) {
			double c = srgb[i];
			linear[i] = (c <= 0.04045) ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
		}
		return linear;
	}

	private static double[] encode(double[] linear) {
		double[] srgb = new double[3];
		for (int i = 0; i < 3; i++) {
			double c = Math.min(1, Math.max(0, linear[i]));
			srgb[i] = (c <= 0.0031308) ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
		}
		return srgb;
	}

	private static double[] multiply(double[][] matrix, double[] vector) {
		double[] result = new double[matrix.length];
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < vector.length; j++) {
				result[i] += matrix[i][j] * vector[j];
			}
		}
		return result;
	}
}
