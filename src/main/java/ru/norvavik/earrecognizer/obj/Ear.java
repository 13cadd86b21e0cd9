package ru.norvavik.earrecognizer.obj;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

import ru.norvavik.earrecognizer.awns.Awns;
import ru.norvavik.earrecognizer.awns.AwnsRecognizer;
import ru.norvavik.earrecognizer.awns.Body;
import ru.norvavik.earrecognizer.main.WheatEarBinarization;
import ru.norvavik.math.EllipticFourierTransformer;
import ru.norvavik.util.Pair;

//класс колоса
public class Ear {

    protected Mat earImprint; //слепок колоса
    protected Awns awns; //ость
    protected Body body; //тело
    protected MatOfPoint bodyContour; //контур тела колоса, сглаженный преобразованием Фурье
    protected double perimeter; //периметр контура тела (в пикселях)
    protected double area; //площадь контура тела (в пикселях)
    protected double mmPerPix; //соотношение мм/пиксель


    /**
     * Instances come from EarBuilder. The constructor is protected so a subclass can hand its own
     * instance to build(Ear).
     */
    protected Ear() {}


    public Awns getAwns() {
        return awns;
    }
    public Body getBody() {
        return body;
    }
    public MatOfPoint getBodyContour() {
        return bodyContour;
    }
    public double getPerimeter() {
        return perimeter;
    }
    public double getArea() {
        return area;
    }



    //Builder класса (см "Паттерны проектирования")
    public static class EarBuilder {

        protected Mat inputImg; //исходное изображение с колосом (если распознавание по изображению, а не маске)
        protected Rect earRect; //прямоугольник, в который вписан колос
        protected double mmPerPix; //соотношение мм/пиксель

        protected Mat earImprint; //слепок колоса
        protected Awns awns; //ость
        protected Body body; //тело

        private boolean byMasks = false; //флаг включения/выключения опции создания колоса по маскам



        /**
         * Image mode: build derives the imprint, awns and body from the earRect region of
         * inputImg. mmPerPix goes to AwnsRecognizer.
         */
        public EarBuilder(Mat inputImg, Rect earRect, double mmPerPix) throws EarRecognizerException {
            this.inputImg = inputImg;
            this.earRect = earRect;
            this.mmPerPix = mmPerPix;
        }

        /**
         * Mask mode: the imprint, awns and body are used as given, and build skips binarization
         * and awn recognition.
         */
        public EarBuilder(Mat earImprint, Awns awns, Body body, double mmPerPix) {
            this.earImprint = earImprint;
            this.awns = awns;
            this.body = body;
            this.mmPerPix = mmPerPix;
            this.byMasks = true;
        }


        public Ear build() throws EarRecognizerException {
            return build(new Ear());
        }

        /**
         * Both branches end with the same contour smoothing and measurement, so perimeter and area
         * are comparable across modes.
         */
        protected Ear build(Ear ear) throws EarRecognizerException {
            if(!byMasks) { //если создаем колос по изображению, а не по маскам

                //получение слепка колоса
                ear.earImprint = (new WheatEarBinarization()).applyToRoi(inputImg, earRect);


                //получение остей и тела
                AwnsRecognizer awnsRecognizer = new AwnsRecognizer(mmPerPix);
                Pair<Awns,Body> pairAwnsAndBody = awnsRecognizer.recognizeAwns(ear.earImprint);
                ear.awns = pairAwnsAndBody.getLeft();
                ear.body = pairAwnsAndBody.getRight();


                //вычисление периметра преобразованного контура и его площади
                ear.bodyContour = ear.body.getContour();
                // The raw body contour is replaced by its elliptic Fourier reconstruction, so
                // perimeter and area describe the smoothed shape.
                ear.bodyContour = EllipticFourierTransformer.getTransform(ear.bodyContour, 70).getContour();
                // arcLength takes floating-point points, hence the MatOfPoint2f copy. true closes
                // the curve by adding the last-to-first segment.
                MatOfPoint2f arc = new MatOfPoint2f(ear.bodyContour.toArray());
                ear.perimeter = Imgproc.arcLength(arc, true);
                // Perimeter and area stay in pixel units here, and mmPerPix is not applied to
                // them.
                ear.area = Imgproc.contourArea(ear.bodyContour);


                return ear;
            } else { //если создаем колос по маскам

                ear.earImprint = earImprint;
                ear.awns = awns;
                ear.body = body;

                ear.bodyContour = ear.body.getContour();
                ear.bodyContour = EllipticFourierTransformer.getTransform(ear.bodyContour, 70).getContour();
                MatOfPoint2f arc = new MatOfPoint2f(ear.bodyContour.toArray());
                ear.perimeter = Imgproc.arcLength(arc, true);
                ear.area = Imgproc.contourArea(ear.bodyContour);

                return ear;
            }
        }
    }
}
