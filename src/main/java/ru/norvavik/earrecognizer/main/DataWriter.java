/*
 * Writes per-image ear measurements as rows of five semicolon-separated CSV files in one output
 * directory: general shape metrics, profile line lengths, quadrangle model parameters, radial
 * lengths and color descriptors. On its first call, getInstance opens all five files, writes their
 * header rows and keeps one shared instance, which later calls return. Each write method appends
 * one row that starts with the image file name. Pixel lengths are converted with mmPerPix and
 * pixel areas with its square, numbers are formatted to six decimals, and the row is flushed at
 * once. close() shuts all five files.
 */
package ru.norvavik.earrecognizer.main;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;

import ru.norvavik.earrecognizer.models.Quadrangle;
import ru.norvavik.earrecognizer.models.RadialModel;
import ru.norvavik.earrecognizer.obj.Circle;
import ru.norvavik.earrecognizer.obj.EarCarcass;
import ru.norvavik.recognition.functions.ContourFunctions;
import ru.norvavik.recognition.functions.GeometricFunctions;
import ru.norvavik.util.Pair;

public class DataWriter {
    
    /**
     * Delimiter for every data row and for the color header. The other header strings below spell
     * ';' literally, so changing this constant alone would leave those headers out of step with
     * their rows.
     */
    private static final String SEPARATOR = ";";
    
    private static DataWriter instance = null;
    /**
     * Always prints six fractional digits, so 1.5 becomes "1.500000". DecimalFormat takes its
     * decimal mark from the default locale, so the mark in the files depends on where the program
     * runs.
     */
    public static final DecimalFormat csvDF = new DecimalFormat("0.000000");
    /**
     * Each writer owns one CSV file. Rows are written only inside methods synchronized on this
     * instance and on that writer, so rows from different threads do not interleave.
     */
    private PrintWriter commonResultsWriter, profileResultsWriter, quadrangleResultsWriter, radialResultsWriter, colorDescriptorsWriter;

    /**
     * Private so the writers can only be set up through getInstance, which fills every field
     * before the instance is published.
     */
    private DataWriter() {}
    
    /**
     * The directory and prefix are used only on the first successful call, and later calls return
     * the existing instance whatever they pass. Because instance is assigned only after all five
     * files are opened, a FileNotFoundException leaves it null and the next call tries again.
     */
    public static DataWriter getInstance(File outputImgsDir, String outputFilesPrefix) throws FileNotFoundException, UnsupportedEncodingException{
        if (instance == null) {
            DataWriter newInstance = new DataWriter();
            
            // The file name is the prefix followed by a fixed suffix, so prefix "run1_" yields
            // "run1_commonResults.csv" inside outputImgsDir. An existing file of that name is
            // truncated by PrintWriter.
            newInstance.commonResultsWriter = new PrintWriter(new File(outputImgsDir, outputFilesPrefix + "commonResults.csv"), "UTF-8");
            newInstance.profileResultsWriter = new PrintWriter(new File(outputImgsDir, outputFilesPrefix + "profileResults.csv"), "UTF-8");
            newInstance.quadrangleResultsWriter = new PrintWriter(new File(outputImgsDir, outputFilesPrefix + "quadrangleResults.csv"), "UTF-8");
            newInstance.radialResultsWriter = new PrintWriter(new File(outputImgsDir, outputFilesPrefix + "radialResults.csv"), "UTF-8");
            newInstance.colorDescriptorsWriter = new PrintWriter(new File(outputImgsDir, outputFilesPrefix + "colorDescriptors.csv"), "UTF-8");
            
            // Eleven named columns follow the file name, in the same order writeCommonData prints
            // them. The header ends with a separator but data rows do not.
            newInstance.commonResultsWriter.println("File name"
                        + ";Stem length"
                        + ";Perimeter"
                        + ";Ear area"
                        + ";Awns area"
                        + ";Circularity index"
                        + ";Roundness"
                        + ";Solidity"
                        + ";Rugosity"
                        + ";Maximum Inscribed/Minimum Circumscribed"
                        + ";Maximum Inscribed Circle/Equivalent-Area Circle"
                        + ";");
            // Flushing here puts the header on disk even if processing later stops before any row
            // is written.
            newInstance.commonResultsWriter.flush();
            
            // Only the file-name column is named, because the number of profile columns depends on
            // how many profile lines each image yields.
            newInstance.profileResultsWriter.println("File name;");
            newInstance.profileResultsWriter.flush();
            
            // Columns ending in u take the left quadrangle and those ending in b take the right
            // one. Counting gives 1 + 16 + 16 + 1 + 3 = 37 names, which matches the 37 values
            // writeQuadrangleData prints per row.
            newInstance.quadrangleResultsWriter.println("File name"
                        + ";xu1;xu2;xu3;yu1;yu2;"
                        + "au1;au2;au3;tu1;tu2;tu3;Su1;Su2;Su3;Su;yum;"
                        + "xb1;xb2;xb3;yb1;yb2;ab1;ab2;ab3;tb1;tb2;tb3;Sb1;Sb2;Sb3;Sb;ybm;"
                        + "L;"
                        + "AIx2;AIy2;AIxy2;");
            newInstance.quadrangleResultsWriter.flush();
            
            // As with profiles, only the file name is named, because the number of radial lengths
            // per row comes from the model.
            newInstance.radialResultsWriter.println("File name;");
            newInstance.radialResultsWriter.flush();
            
            colorDescriptorsHeader(newInstance.colorDescriptorsWriter);
            
            // Published last, so no caller ever receives an instance with unopened writers or
            // missing headers.
            instance = newInstance;
            return newInstance;
        }
        return instance;
    }
    
