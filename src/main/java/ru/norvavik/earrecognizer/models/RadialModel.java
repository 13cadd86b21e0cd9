/*
 * Describes a contour by 360 radial vectors cast from the start of its normalized main axis, one
 * per degree starting at the axis angle. Each vector ends at the contour point that
 * GeometricFunctions reports for that direction. The lengths of these vectors are returned by
 * getRadialsLengths, and the two draw methods render either the rays themselves or their lengths
 * as a bar chart.
 */
package ru.norvavik.earrecognizer.models;

import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.obj.Vector;
import ru.norvavik.recognition.functions.GeometricFunctions;

/**
 * Радиальная модель формы контура
 */
public class RadialModel {

	private List<Vector> radials = new LinkedList<>();
	private Vector max;
	private Vector min;

	public RadialModel(MatOfPoint contour) {
		Vector mainAxis = GeometricFunctions.getMainComponents(contour)[0];
		Vector norm = GeometricFunctions.normalize(mainAxis);
		// asin gives a start angle in [-π/2, π/2], and % 2π keeps the sign, which cos and sin
		// ignore.
		double mainAxisRad = Math.asin(norm.y());
		double radStep = Math.PI / 180;
		// max and min start at the main axis, so a ray replaces one only if it is longer or
		// shorter than the main axis.
		max = mainAxis;
		min = mainAxis;
		for (int i = 0; i < 360; i++) {// проходим все углы
			double currentRad = (mainAxisRad + i * radStep) % (2 * Math.PI); // текущий угол
			double curX = Math.cos(currentRad); // вектор по X
			double curY = Math.sin(currentRad); // вектор по Y

			// The second vector is the same ray turned by 90 degrees, with direction (-sin, cos).
			Point[] contourPoints = GeometricFunctions.getLeftAndRightPointsThatLayOnGivenLine(contour.toList(),
					new Vector(norm.x1(), norm.y1(), norm.x1() + curX, norm.y1() + curY),
					new Vector(norm.x1(), norm.y1(), norm.x1() - curY, norm.y1() + curX));
			// When no contour point is found, the ray collapses to its own start point and has
			// length 0.
			if (contourPoints[0] == null) {
				contourPoints[0] = new Point(norm.x1(), norm.y1());
			}
			Vector curVector = new Vector(norm.x1(), norm.y1(), contourPoints[0].x, contourPoints[0].y);// длина для текущего угла
			if (GeometricFunctions.length(curVector) > GeometricFunctions.length(max)) {
				max = curVector;
			}
			if (GeometricFunctions.length(curVector) < GeometricFunctions.length(min)) {
				min = curVector;
			}
			radials.add(curVector);// добавляем вектор в список итогового вектора из всех радиальных векторов
		}
	}
	/** Возвращает длину линий радиальной модели */
	public List<Double> getRadialsLengths() {
		List<Double> lengths = new LinkedList<>();
		for (Vector vector : radials) {
			lengths.add(GeometricFunctions.length(vector));
		}
		return lengths;
	}

	/**
	 * Рисует радиальные отрезки на изображении
	 * 
	 * @param image изображение для отрисовки
	 */
	public void drawRadialLines(Mat image) {
		for (Vector vector : radials) {
			Imgproc.line(image, new Point(vector.x1(), vector.y1()), new Point(vector.x2(), vector.y2()),
					new Scalar(0, 255, 0));
		}
	}

	public void draw(Mat image, Point startPoint, double height) {
		double xStep = 4;
		Scalar color = new Scalar(0, 0, 0);
		// This centres the bars on startPoint.x: with 360 radials and a step of 4 the offset is
		// 720, so the bars run from x-720 to x+716, each rising len pixels above startPoint.y.
		double centroidOffset = xStep * radials.size() / 2;
		for (int i = 0; i < radials.size(); i++) {
			List<Double> lengths = getRadialsLengths();
			double len = lengths.get(i);
			Imgproc.line(image, new Point(startPoint.x - centroidOffset + xStep * i, startPoint.y),
					new Point(startPoint.x - centroidOffset + xStep * i, startPoint.y - len), color,
					(int) (xStep / 2));
		}
	}
}
