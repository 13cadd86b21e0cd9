package ru.norvavik.earrecognizer.obj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.awns.Awns;
import ru.norvavik.earrecognizer.awns.Body;
import ru.norvavik.earrecognizer.main.MarkingColors;
import ru.norvavik.math.BezierCurve;
import ru.norvavik.math.EllipticFourierTransformer;
import ru.norvavik.recognition.functions.Channel;
import ru.norvavik.recognition.functions.ContourFunctions;
import ru.norvavik.recognition.functions.GeometricFunctions;
import ru.norvavik.recognition.functions.MatFunctions;
import ru.norvavik.util.Pair;

/**
 * Спинной остов - особый объект исследования в виде главной оси колоса с обозначенными
 * отложенными от нее проекциями (колосковыми чешуями, оболочками).
 * */
public class EarCarcass extends Ear {
	
	/** Отступ от размеров ограничивающего прямоугольника контура до границ холста */
	private final static int BLANK_FRAME_EDGE_SIZE = 100;
	
	/**
	 * Sigments ordered from the bottom of the image upward. stemLine holds one axis segment per
	 * sigment, in the same order.
	 */
	protected List<Sigment> sigments;
	protected List<Vector> stemLine;
	protected List<Pair<Pair<Point, Point>, Double>> leftProfileLines; // Массив с координатами пар точек - границ сечений колоса слева
	protected List<Pair<Pair<Point, Point>, Double>> rightProfileLines;
	protected List<Pair<Pair<Point, Point>, Double>> leftPerPixLines; // Массив с координатами пар точек - границ сечений колоса слева для каждого пикселя
	protected List<Pair<Pair<Point, Point>, Double>> rightPerPixLines;
	
	public static class EarCarcassBuilder extends EarBuilder {
		
		/** Размер в мм, при превышении которого генерируется исключение об исследовании огромных колосьев */
		private final static double MAX_LENGTH = 250;
		/**
		 * Maximum length of one cross-section in mm. Anything longer fails the check as
		 * TOO_LONG_RAG.
		 */
		private final static double MAX_RAG_LENGTH = 60;
		/** Если площадь сигмента (в мм^2) меньше произведения длины его оси (в мм) на эту величину, он удаляется */ 
		private final static double MAX_STEM_SIGMENT_AREA_PER_LENGTH = 2.5;
		
		/**
		 * Result of the last dataCheck pass. It stays null until build runs.
		 */
		private EarState state;
		
		public EarCarcassBuilder(Mat inputImg,  Rect earRect, double mmPerPix) throws EarRecognizerException {
			super(inputImg, earRect, mmPerPix);
		}
		
		public EarCarcassBuilder(Mat earImprint, Awns awns, Body body, double mmPerPix) throws EarRecognizerException {
			super(earImprint, awns, body, mmPerPix);
		}
		
		/**
		 * Строит спинной остов колоса
		 * 
		 * @throws EarRecognizerException если данные спинного остова неисправны т.к. включают
		 * в себя слишком длинные или аномальные ости или чешуи
		 */
		@Override
		public EarCarcass build() throws EarRecognizerException {
			return build(new EarCarcass());
		}
		
