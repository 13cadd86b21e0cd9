/*
 * Static helpers that render one analysed ear image into PNG files written beside the result file
 * from the OpUnit, each named after that file's base name plus a fixed suffix. drawImages writes
 * an annotated copy of the input, a quadrangle diagram with a roundness label, and a radial-model
 * diagram. drawCMark and drawBMasks write a flat colour-coded marking and single-channel masks.
 * markSpikeletsWithROI reads a point ROI stored beside the source image and stamps one circle or
 * rotated ellipse per point onto a colour marking and a mask. OpenCV Mats are native memory, so
 * most working Mats are released right after they are written.
 */
package ru.norvavik.earrecognizer.main;

import ij.gui.PointRoi;
import ij.gui.Roi;
import ij.io.RoiDecoder;

import java.awt.Polygon;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.math3.util.Precision;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.models.Quadrangle;
import ru.norvavik.earrecognizer.models.RadialModel;
import ru.norvavik.earrecognizer.obj.EarCarcass;
import ru.norvavik.earrecognizer.obj.Vector;
import ru.norvavik.imgproc.workspace.AppParam;
import ru.norvavik.imgproc.workspace.OpUnit;
import ru.norvavik.recognition.functions.Channel;
import ru.norvavik.recognition.functions.ContourFunctions;
import ru.norvavik.recognition.functions.GeometricFunctions;
import ru.norvavik.recognition.functions.MatFunctions;

import smirnov.colorchecker.ColorChecker;

public class Visualization {
    
    /**
     * Shared two-decimal formatter for text drawn on images, e.g. 0.8567 becomes "0.86".
     */
    private static final DecimalFormat drawDF;

    static {
        // Starts from the default locale's symbols but forces '.' as the decimal separator, so
        // drawn numbers never pick up a locale comma.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        otherSymbols.setGroupingSeparator(',');
        drawDF = new DecimalFormat("0.00", otherSymbols);
    }
    
