package ru.norvavik.earrecognizer.awns.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.io.FilenameUtils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.main.DefaultFilesAndDirs;
import ru.norvavik.fileutils.FileUtilities;
import ru.norvavik.recognition.functions.GeometricFunctions;
import ru.norvavik.recognition.functions.MatFunctions;
import ru.norvavik.util.Pair;

public class AwnsUtils {
	
	
	/**
	 * The native OpenCV library must be loaded before any Mat is created. Only the length count
	 * runs from here.
	 */
	public static void main(String[] args) throws IOException {
		
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
		
		//Посчитать длины усов
		countEarAwnsLength();
	}

	
	/*Вычисление коэффициента Жаккара*/
	public static void calculateJIndex() throws IOException {
		
		for(Pair<File,File> pair : FileUtilities.flatlyDefineOutputsByInputs(DefaultFilesAndDirs.inputDir, DefaultFilesAndDirs.outputDir)) {
			File inputFile = pair.getLeft();
			// The reference image has the input's base name with a .png extension.
			File markedFile  = new File(new File(inputFile.getParentFile(), "marked"), FilenameUtils.getBaseName(inputFile.getName()) + ".png");
			System.out.println("File: " + inputFile.getName());
			
			//Получаем данные
			Mat input = Imgcodecs.imread(inputFile.getCanonicalPath());
			Mat marked = Imgcodecs.imread(markedFile.getCanonicalPath());
			
			double JIndex = MatFunctions.jaccardIndex(input, marked);
			System.out.println(inputFile.getName() + "\t" + JIndex);
		}
	}
	
	
	