		/**
		 * Rebuilds the carcass up to 3 times while dataCheck reports a problem. If the last state
		 * is not OK, it throws with the state name as the message.
		 */
		protected EarCarcass build(EarCarcass earCarcass) throws EarRecognizerException {
			// Строим колос
			super.build(earCarcass);
			// Строим спинной остов
			int attempt = 0;
			// Each retry segments one level less deeply than the attempt before.
			int maxSegmentationDepth = -1;
			do {
				if (maxSegmentationDepth == -1) {
					// Глубина сегментации выбирается по округлости контура тела колоса
					double circularity = ContourFunctions.circularityIndex(earCarcass.bodyContour);
					// A less round body contour gets a deeper segmentation: below 0.08 uses 5,
					// below 0.1 uses 4, otherwise 3.
					if (circularity < 0.08) {
						maxSegmentationDepth = 5;
					} else if (circularity < 0.1) {
						maxSegmentationDepth = 4;
					} else maxSegmentationDepth = 3;
				} else {
					maxSegmentationDepth--;
				}
				
				MatOfPoint contourForSigment = new MatOfPoint(); // Сегментируется копия контура,
				earCarcass.bodyContour.copyTo(contourForSigment);    // чтобы не изменить контур самого колоса
				earCarcass.sigments = ContourFunctions.getSigments2(new Sigment(contourForSigment), maxSegmentationDepth, true);
				earCarcass.sigments.sort(new Comparator<Sigment>() {
					// по убыванию. Высота в cv = высота в геометрии * (-1)
					@Override public int compare(Sigment o1, Sigment o2) {
						// Larger y (lower in the image) sorts first, so index 0 is the bottom
						// sigment.
						if (o1.getMassCenter().y < o2.getMassCenter().y) return 1;
						else if (o1.getMassCenter().y > o2.getMassCenter().y) return -1;
						else return 0;
					}
				});
				
				// Связываем каждый сигмент с нижним соседом
				Iterator<Sigment> iter = earCarcass.sigments.iterator();
				// Each sigment points to the one just before it in the list, which is the one
				// below it. An empty or single-element list links nothing.
				if (iter.hasNext()) {
					Sigment cur = iter.next();
					Sigment next;
					while (iter.hasNext()) {
						next = iter.next();
						next.setDownNeighbor(cur);
						cur = next;
					}
				}
				
				// Удаляем идущие подряд с начала списка сигменты, являющиеся стеблем
				for (int i = 0 ; i < earCarcass.sigments.size() && earCarcass.sigments.size() > 1//оставим хотя бы один
						; i++) {
					// The removal starts from the bottom. i-- keeps the index at 0 after a
					// removal, and at least one sigment always remains.
					Sigment current = earCarcass.sigments.get(i);
					if (isStem(current)) {
						earCarcass.sigments.remove(i--);
					} else break;
				}
				
				// Опорные точки кривой Безье - концы отрезков главной оси сигментов
				List<Point> pivotPoints = new ArrayList<>(earCarcass.sigments.size()+1);
				earCarcass.stemLine = new LinkedList<>();
				Vector sigmentStem;
				for (Sigment sigment: earCarcass.sigments) {
					sigmentStem = sigment.getStemLine();
					earCarcass.stemLine.add(sigmentStem);
					pivotPoints.add(new Point(sigmentStem.x1(), sigmentStem.y1()));
				}
				sigmentStem = earCarcass.sigments.get(earCarcass.sigments.size()-1).getStemLine();
				pivotPoints.add(new Point(sigmentStem.x2(), sigmentStem.y2()));
				
				// Кривая Безье задает направление поперечников
				BezierCurve bezier = new BezierCurve(pivotPoints);
				
				// Поперечники с фиксированным количеством
				Pair<List<Pair<Pair<Point, Point>, Double>>, List<Pair<Pair<Point, Point>, Double>>>
					profileLines = getProfileLines(earCarcass.bodyContour, earCarcass.stemLine, bezier, 20, earCarcass);
				earCarcass.leftProfileLines = profileLines.getLeft();
				earCarcass.rightProfileLines = profileLines.getRight();

				// Поперечники примерно на каждый пиксель длины главной оси
				Pair<List<Pair<Pair<Point, Point>, Double>>, List<Pair<Pair<Point, Point>, Double>>>
					profilePerPix = getProfileLines(earCarcass.bodyContour, earCarcass.stemLine, bezier, (int) earCarcass.getStemLength(), earCarcass);
				earCarcass.leftPerPixLines = profilePerPix.getLeft();
				earCarcass.rightPerPixLines = profilePerPix.getRight();
				
				// Проверки на очевидные аномалии
				state = dataCheck(earCarcass);
				attempt++;
			} while (state != EarState.OK && attempt < 3);

			// Only the state of the final attempt decides whether build throws.
			if (EarState.OK != getState()) throw new EarRecognizerException(getState().toString());
			
			return earCarcass;
		}
		