    /**
     * Writes three PNGs (_output, _quadrangle, _radial). The input Mat is cloned before drawing,
     * so it is left unchanged. checker may be null, but ear, both quadrangles and radialModel are
     * dereferenced and must be non-null.
     */
    public static void drawImages(
            Mat inputImg, 
            OpUnit opUnit, 
            ColorChecker checker,
            EarCarcass ear, 
            Quadrangle leftQuadrangle, Quadrangle rightQuadrangle, 
            RadialModel radialModel,
            double mmPerPix
    ) throws IOException {
            
        // Output names come from the result file's directory and extension-less name, e.g.
        // "out/img1.csv" gives "out/img1_output.png".
        File outputFile = opUnit.resultFile();
        
        //## redraw input image
        Mat outputImg = inputImg.clone();
        
        //Рисование цветового эталона
        if (checker != null) checker.colorPrint(outputImg);
        
        ear.colorPrint(outputImg, true, false, true, false, false, true, false);
        // Uses the canonical path here, which can itself throw IOException, while the later writes
        // use the absolute path.
        Imgcodecs.imwrite(new File(
                outputFile.getParent(),
                FilenameUtils.getBaseName(outputFile.getName()) + "_output.png"
            ).getCanonicalPath(),
            outputImg
        );
        // Frees the native buffer now rather than waiting for garbage collection.
        outputImg.release();
        
        //## draw quadrangles
        Mat quadrangleOutputImg = new Mat(new Size(2600, 1700), CvType.CV_8UC3);
        // White 2600x1700 canvas; its 3-channel type is fixed and does not follow the input image.
        quadrangleOutputImg.setTo(new Scalar(255, 255, 255));
        // Both quadrangles share one anchor, (1300, 1275) from integer division 1700/4*3, and
        // differ only in the third argument, -1 for left and 1 for right.
        leftQuadrangle.draw(quadrangleOutputImg, new Point(quadrangleOutputImg.cols()/2, quadrangleOutputImg.rows()/4*3), -1, mmPerPix);
        rightQuadrangle.draw(quadrangleOutputImg, new Point(quadrangleOutputImg.cols()/2, quadrangleOutputImg.rows()/4*3), 1, mmPerPix);
        // Label origin is x = 1300 - 1300/5.5 - 300 ≈ 763.6 and y = 1275 - 790 = 485, drawn in
        // black at font scale 4 and thickness 2.
        Imgproc.putText(
                quadrangleOutputImg, 
                "Roundness: " + drawDF.format(ContourFunctions.roundness(ear.getBodyContour())),
                new Point(
                        quadrangleOutputImg.cols()/2 - ((quadrangleOutputImg.cols()/2)/5.5) - 300, 
                       (quadrangleOutputImg.rows()/4*3 - 790)
                ), 
                Imgproc.FONT_HERSHEY_PLAIN,
                4, //NormalizedFontScale
                new Scalar(0, 0, 0), 
                2
        );
        Imgcodecs.imwrite(
                new File(outputFile.getParent(), FilenameUtils.getBaseName(outputFile.getName()) + "_quadrangle.png").getAbsolutePath(), 
                quadrangleOutputImg
        );
        quadrangleOutputImg.release();
        
        //= draw radialModel ==
        Mat radialOutputImg = new Mat(new Size(1700, 1000), inputImg.type());
        // Unlike the quadrangle canvas, this one takes the input image's type.
        radialOutputImg.setTo(new Scalar(255, 255, 255));
        // Anchor is (850, 800), from 1000/5*4 = 800; 300 is passed as the model's drawing
        // parameter.
        radialModel.draw(radialOutputImg, new Point(radialOutputImg.cols()/2, radialOutputImg.rows()/5*4) , 300);
        Imgcodecs.imwrite(
                new File(outputFile.getParent(), FilenameUtils.getBaseName(outputFile.getName()) + "_radial.png").getAbsolutePath(),
                radialOutputImg
        );
        radialOutputImg.release();
        
    }
    
    
    /**
     * Writes _cmark.png, a flat colour-coded copy of the scene. checker is used without a null
     * check here.
     */
    public static void drawCMark (
            Mat inputImg, 
            OpUnit opUnit, 
            ColorChecker checker, 
            EarCarcass ear
    ) throws IOException {
        
        File outputFile = opUnit.resultFile();
        
        //## create color marking
        Mat colorMarkedImg = new Mat(inputImg.size(), inputImg.type());
        // Layers are painted in order: background, then the checker, then the ear, so later fills
        // overwrite earlier ones where they overlap.
        colorMarkedImg.setTo(MarkingColors.backgroundColor);
        checker.fill(colorMarkedImg, MarkingColors.ColorCheckerColor);
        ear.colorMarking(colorMarkedImg);
        Imgcodecs.imwrite(
                new File(outputFile.getParent(), FilenameUtils.getBaseName(outputFile.getName()) + "_cmark.png").getAbsolutePath(),
                colorMarkedImg
        );
        colorMarkedImg.release();
    }
    
    
    /**
     * Writes four single-channel masks: checker, ear body, awns, and their union.
     */
    public static void drawBMasks (
            Mat inputImg, 
            OpUnit opUnit, 
            ColorChecker checker, 
            EarCarcass ear
    ) throws IOException {
        
        File outputFile = opUnit.resultFile();
        
        //Mask of color checker
        Mat checkerMask = Mat.zeros(inputImg.size(), CvType.CV_8UC1);
        // Paints 255 over the zeroed mask wherever the checker lies.
        checker.fill(checkerMask, new Scalar(255.0));
        Imgcodecs.imwrite(
                new File(outputFile.getParent(), FilenameUtils.getBaseName(outputFile.getName()) + "_checkerMask.png").getAbsolutePath(),
                checkerMask
        );
        checkerMask.release();
        
        //Mask of wheat ear body
        Mat earBodyMask = ear.getBody().getMask();
        Imgcodecs.imwrite(
                new File(outputFile.getParent(), FilenameUtils.getBaseName(outputFile.getName()) + "_bodyMask.png").getAbsolutePath(),
                earBodyMask
        );
        
        //Mask of wheat ear awns
        Mat earAwnsMask = ear.getAwns().getMask();
        Imgcodecs.imwrite(
                new File(outputFile.getParent(), FilenameUtils.getBaseName(outputFile.getName()) + "_awnsMask.png").getAbsolutePath(),
                earAwnsMask
        );
        
        //Mask of wheat ear body + awns
        Mat wholeEarMask = Mat.zeros(inputImg.size(), CvType.CV_8UC1);
        // The union needs the body and awn masks to share size and type, as bitwise_or requires.
        Core.bitwise_or(earBodyMask, earAwnsMask, wholeEarMask);
        Imgcodecs.imwrite(
                new File(outputFile.getParent(), FilenameUtils.getBaseName(outputFile.getName()) + "_earMask.png").getAbsolutePath(), 
                wholeEarMask
        );
        wholeEarMask.release();
    }
    
    
    /**
     * Reads "<source name>.roi" from the source image's directory and writes a colour marking and
     * a binary mask with one mark per ROI point. Errors inside the try block are printed rather
     * than thrown, and in that case no files are written.
     */
    public static void markSpikeletsWithROI (
            Mat inputImg, 
            OpUnit opUnit, 
            AppParam appParam, 
            ColorChecker checker, 
            EarCarcass ear, 
            boolean byEllipse
            
    ) throws IOException {
            
        // The ROI is looked up beside the source image, but outputs go beside the result file.
        File inputFile = opUnit.srcFile(), outputFile = opUnit.resultFile();
        
        // Receives 255 wherever a mark is drawn, matching the shapes on the colour marking.
        Mat spikeletsMask = Mat.zeros(inputImg.size(), CvType.CV_8UC1); //byte-array Mat
        
        Mat colorMarkedImg = new Mat(inputImg.size(), inputImg.type());
        colorMarkedImg.setTo(MarkingColors.backgroundColor);
        checker.fill(colorMarkedImg, MarkingColors.ColorCheckerColor);
        ear.colorMarking(colorMarkedImg);
        
        // The square root of the per-pixel area gives a length per pixel, which is used to turn
        // the millimetre mark sizes in appParam into pixels.
        double mmPerPix = Math.sqrt(checker.pixelArea());
        
        // Sizes in pixels, clamped to at least 1 and truncated: 6 mm at 0.1 mm/px gives 60 px, and
        // any ratio up to 1 gives 1.
        int 
                spikeletMarkHeight  = (int) ((appParam.spikeletCMarkHeight/mmPerPix <= 1) ? 1 : (appParam.spikeletCMarkHeight/mmPerPix)), 
                spikeletMarkWidth   = (int) ((appParam.spikeletCMarkWidth/mmPerPix  <= 1) ? 1 : (appParam.spikeletCMarkWidth/mmPerPix));
        try {
            // For example, "img1.jpg" maps to "img1.roi".
            File roiFile = new File(inputFile.getParentFile(), FilenameUtils.removeExtension(inputFile.getName()) + ".roi");
            if (roiFile.exists()) {
                RoiDecoder   roiD           = new RoiDecoder(roiFile.getCanonicalPath()); // загрузкка файла для чтения ROI
                Roi                 roi     = roiD.getRoi();
                // Any ROI that is not a point ROI fails this cast; the ClassCastException is
                // reported by the catch below.
                PointRoi            point   = (PointRoi) roi;
                Polygon             polygon = point.getPolygon(); 
                int[] 
                        xcoordinates        = polygon.xpoints, 
                        ycoordinates        = polygon.ypoints;
                // One colour per ROI counter; point.getCounter(i) indexes this array, so each
                // point's counter must be below colorsNumber.
                int     colorsNumber        = point.getCounters().length;
                Scalar[]colors              = MatFunctions.generateColorSequence(new Scalar(255, 0, 255), 100, colorsNumber, Channel.G);

                for (int i = 0; i < xcoordinates.length; i++) {
                    
                    if (!byEllipse) {
                        
                        // The radius is (height + width)/10 in integer pixels, raised to 4 when it
                        // is 3 or less: 60 and 30 give 9, while 20 and 10 give 3, which becomes 4.
                        int spikeletMarkSize = (spikeletMarkHeight + spikeletMarkWidth)/10;
                        
                        //отрисовать на изображении на месте колоска кружок определённого цвета
                        Imgproc.circle(
                                //изображение, на котором рисуется
                                colorMarkedImg,
                                //центр круга
                                new Point(xcoordinates[i], ycoordinates[i]),
                                //радиус круга
                                (spikeletMarkSize > 3) ? spikeletMarkSize : 4,
                                //цвет колоска
                                colors[point.getCounter(i)],
                                //отрисовать залитую фигуру
                                -1
                        );
                        //отрисовать на маске на месте колоска кружок
                        Imgproc.circle(
                                //изображение, на котором рисуется
                                spikeletsMask,
                                //центр круга
                                new Point(xcoordinates[i], ycoordinates[i]),
                                //радиус круга
                                (spikeletMarkSize > 3) ? spikeletMarkSize : 4,
                                //цвет колоска
                                new Scalar(255),
                                //отрисовать залитую фигуру
                                -1
                        );
                    }
                    else {
                        
                        Point ellipseCenter = new Point(xcoordinates[i], ycoordinates[i]);
                        // Angle in degrees from calculateSeedAngle; it is negated when passed to
                        // ellipse.
                        double angle;

                        //calculate angle of the rotation of ellipse
                        
                        angle = calculateSeedAngle(ear.getStemLine(), ellipseCenter, appParam.spikeletCMarkHeight, mmPerPix);
                            
                        //отрисовать на изображении на месте колоска эллипс определённого цвета
                        Imgproc.ellipse(
                                //изображение, на котором рисуется
                                colorMarkedImg,
                                //центр эллипса
                                ellipseCenter,
                                //полуоси эллипса
                                new Size(
                                        spikeletMarkHeight/2, 
                                        spikeletMarkWidth/2
                                ),
                                //угол поворота эллипса
                                -angle,
                                //угол, с которого начинается рисование дуги
                                0, 
                                //угол, на котором заканчивается рисование дуги
                                360,
                                //цвет колоска
                                colors[point.getCounter(i)],
                                //отрисовать залитую фигуру
                                -1
                        );
                        //отрисовать на маске на месте колоска эллипс
                        Imgproc.ellipse(
                                //изображение, на котором рисуется
                                spikeletsMask,
                                //центр эллипса
                                ellipseCenter,
                                //полуоси эллипса
                                new Size(
                                        spikeletMarkHeight/2, 
                                        spikeletMarkWidth/2
                                ),
                                //угол поворота эллипса
                                -angle,
                                //угол, с которого начинается рисование дуги
                                0, 
                                //угол, на котором заканчивается рисование дуги
                                360,
                                //цвет колоска
                                new Scalar(255),
                                //отрисовать залитую фигуру
                                -1
                        );
                    }
                    
                }

                // Suffixes encode the mark sizes in millimetres. The circle mode uses (height +
                // width)/10 rounded to one decimal, e.g. 6 and 3 give "_spcm_0.9.png". The ellipse
                // mode appends both raw values.
                String cmSuffix, maskSuffix;
                if (!byEllipse) {
                    String sizePostfix = Double.toString(Precision.round((appParam.spikeletCMarkHeight + appParam.spikeletCMarkWidth)/10.,1));
                    cmSuffix = "_spcm_" + sizePostfix + ".png";
                    maskSuffix = "_spmk_" + sizePostfix + ".png";
                }
                else {
                    cmSuffix = "_spcmel_" + appParam.spikeletCMarkHeight + "_" + appParam.spikeletCMarkWidth + ".png";
                    maskSuffix = "_spmkel_" + appParam.spikeletCMarkHeight + "_" + appParam.spikeletCMarkWidth + ".png";
                }
                // Reached only when the ROI file exists and every point was drawn without an
                // exception.
                Imgcodecs.imwrite(
                        new File(outputFile.getParent(), FilenameUtils.getBaseName(outputFile.getName()) + cmSuffix).getAbsolutePath(), 
                        colorMarkedImg
                );
                Imgcodecs.imwrite(
                        new File(outputFile.getParent(), FilenameUtils.getBaseName(outputFile.getName()) + maskSuffix).getAbsolutePath(), 
                        spikeletsMask
                );
            }
            else System.err.println("ROI file not found.");
            
            
        }
        catch (Exception ex) {
            // Only the exception message is printed; the operation continues without output files.
            System.err.println("ROI color marking error: " + ex.getMessage());
        }
        finally {
            // Runs on every path, including a missing ROI file and caught errors, so both Mats are
            // always freed.
            colorMarkedImg.release();
            spikeletsMask.release();
        }
        
    }
    
