package ru.norvavik.improc.geometry;

import java.util.List;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;

import ru.norvavik.util.Pair;

public class GeometricFunctions {
	
	/**
	 * Вычисляем расстояние между двуми точками на плоскости
	 * @param p1 - первая точки
	 * @param p2 - вторая точка
	 * @return длина отрезка
	 */
    public static double distance(Point p1, Point p2){
        // The abs calls do not change the result, because each difference is squared.
        double dx = Math.abs(p1.x - p2.x);
        double dy = Math.abs(p1.y - p2.y);
        
        return Math.sqrt(dx * dx + dy * dy);
    }
    
    public static double length(Vector line){
        double dx = Math.abs(line.x1() - line.x2());
        double dy = Math.abs(line.y1() - line.y2());
        
        return Math.sqrt(dx * dx + dy * dy);    	
    }
	
	public static Point getMiddlePoint(Point p1, Point p2){    	
    	return new Point( (p1.x + p2.x) / 2, (p1.y + p2.y) / 2 );
	}
    
	/**
	 * Функция вычисляет центр масс контора
	 * @param contour - обрабатываемый контор
	 * @return координаты центра масс
	 */
	public static double[] getMassCenter(MatOfPoint contour){
		double massCenter[] = new double[2];
    	massCenter[0] = 0.0; //x
    	massCenter[1] = 0.0; //y
    	
    	int count = 0;
    	for(int i = 0; i < contour.rows(); i++){
    		for(int j = 0; j < contour.cols(); j++){
    			double point[] = contour.get(i, j);
    			massCenter[0] += point[0];
    			massCenter[1] += point[1];
    			count++;
    		}
    	}
    	
    	// An empty contour gives count 0, so both coordinates become NaN.
    	massCenter[0] /= count;
    	massCenter[1] /= count;
    	
		return massCenter;
	}
	
	/**
	 * Поиск главных осей контура
	 * @param contour - контур
	 * @return главные оси контура
	 */
	public static Vector[] getMainComponents(MatOfPoint contour) {
		double massCenter[] = getMassCenter(contour);
		
		// The starting axis points from the mass center to the first contour point.
		Vector minAxis = new Vector(massCenter[0], massCenter[1], contour.get(0,0)[0], contour.get(0,0)[1]);
		double minInertionMoment[] = new double[2];
		// Squaring MAX_VALUE overflows to Infinity, so any finite moment replaces the starting
		// axis.
		minInertionMoment[0] = Double.MAX_VALUE;
		minInertionMoment[1] = Double.MAX_VALUE;
		
		for(int i = 0; i < contour.rows(); i++){
    		for(int j = 0; j < contour.cols(); j++){
    			
    			// Each candidate axis runs from the mass center through one contour point. The
    			// whole search is O(n^2) in the number of points.
    			Vector potentialAxis = 
    				new Vector(massCenter[0], massCenter[1], contour.get(i,j)[0], contour.get(i,j)[1]);
    			
    			//коэффициенты уравнения прямой
        		double A = potentialAxis.y1() - potentialAxis.y2();
        		double B = potentialAxis.x2() - potentialAxis.x1();
        		double C = potentialAxis.x1() * potentialAxis.y2() - potentialAxis.x2() * potentialAxis.y1();

        		double inertionMoment[] = new double[2];
        		
        		for(int ii = 0; ii < contour.rows(); ii++){
        			for(int jj = 0; jj < contour.cols(); jj++){
        				double point[] = contour.get(ii, jj);
        				
        				//расстояние от исследуемой точки до главной оси
        				double d = Math.abs(A * point[0] + B * point[1] + C) / Math.sqrt(A * A + B * B);
        				
        				// Moment of inertia about the axis: the sum of squared distances, which does
        				// not depend on where the contour lies. The second entry stays 0.
        				inertionMoment[0] += d * d;
        			}
        		}
        		
        		// A contour point equal to the mass center gives A = B = 0 and a NaN moment. The
        		// comparison with NaN is false, so that candidate is never chosen.
        		if(Math.sqrt(inertionMoment[0] * inertionMoment[0] + inertionMoment[1] * inertionMoment[1])
        							< Math.sqrt(minInertionMoment[0] * minInertionMoment[0] + minInertionMoment[1] * minInertionMoment[1])){
        			minAxis = potentialAxis;
        			minInertionMoment[0] = inertionMoment[0];
        			minInertionMoment[1] = inertionMoment[1];
        		}
    		}
    	}
		
		//главные оси задаются двуми точками на прямой
		return new Vector[] {
			minAxis,
			new Vector(
				minAxis.x1(), minAxis.y1(),
				minAxis.x1() + minAxis.y(), minAxis.y1() - minAxis.x() )
			};
	}
	