	/*Посчитать длины усов*/
	public static void countEarAwnsLength() throws IOException {
		//Загружаем список файлов
		for(Pair<File,File> pair : FileUtilities.flatlyDefineOutputsByInputs(DefaultFilesAndDirs.inputDir, DefaultFilesAndDirs.outputDir)) {
			File inputFile = pair.getLeft();
			File outFile = pair.getRight();
			// Inputs are read from a "marked" folder beside the input image. Results are written
			// beside the output file.
			File conjunctionsFile  = new File(new File(inputFile.getParentFile(), "marked"), "conjunctions_" + FilenameUtils.getBaseName(inputFile.getName()) + ".png");
			File awnsSkeletonFile  = new File(new File(inputFile.getParentFile(), "marked"), "awns_skeleton_" + FilenameUtils.getBaseName(inputFile.getName()) + ".png");

			//Получаем данные
			Mat input = Imgcodecs.imread(inputFile.getCanonicalPath());
			// imread returns an empty Mat for a missing file. cvtColor then throws and ends the
			// whole batch.
			Mat conjunctions = Imgcodecs.imread(conjunctionsFile.getCanonicalPath());
			Mat awnsSkeleton = Imgcodecs.imread(awnsSkeletonFile.getCanonicalPath());
			
			int awnCount 			= 0;
			int awnSumLength 		= 0;
			int awnAverageLength 	= 0;
			
			//Превращаем в 1-х канальные матрицы
			Imgproc.cvtColor(conjunctions, conjunctions, Imgproc.COLOR_RGB2GRAY);
			// findContours needs a single-channel 8-bit image. imread loads three channels by
			// default, hence the grey conversion.
			Imgproc.cvtColor(awnsSkeleton, awnsSkeleton, Imgproc.COLOR_RGB2GRAY);
			
			System.out.print(inputFile.getName() + "\t");
			
			
			Mat output = Mat.zeros(input.rows(), input.cols(), CvType.CV_8UC1);
			
			//Получаем контуры
			List<MatOfPoint> contours = new ArrayList<>();
			// RETR_EXTERNAL returns one outer contour per blob and ignores holes.
			Imgproc.findContours(conjunctions, contours, new Mat(),Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
			
			//Получаем ограничивающий прямоугольник
			List<Rect> rects = new LinkedList<Rect>();
			// rects.get(l) relies on rects being filled in the same order as contours.
			for (MatOfPoint contour : contours) {
				rects.add(Imgproc.boundingRect(contour));
			}
			
			//Цикл расстановки точек
			for(int l = 0; l < contours.size(); l++) {
				
				
				// Stays 0 when no skeleton pixel touches the conjunction. The filter below drops
				// it with the other short results.
				int awnLength = 0;
				
				//Перемещаем указатель рисования на границу прямоугольника l-го контура
				Rect rect = rects.get(l);
				
				//Обход прямоугольника прекращается на первом найденном усе
				rectScan:
				for(int i = rect.y; i < rect.y + rect.height; i++) {
					// The scan is row-major over the bounding rectangle, and it tests any lit
					// conjunction pixel inside it. A pixel of a neighbouring blob that falls
					// inside the rectangle can therefore start the trace.
					for(int j = rect.x; j < rect.x + rect.width; j++) {
						
						// Neighbours are tried clockwise starting at up-left. That order decides
						// which awn is traced when several touch the conjunction.
						if(conjunctions.get(i, j)[0] != 0) {
						
							//Пытаемся найти усы вокруг этой точки
							
							int y = 0;
							int x = 0;
							
							y = i - 1;
							x = j - 1;
							
							// Bounds use input's size, so the conjunction and skeleton images must
							// be at least that large.
							if(y >= 0 && x >= 0 && y < input.rows() && x < input.cols()) {
								if(awnsSkeleton.get(y, x)[0] != 0) {
									//Считаем усы
									awnLength = awnsLength(awnsSkeleton, y, x, output);
									// Only the first skeleton pixel found is traced, so each
									// conjunction contour yields at most one awn length.
									break rectScan;
								}
							}
							
							
							y = i - 1;
							x = j;
							
							if(y >= 0 && x >= 0 && y < input.rows() && x < input.cols()) {
								if(awnsSkeleton.get(y, x)[0] != 0) {
									//Считаем усы
									awnLength = awnsLength(awnsSkeleton, y, x, output);
									break rectScan;
								}
							}

							
							y = i - 1;
							x = j + 1;
							
							if(y >= 0 && x >= 0 && y < input.rows() && x < input.cols()) {
								if(awnsSkeleton.get(y, x)[0] != 0) {
									//Считаем усы
									awnLength = awnsLength(awnsSkeleton, y, x, output);
									break rectScan;
								}
							}

							
							y = i;
							x = j + 1;
							
							if(y >= 0 && x >= 0 && y < input.rows() && x < input.cols()) {
								if(awnsSkeleton.get(y, x)[0] != 0) {
									//Считаем усы
									awnLength = awnsLength(awnsSkeleton, y, x, output);
									break rectScan;
								}
							}
							
							
							y = i + 1;
							x = j + 1;
							
							if(y >= 0 && x >= 0 && y < input.rows() && x < input.cols()) {
								if(awnsSkeleton.get(y, x)[0] != 0) {
									//Считаем усы
									awnLength = awnsLength(awnsSkeleton, y, x, output);
									break rectScan;
								}
							}
							
							
							y = i + 1;
							x = j;
							
							if(y >= 0 && x >= 0 && y < input.rows() && x < input.cols()) {
								if(awnsSkeleton.get(y, x)[0] != 0) {
									//Считаем усы
									awnLength = awnsLength(awnsSkeleton, y, x, output);
									break rectScan;
								}
							}
							
							
							y = i + 1;
							x = j - 1;
							
							if(y >= 0 && x >= 0 && y < input.rows() && x < input.cols()) {
								if(awnsSkeleton.get(y, x)[0] != 0) {
									//Считаем усы
									awnLength = awnsLength(awnsSkeleton, y, x, output);
									break rectScan;
								}
							}
							
							y = i;
							x = j - 1;
							
							if(y >= 0 && x >= 0 && y < input.rows() && x < input.cols()) {
								if(awnsSkeleton.get(y, x)[0] != 0) {
									//Считаем усы
									awnLength = awnsLength(awnsSkeleton, y, x, output);
									break rectScan;
								}
							}
							
							
						}
					}
				}
				
				// Drops walks that reached the 100000 cap and anything of 20 steps or fewer.
				if(awnLength != 100000 && awnLength > 20) {
					System.out.print(awnLength + "\t");
					
					awnCount++;
					awnSumLength += awnLength;
				}
				
			}//end for
			
			if(awnCount != 0) {
				// Integer division: a sum of 95 over 2 awns gives 47. With no awns counted, the
				// average stays 0.
				awnAverageLength = awnSumLength / awnCount;
			}
			
			System.out.println();
			System.out.println("Count/Sum/Average:\t" + awnCount + "\t" + awnSumLength + "\t" + awnAverageLength);			
			//Записываем результат
			Imgcodecs.imwrite(new File(outFile.getParentFile(), "awns_length_" + outFile.getName()).getCanonicalPath(), output);
		
		}
	}
	
	
	/*Посчитать длину ватомного уса*/
	public static int awnsLength(Mat awnsSkeleton, int y, int x, Mat output) {
		// Follows one awn along the skeleton from (y, x) and returns the number of steps taken,
		// not pixels visited. The start pixel adds nothing and is not painted. The walk ends when
		// no lit neighbour scores 100 or less, or after 100000 steps.
		int i = y;
		int j = x;
		// Layout is {row, col, nextRow, nextCol}, the same layout passed to vectorAngle for each
		// candidate.
		double[] direction = null;
		int length = 0;
		int ii;
		int jj;
		
		//Генерируем случайный цвет для обозначения наблюдаего уса
		int randR = ThreadLocalRandom.current().nextInt(0, 255);
		int randG = ThreadLocalRandom.current().nextInt(0, 255);
		int randB = ThreadLocalRandom.current().nextInt(0, 255);
		// OpenCV stores colour as B, G, R. nextInt's upper bound is exclusive, so each part is
		// 0..254.
		byte randColor[] = {(byte)randB, (byte)randG, (byte)randR};
		
		// This cap ties to the caller, which drops any result equal to 100000, so a walk that
		// never stops is not counted.
		for(; length < 100000; length++) {

			// Slots stay at Double.MAX_VALUE for neighbours that are off the image or unlit, so
			// they can never win the minimum below.
			double[] angles = new double[8];
			Arrays.fill(angles, Double.MAX_VALUE); //Заполняем большими числами
			
			//Пробуем определить точку под индексом 0 : i - 1; j - 1 (3x3 матрица)
			ii = i - 1;
			jj = j - 1;
			if(ii >= 0 && jj >= 0 && ii < awnsSkeleton.rows() && jj < awnsSkeleton.cols()) {
				
				// While no direction exists, the first lit neighbour in the order 0..7 is taken at
				// once and the remaining neighbours are not looked at. This first step is not
				// painted to output, but continue still runs length++, so it counts.
				if(awnsSkeleton.get(ii, jj)[0] != 0) {
					//1) Если уже было задано направление
					if(direction != null) {
						//2) Считаем угол
						angles[0] = GeometricFunctions.vectorAngle(direction, new double[]{i, j, ii, jj});
					}else {
					//2) Если направление не было задано
						//Задаем его из точек xy текущей и вспомогательной
						direction = new double[] {i, j, ii, jj};
						
						//3) Переходим на следующую точку
						i = ii;
						j = jj;
						continue;
					}
				}
				
			}else {
				//Такой точки нельзя получить из матрицы
				angles[0] = Double.MAX_VALUE;
			}
			
			
			//Пробуем определить точку под индексом 1 : i - 1; j (3x3 матрица)
			ii = i - 1;
			jj = j;
			if(ii >= 0 && jj >= 0 && ii < awnsSkeleton.rows() && jj < awnsSkeleton.cols()) {
				
				if(awnsSkeleton.get(ii, jj)[0] != 0) {
					//1) Если уже было задано направление
					if(direction != null) {
						//2) Считаем угол
						angles[1] = GeometricFunctions.vectorAngle(direction, new double[]{i, j, ii, jj});
					}else {
					//2) Если направление не было задано
						//Задаем его из точек xy текущей и вспомогательной
						direction = new double[] {i, j, ii, jj};
						
						//3) Переходим на следующую точку
						i = ii;
						j = jj;
						continue;
					}
				}
				
			}else {
				//Такой точки нельзя получить из матрицы
				angles[1] = Double.MAX_VALUE;
			}

			
			//Пробуем определить точку под индексом 2 : i - 1; j + 1 (3x3 матрица)
			ii = i - 1;
			jj = j + 1;
			if(ii >= 0 && jj >= 0 && ii < awnsSkeleton.rows() && jj < awnsSkeleton.cols()) {
				
				if(awnsSkeleton.get(ii, jj)[0] != 0) {
					//1) Если уже было задано направление
					if(direction != null) {
						//2) Считаем угол
						angles[2] = GeometricFunctions.vectorAngle(direction, new double[]{i, j, ii, jj});
					}else {
					//2) Если направление не было задано
						//Задаем его из точек xy текущей и вспомогательной
						direction = new double[] {i, j, ii, jj};
						
						//3) Переходим на следующую точку
						i = ii;
						j = jj;
						continue;
					}
				}
				
			}else {
				//Такой точки нельзя получить из матрицы
				angles[2] = Double.MAX_VALUE;
			}

			
			//Пробуем определить точку под индексом 3 : i; j + 1 (3x3 матрица)
			ii = i;
			jj = j + 1;
			if(ii >= 0 && jj >= 0 && ii < awnsSkeleton.rows() && jj < awnsSkeleton.cols()) {
				
				if(awnsSkeleton.get(ii, jj)[0] != 0) {
					//1) Если уже было задано направление
					if(direction != null) {
						//2) Считаем угол
						angles[3] = GeometricFunctions.vectorAngle(direction, new double[]{i, j, ii, jj});
					}else {
					//2) Если направление не было задано
						//Задаем его из точек xy текущей и вспомогательной
						direction = new double[] {i, j, ii, jj};
						
						//3) Переходим на следующую точку
						i = ii;
						j = jj;
						continue;
					}
				}
				
			}else {
				//Такой точки нельзя получить из матрицы
				angles[3] = Double.MAX_VALUE;
			}
			
			
			
			//Пробуем определить точку под индексом 4 : i + 1; j + 1 (3x3 матрица)
			ii = i + 1;
			jj = j + 1;
			if(ii >= 0 && jj >= 0 && ii < awnsSkeleton.rows() && jj < awnsSkeleton.cols()) {
				
				if(awnsSkeleton.get(ii, jj)[0] != 0) {
					//1) Если уже было задано направление
					if(direction != null) {
						//2) Считаем угол
						angles[4] = GeometricFunctions.vectorAngle(direction, new double[]{i, j, ii, jj});
					}else {
					//2) Если направление не было задано
						//Задаем его из точек xy текущей и вспомогательной
						direction = new double[] {i, j, ii, jj};

						//3) Переходим на следующую точку
						i = ii;
						j = jj;
						continue;
					}
				}
				
			}else {
				//Такой точки нельзя получить из матрицы
				angles[4] = Double.MAX_VALUE;
			}
			
			
			
			//Пробуем определить точку под индексом 5 : i + 1; j (3x3 матрица)
			ii = i + 1;
			jj = j;
			if(ii >= 0 && jj >= 0 && ii < awnsSkeleton.rows() && jj < awnsSkeleton.cols()) {
				
				if(awnsSkeleton.get(ii, jj)[0] != 0) {
					//1) Если уже было задано направление
					if(direction != null) {
						//2) Считаем угол
						angles[5] = GeometricFunctions.vectorAngle(direction, new double[]{i, j, ii, jj});
					}else {
					//2) Если направление не было задано
						//Задаем его из точек xy текущей и вспомогательной
						direction = new double[] {i, j, ii, jj};

						//3) Переходим на следующую точку
						i = ii;
						j = jj;
						continue;
					}
				}
				
			}else {
				//Такой точки нельзя получить из матрицы
				angles[5] = Double.MAX_VALUE;
			}
			
			
			
			//Пробуем определить точку под индексом 6 : i + 1; j - 1 (3x3 матрица)
			ii = i + 1;
			jj = j - 1;
			if(ii >= 0 && jj >= 0 && ii < awnsSkeleton.rows() && jj < awnsSkeleton.cols()) {
				
				if(awnsSkeleton.get(ii, jj)[0] != 0) {
					//1) Если уже было задано направление
					if(direction != null) {
						//2) Считаем угол
						angles[6] = GeometricFunctions.vectorAngle(direction, new double[]{i, j, ii, jj});
					}else {
					//2) Если направление не было задано
						//Задаем его из точек xy текущей и вспомогательной
						direction = new double[] {i, j, ii, jj};
						
						//3) Переходим на следующую точку
						i = ii;
						j = jj;
						continue;
					}
				}
				
			}else {
				//Такой точки нельзя получить из матрицы
				angles[6] = Double.MAX_VALUE;
			}
			
			
			//Пробуем определить точку под индексом 7 : i; j - 1 (3x3 матрица)
			ii = i;
			jj = j - 1;
			if(ii >= 0 && jj >= 0 && ii < awnsSkeleton.rows() && jj < awnsSkeleton.cols()) {
				
				if(awnsSkeleton.get(ii, jj)[0] != 0) {
					//1) Если уже было задано направление
					if(direction != null) {
						//2) Считаем угол
						angles[7] = GeometricFunctions.vectorAngle(direction, new double[]{i, j, ii, jj});
					}else {
					//2) Если направление не было задано
						//Задаем его из точек xy текущей и вспомогательной
						direction = new double[] {i, j, ii, jj};
						
						//3) Переходим на следующую точку
						i = ii;
						j = jj;
						continue;
					}
				}
				
			}else {
				//Такой точки нельзя получить из матрицы
				angles[7] = Double.MAX_VALUE;
			}
			
			//Ищем самый маленькй угол и определяем возможное следющий шаг
			double bestAngle = Double.MAX_VALUE;
			// bestInd stays -1 when no neighbour was lit, because every slot then still holds
			// Double.MAX_VALUE.
			int bestInd = -1;
			for(int t = 0; t < angles.length; t++) {
				
				double angle = angles[t];
				
				// A strict < keeps the lowest index when angles tie, which favours the up-left
				// neighbour, then the others clockwise.
				if(angle < bestAngle) {
					bestAngle = angle;
					bestInd = t;
				}
				
			}
			
			//Если лучший угол не удовлетворяет условие (самый маленький угол больше 100 градусов)
			if(bestAngle > 100 || bestInd == -1) {
				break;
			}
			
			//Ищем следущий пиксель, который соответствует под индексом минимального угла и записываем его координаты
			switch(bestInd) {
			// Direction is always reset to the single step just taken, so each angle is measured
			// against the previous one-pixel move only. Skeleton pixels are never cleared, so the
			// pixel just left stays lit and remains a candidate on the next pass. Only the angle
			// cutoff keeps the walk from stepping back onto it.
			case 0: direction = new double[] {i, j, i - 1, j - 1};	i--; j--;
				output.put(i, j, randColor);
				break;
			case 1: direction = new double[] {i, j, i - 1, j};		i--;
				output.put(i, j, randColor);
				break;
			case 2: direction = new double[] {i, j, i - 1, j + 1};	i--; j++;
				output.put(i, j, randColor);
				break;
			case 3: direction = new double[] {i, j, i, j + 1};		j++;
				output.put(i, j, randColor);
				break;
			case 4: direction = new double[] {i, j, i + 1, j + 1};	i++; j++;
				output.put(i, j, randColor);
				break;
			case 5: direction = new double[] {i, j, i + 1, j};		i++;
				output.put(i, j, randColor);
				break;
			case 6: direction = new double[] {i, j, i + 1, j - 1};	i++; j--;
				output.put(i, j, randColor);
				break;
			case 7: direction = new double[] {i, j, i, j - 1};		j--;
				output.put(i, j, randColor);
				break;
			}
		}
		
		return length;
	}
	
	

	/*Посчитать стыки всех остей*/
	public static void countEarAwnsConjunctions() throws IOException {
		
		//Загружаем список файлов
		for(Pair<File,File> pair : FileUtilities.flatlyDefineOutputsByInputs(DefaultFilesAndDirs.inputDir, DefaultFilesAndDirs.outputDir)) {
			File inputFile = pair.getLeft();
			File outFile = pair.getRight();
			File awnsFile  = new File(new File(inputFile.getParentFile(), "marked"), "awns_" + FilenameUtils.getBaseName(inputFile.getName()) + ".png");
			File bodyFile  = new File(new File(inputFile.getParentFile(), "marked"), "body_" + FilenameUtils.getBaseName(inputFile.getName()) + ".png");
			
			//Получаем данные
			Mat input = Imgcodecs.imread(inputFile.getCanonicalPath());
			Mat awns = Imgcodecs.imread(awnsFile.getCanonicalPath());
			Mat body = Imgcodecs.imread(bodyFile.getCanonicalPath());
			
			Mat output = Mat.zeros(input.rows(), input.cols(), CvType.CV_8UC1);
			
			for(int i = 0; i < input.rows(); i++) {
				for(int j = 0; j < input.cols(); j++) {
					double[] awnsPix = awns.get(i, j);
					
					// Only channel 0 (blue, in OpenCV's order) is tested. A mask that is zero in
					// blue counts as empty there.
					if(awnsPix[0] != 0) {
						
						double[] neibors = new double[8];
						
						//i - 1; j - 1
						neibors[0] = (i - 1 >= 0 && j - 1 >= 0)? body.get(i - 1, j - 1)[0] : 0;

						//i - 1; j
						neibors[1] = (i - 1 >= 0)? body.get(i - 1, j)[0] : 0;
						
						//i - 1; j + 1
						neibors[2] = (i - 1 >= 0 && j + 1 < input.cols())? body.get(i - 1, j + 1)[0] : 0;
						
						//i; j + 1
						neibors[3] = (j + 1 < input.cols())? body.get(i, j + 1)[0] : 0;
						
						//i + 1; j + 1
						neibors[4] = (i + 1 < input.rows() && j + 1 < input.cols())? body.get(i + 1, j + 1)[0] : 0;
						
						//i + 1; j
						neibors[5] = (i + 1 < input.rows())? body.get(i + 1, j)[0] : 0;
						
						//i + 1; j - 1
						neibors[6] = (i + 1 < input.rows() && j - 1 >= 0)?body.get(i + 1, j - 1)[0] : 0;
						
						//i; j - 1
						neibors[7] = (j - 1 >= 0)? body.get(i, j - 1)[0] : 0;

						
						// An awn pixel is marked (255) when any of its 8 neighbours is non-zero in
						// the body mask.
						for(double neibor : neibors) {
							if(neibor != 0) {
								//Ставим, что позиция соединение между усами и колосом
								output.put(i, j, new byte[] {-1});
								break;
							}
						}					
					}
				}
			}
			
			//Определим сумму площади всех контуров
			List<MatOfPoint> contours = new ArrayList<>();
			Imgproc.findContours(output, contours, new Mat(),Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
			double sumContoursArea = 0;
			for (MatOfPoint contour : contours) {
				// contourArea measures the polygon through pixel centres, so a 3x3 square blob
				// gives 4, and a one-pixel blob gives 0.
				sumContoursArea += Imgproc.contourArea(contour);
			}

			// Prints file name, number of conjunction blobs and their summed area.
			System.out.println(inputFile.getName() + "\t" + contours.size() + "\t" + sumContoursArea);
			
			
			// Written with a "conjunctions_" prefix. countEarAwnsLength reads a file with that
			// prefix, but from the "marked" folder.
			Imgcodecs.imwrite(new File(outFile.getParentFile(), "conjunctions_" + outFile.getName()).getCanonicalPath(), output);
		}
	}
	
	
	/*Вычитание изображения*/
	public static void subtraction(String fromFilePrefix, String subtractFilePrefix, String outputFilePrefix) throws IOException {
		
		//Загружаем список файлов
		for(Pair<File,File> pair : FileUtilities.flatlyDefineOutputsByInputs(DefaultFilesAndDirs.inputDir, DefaultFilesAndDirs.outputDir)) {
			File inputFile = pair.getLeft();
			File outFile = pair.getRight();
			File fromFile  = new File(new File(inputFile.getParentFile(), "marked"), fromFilePrefix + "_" + FilenameUtils.getBaseName(inputFile.getName()) + ".png");
			File subtractionFile  = new File(new File(inputFile.getParentFile(), "marked"), subtractFilePrefix + "_" + FilenameUtils.getBaseName(inputFile.getName()) + ".png");
			System.out.println("File: " + inputFile.getName());
			
			//Получаем данные
			Mat input = Imgcodecs.imread(inputFile.getCanonicalPath());
			Mat from = Imgcodecs.imread(fromFile.getCanonicalPath());
			Mat subtraction = Imgcodecs.imread(subtractionFile.getCanonicalPath());
			
			Mat output = Mat.zeros(input.rows(), input.cols(), CvType.CV_8UC1);
			
			for(int i = 0; i < input.rows(); i++) {
				for(int j = 0; j < input.cols(); j++) {
					double[] fromPix = from.get(i, j);
					double[] subtractionPix = subtraction.get(i, j);
					
					//Вычитание
					if(fromPix[0] != 0 && subtractionPix[0] == 0) {
						// Pixel is set (255) where "from" is lit and the subtracted mask is not,
						// tested on channel 0 of both.
						output.put(i, j, new byte[] {-1});
					}
				}
			}
			
			Imgcodecs.imwrite(new File(outFile.getParentFile(), outputFilePrefix + "_" + outFile.getName()).getCanonicalPath(), output);
		}
	}
	
	
	/*Метод для извлечения тела колоса по бинаризованной маске всего колоса*/
	public static void extractBodyFromAllEarImprint() throws IOException {
		
		//Загружаем список файлов
		for(Pair<File,File> pair : FileUtilities.flatlyDefineOutputsByInputs(DefaultFilesAndDirs.inputDir, DefaultFilesAndDirs.outputDir)) {
			File inputFile = pair.getLeft();
			File outFile = pair.getRight();
			File awnsFile  = new File(new File(inputFile.getParentFile(), "marked"), "awns_" + FilenameUtils.getBaseName(inputFile.getName()) + ".png");
			File binarizedFile  = new File(new File(inputFile.getParentFile(), "marked"), "binarized_" + FilenameUtils.getBaseName(inputFile.getName()) + ".png");
			System.out.println("File: " + inputFile.getName());
			
			//Получаем данные
			Mat input = Imgcodecs.imread(inputFile.getCanonicalPath());
			Mat awns = Imgcodecs.imread(awnsFile.getCanonicalPath());
			Mat binarized = Imgcodecs.imread(binarizedFile.getCanonicalPath());
			
			Mat output = Mat.zeros(input.rows(), input.cols(), CvType.CV_8UC1);
			
			for(int i = 0; i < input.rows(); i++) {
				for(int j = 0; j < input.cols(); j++) {
					double[] awnsPix = awns.get(i, j);
					double[] binarizedPix = binarized.get(i, j);
					
					//Вычитание
					if(awnsPix[0] == 0 && binarizedPix[0] != 0) {
						// Body is what is lit in the binarized ear but not in the awn mask.
						output.put(i, j, new byte[] {-1});
					}
				}
			}
			
			Imgcodecs.imwrite(new File(outFile.getParentFile(), "body_" + outFile.getName()).getCanonicalPath(), output);
		}
	}
	
	
	
	/*Метод для извлечения остей колоса по маске тела*/
	public static void extractAwnsFromAllEarImprint() throws IOException {
		
		//Загружаем список файлов
		for(Pair<File,File> pair : FileUtilities.flatlyDefineOutputsByInputs(DefaultFilesAndDirs.inputDir, DefaultFilesAndDirs.outputDir)) {
			File inputFile = pair.getLeft();
			File outFile = pair.getRight();
			File markedFile  = new File(new File(inputFile.getParentFile(), "marked"), FilenameUtils.getBaseName(inputFile.getName()) + ".png");
			File bodyFile  = new File(new File(inputFile.getParentFile(), "marked"), "body_" + FilenameUtils.getBaseName(inputFile.getName()) + ".png");
			System.out.println("File: " + inputFile.getName());
			
			//Получаем данные
			Mat input = Imgcodecs.imread(inputFile.getCanonicalPath());
			Mat marked = Imgcodecs.imread(markedFile.getCanonicalPath());
			Mat body = Imgcodecs.imread(bodyFile.getCanonicalPath());
			
			// Sized from marked, while the loop runs over input's size, so both images must match.
			Mat output = Mat.zeros(marked.rows(), marked.cols(), CvType.CV_8UC1);
			
			for(int i = 0; i < input.rows(); i++) {
				for(int j = 0; j < input.cols(); j++) {
					double[] markedPix = marked.get(i, j);
					double[] bodyPix = body.get(i, j);
					
					//Вычитание
					if(markedPix[0] != 0 && bodyPix[0] == 0) {
						// Awns are what is lit in the marked ear but not in the body mask.
						output.put(i, j, new byte[] {-1});
					}
				}
			}
			
			Imgcodecs.imwrite(new File(outFile.getParentFile(), "awns_" + outFile.getName()).getCanonicalPath(), output);
		}
	}
	
	
	/*Заливка области по маске заданным цветом*/
	public static void fillByMask() throws IOException {
		
		//Загружаем список файлов
		for(Pair<File,File> pair : FileUtilities.flatlyDefineOutputsByInputs(DefaultFilesAndDirs.inputDir, DefaultFilesAndDirs.outputDir)) {
			File inputFile = pair.getLeft();
			File outFile = pair.getRight();
			// The mask comes from a "mask" folder, not "marked".
			File maskFile  = new File(new File(inputFile.getParentFile(), "mask"), "awns_" + FilenameUtils.getBaseName(inputFile.getName()) + ".png");
			System.out.println("File: " + inputFile.getName());
			
			//Получаем данные
			Mat input = Imgcodecs.imread(inputFile.getCanonicalPath());
			Mat marked = Imgcodecs.imread(maskFile.getCanonicalPath());
			
			for(int i = 0; i < input.rows(); i++) {
				for(int j = 0; j < input.cols(); j++) {
					double[] maskPix = marked.get(i, j);
					if(maskPix[0] != 0) {
						// Writes in place into input as B, G, R bytes, so only masked pixels
						// change in the saved image.
						input.put(i, j, new byte[] {(byte) 0xAA, (byte) 0x82, (byte) 0x32});
					}
				}
			}
			
			
			// Saved under the output file's own name, replacing any earlier file there.
			Imgcodecs.imwrite(new File(outFile.getParentFile(), outFile.getName()).getCanonicalPath(), input);
		}
	}
	
	
	
	
	

}
