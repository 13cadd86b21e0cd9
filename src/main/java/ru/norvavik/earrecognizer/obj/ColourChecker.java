package ru.norvavik.earrecognizer.obj;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.main.DefaultFilesAndDirs;

//класс для распознавания колор-чекер таблички на изображении
public class ColourChecker {

    // прямоугольник, в который вписана колор-чекер табличка
    private Rect rect = null;


    /**
     * Matches two templates against img and keeps the rectangle of the one with the higher raw
     * score. Ties go to templB.
     */
    public ColourChecker(Mat img) {
        Mat templT = Imgcodecs.imread(DefaultFilesAndDirs.colourCheckerTemplateT.getAbsolutePath());
        Mat templB = Imgcodecs.imread(DefaultFilesAndDirs.colourCheckerTemplateB.getAbsolutePath());

        // The matchTemplate result is (W-w+1)x(H-h+1). For example, 640-700+1 = -59 means the
        // template is wider than the image.
        int result_colsT = img.cols() - templT.cols() + 1;
        int result_rowsT = img.rows() - templT.rows() + 1;

        if (result_colsT <= 0 || result_rowsT <= 0) // если шаблон не поместится на исходное изображение
        {
            do {                                    // уменьшаем шаблон, пока не поместится
                // Each pass scales both sides to 90%, so 700x500 becomes 630x450. The loop repeats
                // until both sides fit.
                Imgproc.resize(templT, templT, new Size(templT.cols() * 0.9, templT.rows() * 0.9));
                result_colsT = img.cols() - templT.cols() + 1;
                result_rowsT = img.rows() - templT.rows() + 1;
            } while (result_colsT <= 0 || result_rowsT <= 0);
        }
        // матрица результатов сопоставления шаблона с изображением
        Mat resultT = new Mat(result_rowsT, result_colsT, CvType.CV_32FC1);


        int result_colsB = img.cols() - templB.cols() + 1;
        int result_rowsB = img.rows() - templB.rows() + 1;

        if (result_colsB <= 0 || result_rowsB <= 0) // если шаблон не поместится на исходное изображение
        {
            do {                                    // уменьшаем шаблон, пока не поместится
                Imgproc.resize(templB, templB, new Size(templB.cols() * 0.9, templB.rows() * 0.9));
                result_colsB = img.cols() - templB.cols() + 1;
                result_rowsB = img.rows() - templB.rows() + 1;
            } while (result_colsB <= 0 || result_rowsB <= 0);
        }
        // матрица результатов сопоставления шаблона с изображением
        Mat resultB = new Mat(result_rowsB, result_colsB, CvType.CV_32FC1);


        //сопоставление входного изображения и шаблона + запись в матрицу результатов
        Imgproc.matchTemplate(img, templT, resultT, Imgproc.TM_CCOEFF);
        Imgproc.matchTemplate(img, templB, resultB, Imgproc.TM_CCOEFF);


        //получение максимальных и минимальных значений из матрицы результатов
        Core.MinMaxLocResult mmrT = Core.minMaxLoc(resultT);
        Core.MinMaxLocResult mmrB = Core.minMaxLoc(resultB);


        Mat result = null;
        int templCols = 0;
        int templRows = 0;

        // Raw TM_CCOEFF maxima are compared here because after NORM_MINMAX every result peaks at
        // 1. This choice must come before normalizing.
        if(mmrT.maxVal > mmrB.maxVal) {
            result = resultT;
            templCols = templT.cols();
            templRows = templT.rows();
        } else {
            result = resultB;
            templCols = templB.cols();
            templRows = templB.rows();
        }

        //нормализация матрицы результатов
        Core.normalize(result, result, 0, 1, Core.NORM_MINMAX, -1, new Mat());


        //получение максимальных и минимальных значений из матрицы результатов
        Core.MinMaxLocResult mmr = Core.minMaxLoc(result);


        //точка с максимальным значением, в которую вписываем прямоугольник
        Point matchLoc = mmr.maxLoc;


        // прямоугольник, вписываемый в колорчекер табличку
        rect = new Rect(matchLoc, new Point(matchLoc.x + templCols, matchLoc.y + templRows));


        //освобождение ресурсов
        resultT.release();
        resultB.release();
        templT.release();
        templB.release();
    }


    public Rect getRect() {
        return rect;
    }
}