	/**
	 * Ищет точки на контуре, которые наиболее удалены друг от друга
	 * @param pointArr - входные точки
	 * @return массив из двух точек, наиболее удаленным друг от друга
	 */
	public static Point[] findMaxDistantPoints(Point pointArr[]){
	    // An empty array throws here. A single point is returned twice.
	    Point maxP1 = pointArr[0]; 
	    Point maxP2 = pointArr[0];
	    
	    double maxDistance = 0;
	    
	    for(Point p1 : pointArr){
	        for(Point p2 : pointArr){
	            // The strict comparison keeps the first pair found among equally distant pairs.
	            if(distance(p1, p2) > maxDistance){
	                maxP1 = p1;
	                maxP2 = p2;
	                maxDistance = distance(p1, p2);
	            }
	        }
	    }
	    
	    return new Point[]{maxP1, maxP2};
	}
	
	/**
	 * Возвращает точки, находящиеся по разные стороны от перпендикуляра <i>normal</i>,
	 * при этом сами точки находятся ближе всего к прямой <i>line</i>.
	 * @param listOfPoints - точки, среди которых требуется найти две с соответствующим свойствами
	 * @param line - прямая, на которой должна лежать точка
	 * @param normal - перпендикуляр, относительно которого разделяются точки
	 */
	
	public static Point[] getTwoPointThatLayOnGivenLine(List<Point> listOfPoints, Vector line, Vector normal){
        Pair<Point, Double> rightPoint = null;
        Pair<Point, Double> leftPoint = null;

        for(Point point : listOfPoints){
        	double xDiff = line.x2() - line.x1();
        	double yDiff = line.y2() - line.y1();
        	
        	// Distance from the point to the line, zero when the point lies on it. For example,
        	// line (0,0)-(2,4) and point (1,2) give 0, and point (2,0) gives 8 / 4.47 = 1.79. A
        	// zero-length line gives NaN.
        	double closenessToLine = Math.abs(yDiff * (point.x - line.x1()) - xDiff * (point.y - line.y1()))
        			/ Math.sqrt(xDiff * xDiff + yDiff * yDiff);
        	
            // Определяем, с какой стороны от нормали (A) лежит точка (x,y)
        	// C = x1 * y2 - x2 * y1
            // D = (y1 - y2) * x + (x2 - x1) * y + C
        	// if D <= 0 то точка лежат с одной стороны иначе с другой

        	double position = 
        			(normal.y1() - normal.y2()) * point.x + 
        			(normal.x2() - normal.x1()) * point.y + 
        			(normal.x1() * normal.y2() - normal.x2() * normal.y1());
    			
        	if(Double.isNaN(closenessToLine) || !Double.isFinite(closenessToLine))
        		continue;
    		
    		// Points with position <= 0 go to the right slot, which is returned second.
    		if(position <= 0){
    			if(rightPoint == null){
            		rightPoint = new Pair<Point, Double>(point, closenessToLine);
            		continue;
            	}
            	// The strict comparison keeps the earlier point when closeness is equal.
            	if(closenessToLine < rightPoint.getRight()){
            		rightPoint = new Pair<Point, Double>(point, closenessToLine);            		
            	}
    		}
    		else{
            	if(leftPoint == null){
            		leftPoint = new Pair<Point, Double>(point, closenessToLine);
            		continue;
            	}
            	if(closenessToLine < leftPoint.getRight()){
            		leftPoint = new Pair<Point, Double>(point, closenessToLine);            		
            	}
            	
    		}
        }
        
        // The result is {left, right}. An entry is null if no finite point fell on that side.
        return new Point[] {
        	leftPoint != null ? leftPoint.getLeft() : null, 
        	rightPoint != null ? rightPoint.getLeft() : null
        };
	}
	