    /**
     * Builds the wide color header in the exact order writeColorDescriptors prints values. Each of
     * the four color spaces gets 3 mean columns, 64 GCH4 columns, 512 GCH8 columns, 12 × 3 = 36
     * layout columns, 3 × 5 = 15 dominant-color columns and 1 coherency column, which is 631
     * columns. That makes 4 × 631 + 1 = 2525 columns including the file name.
     */
    private static void colorDescriptorsHeader(PrintWriter writer){
        List<String> columnNames = new LinkedList<>();
        columnNames.add("File name");
        
        columnNames.add("RGB_meanColor_R");
        columnNames.add("RGB_meanColor_G");
        columnNames.add("RGB_meanColor_B");
        // Counts here and below must match the number of values produced by the matching
        // descriptor, or every later column of the row shifts.
        for (int i = 0; i < 64; i++) {
            columnNames.add("RGB_GCH4_" + (i + 1));
        }
        for (int i = 0; i < 512; i++) {
            columnNames.add("RGB_GCH8_" + (i + 1));
        }
        for (int i = 0; i < 12; i++) {
            columnNames.add("RGB_colorLayout_R_" + (i + 1));
            columnNames.add("RGB_colorLayout_G_" + (i + 1));
            columnNames.add("RGB_colorLayout_B_" + (i + 1));
        }
        for (int i = 0; i < 3; i++) {
            columnNames.add("RGB_dominantColor_R_" + (i + 1));
            columnNames.add("RGB_dominantColor_G_" + (i + 1));
            columnNames.add("RGB_dominantColor_B_" + (i + 1));
            columnNames.add("RGB_dominantColor_percent_" + (i + 1));
            columnNames.add("RGB_dominantColor_variance_" + (i + 1));
        }
        columnNames.add("RGB_dominantColor_spatialCoherency");
        
        columnNames.add("HSV_meanColor_H");
        columnNames.add("HSV_meanColor_S");
        columnNames.add("HSV_meanColor_V");
        for (int i = 0; i < 64; i++) {
            columnNames.add("HSV_GCH4_" + (i + 1));
        }
        for (int i = 0; i < 512; i++) {
            columnNames.add("HSV_GCH8_" + (i + 1));
        }
        for (int i = 0; i < 12; i++) {
            columnNames.add("HSV_colorLayout_H_" + (i + 1));
            columnNames.add("HSV_colorLayout_S_" + (i + 1));
            columnNames.add("HSV_colorLayout_V_" + (i + 1));
        }
        for (int i = 0; i < 3; i++) {
            columnNames.add("HSV_dominantColor_H_" + (i + 1));
            columnNames.add("HSV_dominantColor_S_" + (i + 1));
            columnNames.add("HSV_dominantColor_V_" + (i + 1));
            columnNames.add("HSV_dominantColor_persent_" + (i + 1));
            columnNames.add("HSV_dominantColor_variance_" + (i + 1));
        }
        columnNames.add("HSV_dominantColor_spatialCoherency");
        
        columnNames.add("Lab_meanColor_L");
        columnNames.add("Lab_meanColor_a");
        columnNames.add("Lab_meanColor_b");
        for (int i = 0; i < 64; i++) {
            columnNames.add("Lab_GCH4_" + (i + 1));
        }
        for (int i = 0; i < 512; i++) {
            columnNames.add("Lab_GCH8_" + (i + 1));
        }
        for (int i = 0; i < 12; i++) {
            columnNames.add("Lab_colorLayout_L_" + (i + 1));
            columnNames.add("Lab_colorLayout_a_" + (i + 1));
            columnNames.add("Lab_colorLayout_b_" + (i + 1));
        }
        for (int i = 0; i < 3; i++) {
            columnNames.add("Lab_dominantColor_L_" + (i + 1));
            columnNames.add("Lab_dominantColor_a_" + (i + 1));
            columnNames.add("Lab_dominantColor_b_" + (i + 1));
            columnNames.add("Lab_dominantColor_persent_" + (i + 1));
            columnNames.add("Lab_dominantColor_variance_" + (i + 1));
        }
        columnNames.add("Lab_dominantColor_spatialCoherency");
        
        columnNames.add("YCrCb_meanColor_Y");
        columnNames.add("YCrCb_meanColor_Cr");
        columnNames.add("YCrCb_meanColor_Cb");
        for (int i = 0; i < 64; i++) {
            columnNames.add("YCrCb_GCH4_" + (i + 1));
        }
        for (int i = 0; i < 512; i++) {
            columnNames.add("YCrCb_GCH8_" + (i + 1));
        }
        for (int i = 0; i < 12; i++) {
            columnNames.add("YCrCb_colorLayout_Y_" + (i + 1));
            columnNames.add("YCrCb_colorLayout_Cr_" + (i + 1));
            columnNames.add("YCrCb_colorLayout_Cb_" + (i + 1));
        }
        for (int i = 0; i < 3; i++) {
            columnNames.add("YCrCb_dominantColor_Y_" + (i + 1));
            columnNames.add("YCrCb_dominantColor_Cr_" + (i + 1));
            columnNames.add("YCrCb_dominantColor_Cb_" + (i + 1));
            columnNames.add("YCrCb_dominantColor_persent_" + (i + 1));
            columnNames.add("YCrCb_dominantColor_variance_" + (i + 1));
        }
        columnNames.add("YCrCb_dominantColor_spatialCoherency");
        
        // Every name is followed by SEPARATOR, so the header line ends with a trailing ';'.
        for (String columnName : columnNames) {
            writer.print(columnName + SEPARATOR);
        }
        writer.println();
        writer.flush();
    }
    