		// Эвристика. Если площадь сигмента (в мм^2) меньше произведения длины его оси (в мм) на
		// эту величину - он считается стеблем
		private boolean isStem(Sigment sigment) {
			// Converts pixel area to mm^2. For example, with mmPerPix 0.1 and an axis of 200 px
			// (20 mm), the threshold is 50 mm^2. A 4000 px^2 sigment (40 mm^2) is then treated as
			// stem, meaning its mean width is under 2.5 mm.
			double sigmentArea = Imgproc.contourArea(sigment.getContour()) * mmPerPix * mmPerPix;
			if (sigmentArea < MAX_STEM_SIGMENT_AREA_PER_LENGTH * sigment.getStemLine().length() * mmPerPix) return true;
			return false;
		}
		
		// Поперечники - это линии, проведенные из точки, находящейся на основной оси колоса, через нее
		// перпендикулярно.
		private Pair<List<Pair<Pair<Point, Point>, Double>>, List<Pair<Pair<Point, Point>, Double>>> getProfileLines(
				MatOfPoint contour, List<Vector> stemLine, BezierCurve bezier, int count, EarCarcass earCarcass) {
			// Приращение параметра для приближенного вычисления касательной к кривой Безье
			final double BEZIER_DERIVATIVE_DELTA = 0.01;

			List<Pair<Pair<Point, Point>, Double>> leftProfileLines = new LinkedList<>();
			List<Pair<Pair<Point, Point>, Double>> rightProfileLines = new LinkedList<>();
			
			// Длина главной оси
			final double stemLength = earCarcass.getStemLength();
			// For example, length 210 with count 20 gives step 10. Positions then run 10, 20 …
			// 200, never 0 or 210.
			double step = stemLength / (count + 1); // +1, чтобы поперечники не попадали на концы оси
			double localAccumulatedLength = 0; // суммарная длина пройденных отрезков главной оси
			double t = 0; // параметр кривой Безье

			// t runs from 0 to (count-1)/count and never reaches 1. The tangent also samples B(t +
			// 0.01).
			final double bezierStep = 1.0 / count; // шаг параметра кривой Безье

			int currentSigmentNum = 0; // Нумерация начинается с нижнего сигмента
			Vector currentSigmentLine = stemLine.get(currentSigmentNum);
			double globalPosition, localPosition;
			double currentSigmentLength;
			double x, y; // координаты основания поперечника на главной оси
			double alfa; // Значение от 0 (x1,y1) до 1 (x2,y2), указывающее на пропорцию расположения поперечника между p1 и p2 на текущем сигменте
			
			for (int i = 0; i < count; i++) {
				globalPosition = step * (i+1);
				currentSigmentLength = currentSigmentLine.length();
				// Walks forward through the axis segments until the current position falls inside
				// one. localAccumulatedLength is the total length of the segments already passed.
				while (globalPosition > localAccumulatedLength + currentSigmentLength) {
					// Позиция вышла за текущий отрезок оси - переходим к следующему
					localAccumulatedLength += currentSigmentLength;
					currentSigmentNum++;
					
					// Stops before indexing past the last segment if rounding pushes the position
					// beyond the summed length.
					if (currentSigmentNum > stemLine.size()-1) break; // Отрезки оси закончились
					
					// длина следующего отрезка
					currentSigmentLine = stemLine.get(currentSigmentNum);
					currentSigmentLength = currentSigmentLine.length();
				}
				localPosition = globalPosition - localAccumulatedLength;
				// alfa is the fraction along the current segment. For example, position 35 after
				// 30 px of earlier segments on a 20 px segment gives alfa 0.25.
				alfa = localPosition / currentSigmentLength;
				x = alfa * currentSigmentLine.x2() + (1-alfa) * currentSigmentLine.x1();
				y = alfa * currentSigmentLine.y2() + (1-alfa) * currentSigmentLine.y1();
								
				t = bezierStep * i;
				
				// Касательная к кривой Безье
				Vector vect = new Vector(bezier.B(t), bezier.B(t + BEZIER_DERIVATIVE_DELTA));
				
				// Перпендикуляр к касательной, отложенный из точки (x, y)
				Vector rPen = vect.rightPerpendicular();
				// The result holds the right contour hit at index 0 and the left one at index 1.
				// Either may be null.
				Point[] points = GeometricFunctions.getLeftAndRightPointsThatLayOnGivenLine(
						contour.toList(),
						new Vector(x, y, x + rPen.x(), y + rPen.y()),
						currentSigmentLine);
				
				// Если пересечения с контуром нет, поперечник вырождается в точку
				if (points[1] != null)
					leftProfileLines.add(new Pair<>(new Pair<>(new Point(x, y), points[1]), globalPosition));
				else leftProfileLines.add(new Pair<>(new Pair<>(new Point(x, y), new Point(x, y)), globalPosition));
				// Both lists always get exactly one entry per iteration, so left and right stay
				// index-aligned. Each entry stores its distance along the axis in pixels.
				if (points[0] != null) 
					rightProfileLines.add(new Pair<>(new Pair<>(new Point(x, y), points[0]), globalPosition));
				else rightProfileLines.add(new Pair<>(new Pair<>(new Point(x, y), new Point(x, y)), globalPosition));
			}
			return new Pair<>(leftProfileLines, rightProfileLines);
		}
		
		
		/** Проверяет данные спинного остова на слишком длинный колос, слишком длинные
		 * поперечники и слишком большие размеры относительно изображения
		 */
		private EarState dataCheck(EarCarcass earCarcass) {
			// The checks return on the first failure, in order: axis length, left then right
			// cross-sections, perimeter, area.
			if (earCarcass.getStemLength() * mmPerPix > MAX_LENGTH) {
				return EarState.TOO_LONG;
			}
			for (Pair<Pair<Point, Point>, Double> pair: earCarcass.leftProfileLines) {
				Point p1 = pair.getLeft().getLeft();
				Point p2 = pair.getLeft().getRight();
				if (GeometricFunctions.distance(p1, p2) * mmPerPix > MAX_RAG_LENGTH) {
					return EarState.TOO_LONG_RAG;
				}
			}
			for (Pair<Pair<Point, Point>, Double> pair: earCarcass.rightProfileLines) {
				Point p1 = pair.getLeft().getLeft();
				Point p2 = pair.getLeft().getRight();
				if (GeometricFunctions.distance(p1, p2) * mmPerPix > MAX_RAG_LENGTH) {
					return EarState.TOO_LONG_RAG;
				}
			}
			// Слишком большие периметр или площадь относительно изображения
			if (earCarcass.perimeter > 2 * (earCarcass.earImprint.cols()/2 + earCarcass.earImprint.rows())) {
				return EarState.TAKE_HALF_IMAGE;
			}
			// This uses integer arithmetic. For example, 800x600 gives a limit of 240000 px.
			if (earCarcass.area > earCarcass.earImprint.cols() * earCarcass.earImprint.rows() / 2) {
				return EarState.TAKE_HALF_IMAGE;
			}
			return EarState.OK;
		}