	public static Vector normalize(Vector vector){
		// A zero-length vector gives NaN coordinates. The result keeps the start point and has
		// length 1.
		double length = GeometricFunctions.length(vector);
		
		double newX = vector.x() / length;
		double newY = vector.y() / length;
		
		return new Vector(vector.x1(), vector.y1(), vector.x1() + newX, vector.y1() + newY);
	}
	
	/**
	 * Возвращает угол между двумя векторами
	 * @param vect1
	 * @param vect2
	 * @return угол
	 */
	public static double angle(Vector vect1, Vector vect2){
		// Returns degrees in [0, 180]. NaN is returned if either vector has zero length.
		return 
			Math.acos((vect1.x() * vect2.x() + vect1.y() * vect2.y()) / 
					(vect1.length() * vect2.length()) ) * 180 / Math.PI;		
	}
	
	public static double absLineAngle(Vector vect1, Vector vect2){
		double val = Math.abs(
			Math.acos((vect1.x() * vect2.x() + vect1.y() * vect2.y()) / 
					(vect1.length() * vect2.length()) ) * 180 / Math.PI 
		);
		
		// Folds the angle into [0, 90] regardless of direction, so 120 becomes 60.
		return val < 90 ? val : 180 - val;
	}
	
	/**
	 * Возвращает угол между двумя прямыми (в градусах)
	 * @param line1 - первая прямая
	 * @param line2 - вторая прямая
	 * @return угол
	 */
	public static double angle(double[] line1, double[] line2){
		// Lines are given as {x1, y1, x2, y2}. A line has no direction, so the cosine is taken
		// without its sign: (0,0,1,1) and (0,0,-1,1) give 90 degrees, and results lie in 0..90.
		double vect1X = line1[0] - line1[2];
		double vect1Y = line1[1] - line1[3];
		
		double length1 = vectLenght(vect1X, vect1Y);
		
		double vect2X = line2[0] - line2[2];
		double vect2Y = line2[1] - line2[3];
		
		double length2 = vectLenght(vect2X, vect2Y);
		
		return 
			Math.acos(Math.abs(vect1X * vect2X + vect1Y * vect2Y) / 
					(length1 * length2) ) * 180 / Math.PI;		
	}

	/**
	 * Возвращает угол между двумя векторами (в градусах)
	 * @param vect1 - первый вектор
	 * @param vect2 - второй вектор
	 * @return угол
	 */
	public static double vectorAngle(double[] vect1, double[] vect2){
		// Components keep their sign, so the result covers [0, 180].
		double vect1X = vect1[2] - vect1[0];
		double vect1Y = vect1[3] - vect1[1];
		
		double length1 = vectLenght(vect1X, vect1Y);
		
		double vect2X = vect2[2] - vect2[0];
		double vect2Y = vect2[3] - vect2[1];
		
		double length2 = vectLenght(vect2X, vect2Y);
		
		return 
			Math.acos((vect1X * vect2X + vect1Y * vect2Y) / 
					(length1 * length2) ) * 180 / Math.PI;		
	}
	
	public static double euclideanDistance(double[] p1, double[] p2){
		double sum = 0.0;
		
		// Arrays of different lengths throw ArrayIndexOutOfBoundsException.
		for(int i = 0; i < p1.length || i < p2.length; i++){
			sum += Math.pow((p1[i] - p2[i]), 2);
		}
		
		return Math.sqrt(sum);
	}
	
	public static double vectLenght(double x, double y){
		return Math.sqrt(x * x + y * y);
	}
	
	public static Point[] getTopLeftAndBottomRight(List<Point> points){
		double minX = Integer.MAX_VALUE;
		double minY = Integer.MAX_VALUE;
		
		double maxX = -1;
		double maxY = -1;
		
		for(Point point : points){
			if(point.x < minX) minX = point.x;
			if(point.y < minY) minY = point.y;
			
			if(point.x > maxX) maxX = point.x;
			if(point.y > maxY) maxY = point.y;
		}
		
		return new Point[]{new Point(minX, minY), new Point(maxX, maxY)};
	}
}