    /**
     * Lengths are multiplied by mmPerPix and areas by its square, so an area of 10000 px at 0.1
     * mm/px is written as 100.000000. The four shape indices and two radius ratios are not scaled.
     */
    public synchronized void writeCommonData(String fileName, EarCarcass ear, double mmPerPix, MatOfPoint rectifiedContour) {
        synchronized(commonResultsWriter) {
            commonResultsWriter.print(fileName);
            commonResultsWriter.print(SEPARATOR + csvDF.format(ear.getStemLength() * mmPerPix));
            commonResultsWriter.print(SEPARATOR + csvDF.format(ear.getPerimeter() * mmPerPix));
            commonResultsWriter.print(SEPARATOR + csvDF.format(ear.getArea() * mmPerPix * mmPerPix));
            commonResultsWriter.print(SEPARATOR + csvDF.format(ear.getAwns().getAwnsValume() * mmPerPix * mmPerPix));
            // These indices are computed on rectifiedContour, while the length and area columns
            // above come from the ear object.
            commonResultsWriter.print(SEPARATOR + csvDF.format(ContourFunctions.circularityIndex(rectifiedContour)));
            commonResultsWriter.print(SEPARATOR + csvDF.format(ContourFunctions.roundness(rectifiedContour)));
            commonResultsWriter.print(SEPARATOR + csvDF.format(ContourFunctions.solidity(rectifiedContour)));
            commonResultsWriter.print(SEPARATOR + csvDF.format(ContourFunctions.rugosity(rectifiedContour)));
            Circle minCircumscribed = ContourFunctions.getMinCircumscribedCircle(rectifiedContour);
            Circle maxInscribed = ContourFunctions.getMaxInscribedCircle(rectifiedContour);
            // The pixel area is kept here because the equivalent-area radius must be in the same
            // pixel units as the inscribed circle radius.
            double contourArea = ear.getArea();
            // This is the radius of a circle whose area equals the ear's area, r = sqrt(A/π), so A
            // = 314.159 px² gives r = 10 px.
            double equivalentAreaCircleRadius = Math.sqrt(contourArea / Math.PI);
            // A zero radius in either denominator gives an infinite or NaN double rather than an
            // exception, and that value is formatted into the row.
            commonResultsWriter.print(SEPARATOR + csvDF.format(maxInscribed.radius() / minCircumscribed.radius()));
            commonResultsWriter.print(SEPARATOR + csvDF.format(maxInscribed.radius() / equivalentAreaCircleRadius));
            commonResultsWriter.println();

            commonResultsWriter.flush();
        }
    }
    