		public EarState getState() {
			return state;
		}
		
	}

	private EarCarcass() {
		
	}

	/**
	 * Возвращает сегментированную на сигменты центральную главную ось колоса.
	 */
	public List<Vector> getStemLine() {
		return stemLine;
	}

	/**
	 * Возвращает поперечники колоса справа (фиксированное количество).
	 * 
	 * @return для каждого поперечника точки на главной оси и на контуре и расстояние вдоль главной оси.
	 */
	public List<Pair<Pair<Point, Point>, Double>> getRightProfileLines() {
		return rightProfileLines;
	}

	/**
	 * Возвращает поперечники колоса слева (фиксированное количество).
	 *
	 * @return для каждого поперечника точки на главной оси и на контуре и расстояние вдоль главной оси.
	 */
	public List<Pair<Pair<Point, Point>, Double>> getLeftProfileLines() {
		return leftProfileLines;
	}

	/**
	 * Возвращает поперечники колоса справа с шагом около пикселя.
	 *
	 * @return для каждого поперечника точки на главной оси и на контуре и расстояние вдоль главной оси.
	 */
	public List<Pair<Pair<Point, Point>, Double>> getRightPerPixLines() {
		return rightPerPixLines;
	}

	/**
	 * Возвращает поперечники колоса слева с шагом около пикселя.
	 *
	 * @return для каждого поперечника точки на главной оси и на контуре и расстояние вдоль главной оси.
	 */
	public List<Pair<Pair<Point, Point>, Double>> getLeftPerPixLines() {
		return leftPerPixLines;
	}