    /**
     * Chooses the stem segment whose two endpoints have the smallest summed distance to p, then
     * measures p's distance d to that segment. If d exceeds half the mark length the result is 0°.
     * Otherwise it returns acos(d/half) in degrees on the side where position() is positive, and
     * 180 minus that on the other side. With half = 30 px and d = 15, that is 60° or 120°; d = 0
     * gives 90°. An empty stemLine makes Collections.min throw NoSuchElementException.
     */
    private static double calculateSeedAngle(List<Vector> stemLine, final Point p, float spikeletCMarkHeight, double mmPerPix) { 
        //calculate angle of the rotation of ellipse
        //find nearest segment from stem line for marking point
        Vector nearestStemSigment = Collections.min(stemLine, new Comparator <Vector>() {
            @Override
            public int compare(Vector o1, Vector o2) {
                // The summed endpoint distance is a proxy for nearness, not the true perpendicular
                // distance.
                double
                        o1ToPDist =  GeometricFunctions.distance(o1.point1(), p) + GeometricFunctions.distance(o1.point2(), p),
                        o2ToPDist =  GeometricFunctions.distance(o2.point1(), p) + GeometricFunctions.distance(o2.point2(), p);
                // Ties return 0, so Collections.min keeps the earlier segment.
                if (o1ToPDist < o2ToPDist) return -1;
                if (o1ToPDist > o2ToPDist) return 1;
                else return 0;
            }
        });

        double
                fromPointToLineDist = GeometricFunctions.distance(p, nearestStemSigment),
                halfOfEstimatedMarkingSeedLength = (spikeletCMarkHeight/mmPerPix)/2;

        // Beyond half the mark length, acos would get an argument above 1.
        if (fromPointToLineDist > halfOfEstimatedMarkingSeedLength) return 0;
        else {
            if (GeometricFunctions.position(p, nearestStemSigment) > 0) return Math.acos(fromPointToLineDist/halfOfEstimatedMarkingSeedLength)*180./Math.PI;
            else return 180 - Math.acos(fromPointToLineDist/halfOfEstimatedMarkingSeedLength)*180./Math.PI;
        }
    }
}