    /**
     * Writes the file name, then every left line length, one empty column, then every right line
     * length. With two lines per side the row reads name;L1;L2;;R1;R2. Two empty lists give
     * "name;".
     */
    public synchronized void writeProfileData(String fileName, List<Pair<Pair<Point, Point>, Double>> leftProfileLines, List<Pair<Pair<Point, Point>, Double>> rightProfileLines, double mmPerPix) {
        synchronized(profileResultsWriter) {
            profileResultsWriter.print(fileName);
            String leftProfileResultsStr = "";
            String rightProfileResultsStr = "";
            // The loop is driven by the left list's size, so the right list must hold at least as
            // many entries or get throws IndexOutOfBoundsException.
            for (int linePairNum = 0; linePairNum < leftProfileLines.size(); linePairNum++) {
                // Only the endpoint pair of each entry is used, and its Double value is ignored.
                Pair<Point, Point> leftLine = leftProfileLines.get(linePairNum).getLeft();
                Pair<Point, Point> rightLine = rightProfileLines.get(linePairNum).getLeft();

                Point leftLineP1 = leftLine.getLeft();
                Point leftLineP2 = leftLine.getRight();
                Point rightLineP1 = rightLine.getLeft();
                Point rightLineP2 = rightLine.getRight();

                // The Euclidean length of the segment in pixels is converted to millimetres. The
                // string is built up and printed after the loop so left and right values stay in
                // separate blocks.
                leftProfileResultsStr += SEPARATOR + csvDF.format(GeometricFunctions.distance(leftLineP1, leftLineP2) * mmPerPix);
                rightProfileResultsStr += SEPARATOR + csvDF.format(GeometricFunctions.distance(rightLineP1, rightLineP2) * mmPerPix);
            }
            profileResultsWriter.print(leftProfileResultsStr + SEPARATOR);
            profileResultsWriter.print(rightProfileResultsStr);
            profileResultsWriter.println();
            profileResultsWriter.flush();
        }
    }
    