	/**
	 * The sum of axis segment lengths in pixels, which is 0 for an empty list. stemLine is set
	 * only by build.
	 */
	public double getStemLength() {
		double length = 0;
		for (Vector sigmentLine: stemLine) {
			length += GeometricFunctions.distance(
					new Point(sigmentLine.x1(), sigmentLine.y1()),
					new Point(sigmentLine.x2(), sigmentLine.y2())
					);
		}
		return length;
	}

	/**
	 * Measures the list passed in, not this object's stemLine.
	 */
	public double getSigmentsStemLength(List<Vector> stemLine) {
		double length = 0;
		for (Vector sigmentLine: stemLine) {
			length += GeometricFunctions.distance(
					new Point(sigmentLine.x1(), sigmentLine.y1()),
					new Point(sigmentLine.x2(), sigmentLine.y2())
			);
		}
		return length;
	}
	
	/**
	 * Отрисовывает на переданном изображении левые и правые поперечники профиля
	 *
	 * @param img Изображение для маркировки измерений профиля
	 */
	public void draw(Mat img) {
		Pair<Point, Point> leftLine;
		Pair<Point, Point> rightLine;
		Point leftLineP1;
		Point leftLineP2;
		Point rightLineP1;
		Point rightLineP2;
		// Relies on the left and right lists having equal length, which getProfileLines
		// guarantees.
		for (int linePairNum = 0 ; linePairNum < leftProfileLines.size() ; linePairNum++) {
			leftLine = leftProfileLines.get(linePairNum).getLeft();
			rightLine = rightProfileLines.get(linePairNum).getLeft();
			
			leftLineP1 = leftLine.getLeft();
			leftLineP2 = leftLine.getRight();
			rightLineP1 = rightLine.getLeft();
			rightLineP2 = rightLine.getRight();
			Imgproc.line(img, leftLineP1, leftLineP2, new Scalar(255,0,0), 1);
			Imgproc.line(img, rightLineP1, rightLineP2, new Scalar(255,0,0), 1);
		}
	}
	
	/** Закрашивает тело колоса и ости цветами разметки */
	public void colorMarking(Mat img) {
		// Awns are painted last, so they win where the two masks overlap.
		img.setTo(MarkingColors.earColor, body.getMask());
		img.setTo(MarkingColors.awnsColor, awns.getMask());
	}
	
	/*Функции плоской печати для спинных остовов*/
	public void colorPrint(Mat img, boolean printEarBody, boolean printAwns, boolean drawStemLine,
			boolean drawStemLineJoints, boolean drawSigments, boolean drawRags, boolean drawMainAxis) {
		if (printEarBody) {
			MatFunctions.colorImprint(img, body.getMask(), Channel.G, 0.01f);
			Imgproc.drawContours(img, Arrays.asList(body.getContour()), -1, new Scalar(0, 255, 255));
		}
		if (printAwns) MatFunctions.colorImprint(img, awns.getMask(), Channel.R, 0.5f);
		if (drawRags) draw(img);
		if (drawSigments || drawStemLine || drawMainAxis) {
			// i advances only when sigments are being outlined.
			int i = 0; // индекс цвета сигмента
			for (Sigment sigment: sigments) {
				// Обвести каждый сигмент
				if (drawSigments) {
					Scalar[] colors = MatFunctions.generateRandomColors(sigments.size()); // каждому  сегменту - цвет
					Imgproc.drawContours(img, Arrays.asList(sigment.getContour()), -1, colors[i++], 2);
				}
				
				if (drawStemLine) {
					Vector stemLineSigment = sigment.getStemLine(); // отрезок главной оси сигмента
					stemLineSigment.draw(img, new Scalar(255, 0, 255));
					if (drawStemLineJoints) {
						Imgproc.circle(img, new Point(stemLineSigment.x1(), stemLineSigment.y1()), 3, new Scalar(0, 0, 255), -1);
						Imgproc.circle(img, new Point(stemLineSigment.x2(), stemLineSigment.y2()), 3, new Scalar(0, 0, 255), -1);
					}
				}
				
				if (drawMainAxis) {
					Vector[] mainAxis = sigment.getMainAxis();
					// главная ось сигмента
					Imgproc.line(img, new Point(mainAxis[0].x1(), mainAxis[0].y1()), new Point(mainAxis[0].x2(), mainAxis[0].y2()),
							new Scalar(0, 0, 255), 4);
					// перпендикуляр из начала главной оси
					Imgproc.line(img, new Point(mainAxis[0].x1(), mainAxis[0].y1()), new Point(mainAxis[0].x1() - mainAxis[0].y(), mainAxis[0].y1() + mainAxis[0].x()),
							new Scalar(0, 0, 255), 4);
				}
			}
		}
	}
	
	// Выпрямленный контур: длины поперечников откладываются от вертикальной оси влево и вправо
	public MatOfPoint getRectifiedContour() {
		// The canvas is the bounding box plus a 100 px margin. The axis starts at the horizontal
		// center, 50 px above the bottom edge.
		Rect rect = Imgproc.boundingRect(this.bodyContour);
		Size imprintImgSize = new Size(rect.width + BLANK_FRAME_EDGE_SIZE,
				rect.height + BLANK_FRAME_EDGE_SIZE);
		Mat imprint = Mat.zeros(imprintImgSize, CvType.CV_8UC1);		
		Point startPoint = new Point(imprintImgSize.width/2, imprintImgSize.height-BLANK_FRAME_EDGE_SIZE/2);
		
		double y = startPoint.y;
		double step = 0;
		double prevY = 0;
		for (Pair<Pair<Point, Point>, Double> pair: this.leftPerPixLines) {
			// The first cross-section gets step 0, and prevY == 0 means "no previous line". Each
			// later line moves up by the change in axis position, about 1 px for the per-pixel
			// lines. Adjacent rows therefore touch and form one filled region.
			if (0 != prevY) step = pair.getRight() - prevY;
			y -= step;
			double ragSize = GeometricFunctions.distance(pair.getLeft().getLeft(), pair.getLeft().getRight());
			Imgproc.line(imprint,
					new Point(startPoint.x, y),
					new Point(startPoint.x - ragSize, y),
					new Scalar(255));
			prevY = pair.getRight();
		}
		
		y = startPoint.y;
		step = 0;
		prevY = 0;
		for (Pair<Pair<Point, Point>, Double> pair: this.rightPerPixLines) {
			if (0 != prevY) step = pair.getRight() - prevY;
			y -= step;
			double ragSize = GeometricFunctions.distance(pair.getLeft().getLeft(), pair.getLeft().getRight());
			Imgproc.line(imprint,
					new Point(startPoint.x, y),
					new Point(startPoint.x + ragSize, y),
					new Scalar(255));
			prevY = pair.getRight();
		}
		
		List<MatOfPoint> contours = new LinkedList<>();
		// Only the outer outline of that region is kept. get(0) requires at least one line to have
		// been drawn.
		Imgproc.findContours(imprint, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
		// The first contour is smoothed through EllipticFourierTransformer with parameter 50.
		MatOfPoint contour = EllipticFourierTransformer.getTransform(contours.get(0), 50).getContour();
		
		return contour;
	}
	
}