    /**
     * Values go in the header's u-then-b order. x, y and L are scaled once by mmPerPix, S values
     * are scaled by its square, and a and t values are written as they are.
     */
    public synchronized void writeQuadrangleData(String fileName, Quadrangle leftQuadrangle, Quadrangle rightQuadrangle, double mmPerPix) {
        synchronized(quadrangleResultsWriter) {
            quadrangleResultsWriter.print(fileName);
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.x1() * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.x2() * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.x3() * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.y1() * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.y2() * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.a1()));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.a2()));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.a3()));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.t1()));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.t2()));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.t3()));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.S1() * mmPerPix * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.S2() * mmPerPix * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.S3() * mmPerPix * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.S() * mmPerPix * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(leftQuadrangle.ym()* mmPerPix * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.x1() * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.x2() * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.x3() * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.y1() * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.y2() * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.a1()));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.a2()));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.a3()));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.t1()));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.t2()));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.t3()));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.S1() * mmPerPix * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.S2() * mmPerPix * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.S3() * mmPerPix * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.S() * mmPerPix * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(rightQuadrangle.ym()* mmPerPix * mmPerPix));
            // L is taken from the right quadrangle only and is scaled when printed below.
            double L = rightQuadrangle.L();
            // Each term is the squared left-right difference divided by the left value. For left x
            // = (10, 20, 40) and right x = (12, 20, 30) this gives 0.4 + 0 + 2.5 = 2.9. The terms
            // use raw pixel values and are printed without mmPerPix, and a zero left value yields
            // an infinite or NaN result.
            double AIx2 = ((Math.pow(leftQuadrangle.x1() - rightQuadrangle.x1(), 2) / leftQuadrangle.x1()) 
                            + (Math.pow(leftQuadrangle.x2()- rightQuadrangle.x2(), 2) / leftQuadrangle.x2()) 
                            + (Math.pow(leftQuadrangle.x3() - rightQuadrangle.x3(), 2) / leftQuadrangle.x3()));
            double AIy2 = ((Math.pow(leftQuadrangle.y1() - rightQuadrangle.y1(), 2) / leftQuadrangle.y1()) 
                            + (Math.pow(leftQuadrangle.y2()- rightQuadrangle.y2(), 2) / leftQuadrangle.y2()));
            // The sum of the x and y terms is written as a fourth column.
            double AIxy2 = AIx2 + AIy2;
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(L * mmPerPix));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(AIx2));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(AIy2));
            quadrangleResultsWriter.print(SEPARATOR + csvDF.format(AIxy2));
            quadrangleResultsWriter.println();
            quadrangleResultsWriter.flush();
        }
    }
    
    /**
     * Prints one column per radial length, in the order the model's list gives them, each
     * converted to millimetres. Rows may therefore differ in width between images.
     */
    public synchronized void writeRadialData(String fileName, RadialModel radialModel, double mmPerPix) {
        synchronized(radialResultsWriter) {
            radialResultsWriter.print(fileName);
            List<Double> radialsLengths = radialModel.getRadialsLengths();
            for (Double length : radialsLengths) {
                radialResultsWriter.print(SEPARATOR + csvDF.format(length * mmPerPix));
            }
            radialResultsWriter.println();
            radialResultsWriter.flush();
        }
    }
    
    /**
     * The print order (mean, GCH4, GCH8, layout, dominant for each of RGB, HSV, Lab and YCrCb)
     * must match colorDescriptorsHeader. Every value comes from cdBodyAdapter.
     */
    public synchronized void writeColorDescriptors(String fileName, ColorDescriptorsAdapter cdBodyAdapter, ColorDescriptorsAdapter cdAwnsAdapter){
        synchronized(colorDescriptorsWriter) {
            colorDescriptorsWriter.print(fileName);
            
            // Each descriptor is handed SEPARATOR to join its own values, and a leading SEPARATOR
            // joins it to the previous group.
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getMeanColorRGB().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getGch4RGB().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getGch8RGB().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getCldRGB().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getDcdRGB().toTsvCsvString(SEPARATOR));
            
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getMeanColorHSV().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getGch4HSV().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getGch8HSV().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getCldHSV().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getDcdHSV().toTsvCsvString(SEPARATOR));
            
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getMeanColorLab().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getGch4Lab().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getGch8Lab().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getCldLab().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getDcdLab().toTsvCsvString(SEPARATOR));
            
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getMeanColorYCrCb().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getGch4YCrCb().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getGch8YCrCb().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getCldYCrCb().toTsvCsvString(SEPARATOR));
            colorDescriptorsWriter.print(SEPARATOR + cdBodyAdapter.getDcdYCrCb().toTsvCsvString(SEPARATOR));

            colorDescriptorsWriter.println();
            colorDescriptorsWriter.flush();
        }
    }
    
    /**
     * PrintWriter.close flushes before closing. The static instance is not cleared, so a later
     * getInstance returns this same object with its closed writers.
     */
    public void close() {
        commonResultsWriter.close();
        profileResultsWriter.close();
        quadrangleResultsWriter.close();
        radialResultsWriter.close();
        colorDescriptorsWriter.close();
    }
}
