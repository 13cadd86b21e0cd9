/*
 * Static helpers over OpenCV matrices: colour generation, pixel-wise precision/recall and Jaccard
 * scores between two masks, rectangle fills, gradients and averages, mask subtraction, colour
 * tinting, and two iterative thinning routines. The thinning routines, skeletonize0 and
 * skeletonize1, work in rounds. Each round gathers foreground points that touch the background
 * through a 4-neighbour, then clears each gathered point unless isTearsUpArea finds that it links
 * separate neighbours or isReduceSkeleton finds that it ends a line. Both edit the passed Mat in
 * place. Most methods read or write pixels one at a time through Mat.get and Mat.put, and the
 * class keeps no shared state.
 */
package ru.norvavik.recognition.functions;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;

import ru.norvavik.earrecognizer.obj.EarRecognizerException;

/**
 * Holds no fields; every member is static and works only on its arguments.
 */
public class MatFunctions {

    /**
     * Returns amountColors colours that all copy startWith except in the channel picked by ch,
     * which is shifted by step, 2*step and so on. The first colour is already one step away from
     * startWith.
     */
    public static Scalar[] generateColorSequence(final Scalar startWith, final int step, final int amountColors, final Channel ch)
    {
                
        Scalar[] colors = new Scalar[amountColors];
        
        for(int i=0; i<amountColors; i++)
        {
            // Channel.B changes val[0] and Channel.G changes val[1]; any other Channel value, R
            // included, falls to the last branch and changes val[2]. Shifted values wrap modulo
            // 255, not 256: a start of 200 with step 30 gives 230 for i=0, then 260%255 = 5 for
            // i=1.
            if(Channel.B==ch)
                colors[i]=new Scalar((startWith.val[0]+step*(i+1))%255, startWith.val[1],startWith.val[2]); 
            else
                if(Channel.G==ch)
                    colors[i]=new Scalar(startWith.val[0],(startWith.val[1]+step*(i+1))%255, startWith.val[2]);
                else
                    colors[i]=new Scalar(startWith.val[0], startWith.val[1], (startWith.val[2]+step*(i+1))%255);
        }
        
        return colors;
    }
    
    public static Scalar[] generateRandomColors(final int amountColors)
    {        
        Scalar[] colors = new Scalar[amountColors];
        // A new unseeded Random is made on each call, so repeated calls give different colours.
        Random rn=new Random();
        for(int i=0; i<amountColors; i++)
        {
            // nextInt(255) yields 0..254, so no channel ever reaches 255.
            colors[i]=new Scalar(rn.nextInt(255), rn.nextInt(255), rn.nextInt(255)); 
        }
        
        return colors;
    }
    
    /**
     * Precision = truepositive / (truepositive + falsepositive)
     * Recall    = truepositive / (truepositive + falsenegative)
     */
    public static double[] calculatePrecisionRecall(Mat img, Mat marked)
    {
        // Only channel 0 is compared, and any nonzero value counts as foreground. marked must be
        // at least as large as img, since the loops run over img's rows and columns.
        int falsePositive=0, falseNegative=0, truePositive=0;
        
        for(int i=0; i<img.rows(); i++)
        {
            for(int j=0; j<img.cols(); j++)
            {
                double imgPix=img.get(i, j)[0];
                double markedPix=marked.get(i,j)[0];
                // Pixels set to equal values count as truePositive; pixels that are zero in both
                // count as nothing. Two different nonzero values count as both falsePositive and
                // falseNegative.
                if(imgPix != markedPix)
                {
                    if(imgPix!=0) //img=255; marked=0
                        falsePositive++;
                    if(markedPix!=0) //img=0; marked=255
                        falseNegative++;
                }
                else if(imgPix != 0)
                    truePositive++;
            }
            
        }
        
        // Example: 3 pixels set in both, 1 set only in img and 2 set only in marked give precision
        // 3/(3+1) = 0.75 and recall 3/(3+2) = 0.6. If img has no nonzero pixels, precision is 0/0,
        // which is NaN in double arithmetic; recall behaves the same way when marked is empty.
        double precision = (double)truePositive / (truePositive + falsePositive);
        double recall    = (double)truePositive / (truePositive + falseNegative);
        
        return new double[] {precision, recall} ;
    }
    
    /**
     * @return Jcard=|A*B| / |A+B-A*B|
     */
    public static double jaccardIndex(Mat img, Mat marked)
    {
        // Counts nonzero channel-0 pixels of img (A), of marked (B) and of both (the
        // intersection). The union is then obtained as A+B minus the intersection.
        int ABintersectionCount=0, Acount=0, Bcount=0;
        
        for(int i=0; i<img.rows(); i++)
        {
            for(int j=0; j<img.cols(); j++)
            {
                double imgPix=img.get(i, j)[0];
                double markedPix=marked.get(i,j)[0];
                if(imgPix != 0)
                    Acount++;
                if(markedPix != 0)
                    Bcount++;
                if(imgPix != 0 && markedPix != 0)
                    ABintersectionCount++;
            }
        }

        // Example: A=5, B=4 and an intersection of 3 give 3/(5+4-3) = 0.5. When both masks are all
        // zero the result is 0/0, which is NaN.
        return ABintersectionCount/(double)(Acount+Bcount-ABintersectionCount);
    }
    
    public static Mat fillRectWithColor(Mat src, Rect rect, Scalar color) throws EarRecognizerException
    {       
        // Works on a clone, so src is left unchanged and the filled copy is returned.
        Mat result = src.clone();
        byte[] colorInByteArr=null;
       
        if(1==src.channels()){
            // The (byte) cast keeps only the low 8 bits, so a channel value of 255 is written as
            // the byte -1, which has the same bit pattern. The exception for other channel counts
            // is thrown before any pixel is written.
            colorInByteArr=new byte[] { (byte)color.val[0] };
        }else
            if(3==src.channels()){
                colorInByteArr=new byte[] {
                  (byte)color.val[0], (byte)color.val[1], (byte)color.val[2]
                };
            }else 
                throw new EarRecognizerException("Source image has count of channels != '1' or '3'.");
        
            // The outer loop walks columns from rect.x and the inner loop walks rows from rect.y.
            // put takes (row, col), hence the (j, i) order. rect must lie inside src.
            for(int i=rect.x; i<(rect.x+rect.width); i++) //слева направо
                for(int j=rect.y; j<(rect.y+rect.height); j++)
                {
                    result.put(j, i, colorInByteArr);
                }
        return result;
    }
    
    /**
     * Changes img in place, blending from xColor1 at the left column of rect towards xColor2 along
     * x; each column gets one colour. Three bytes are written per pixel, so img is expected to
     * have three 8-bit channels.
     */
    public static void fillRectWithGradient(Mat img, Rect rect, Scalar xColor1, Scalar xColor2)
    {
        double lamdaX=0;
        int counterX=-1;
        
        for(int i=rect.x; i<(rect.x+rect.width); i++){
            // counterX is incremented before use, so the first column uses 0 and the last
            // (width-1)/width. For example, width 4 gives lambda 0, 0.25, 0.5 and 0.75.
            counterX+=1;
            for(int j=rect.y; j<(rect.y+rect.height); j++)
            {
                lamdaX=(double)counterX/rect.width;
                
                // Each channel is color1*(1-lambda) + color2*lambda, so the last column stops one
                // step short of xColor2. For channel 0 going from 0 to 200 over width 4, the
                // columns get 0, 50, 100 and 150.
                img.put(j, i, (new byte[] {
                  (byte)(xColor1.val[0]*(1-lamdaX)+xColor2.val[0]*lamdaX),
                  (byte)(xColor1.val[1]*(1-lamdaX)+xColor2.val[1]*lamdaX),
                  (byte)(xColor1.val[2]*(1-lamdaX)+xColor2.val[2]*lamdaX)
                }));
            }
        }
        
    }
    
    /**
     * Sums the first three channels over every pixel of rect and divides by its area, giving the
     * mean colour. img needs at least three channels, and rect must lie inside img.
     */
    public static double[] getRectMiddleColour(final Mat img, final Rect rect)
    {
        double[] sumColor=new double[] {0, 0, 0};
        double[] pixel=null;

        for(int i=rect.x; i<(rect.x+rect.width); i++){
           for(int j=rect.y; j<(rect.y+rect.height); j++)
            {
                pixel = img.get(j, i);
                
                sumColor[0]+=pixel[0];
                sumColor[1]+=pixel[1];
                sumColor[2]+=pixel[2];
            }
        }
        
        // An empty rect gives count 0, so each mean is 0/0, which is NaN.
        int count=rect.width*rect.height;
        return new double[] { sumColor[0]/count, sumColor[1]/count, sumColor[2]/count };
    }
    
    /**
     * Методом опредения среднего цвета вокруг точки картинку чуть размазывает т.к. как минимум белые пикселы наползают на чёрные
     */
    public static double[] getMiddleColourArountPixel(final Mat img, int row, int col)
    {
        // Takes the plain mean of the 3x3 block centred on (row, col), for each of the first three
        // channels. The point must have a neighbour on every side, so it cannot sit on the image
        // border.
        double[] result=new double[3];
        
        double[] pixel1=img.get(row-1, col-1);
        double[] pixel2=img.get(row-1, col);
        double[] pixel3=img.get(row-1, col+1);
        
        double[] pixel4=img.get(row, col-1);
        double[] pixel5=img.get(row, col);
        double[] pixel6=img.get(row, col+1);
        
        double[] pixel7=img.get(row+1, col-1);
        double[] pixel8=img.get(row+1, col);
        double[] pixel9=img.get(row+1, col+1);
        
        result[0]=(pixel1[0]+pixel2[0]+pixel3[0]+
                   pixel4[0]+pixel5[0]+pixel6[0]+
                   pixel7[0]+pixel8[0]+pixel9[0])/9;
        result[1]=(pixel1[1]+pixel2[1]+pixel3[1]+
                   pixel4[1]+pixel5[1]+pixel6[1]+
                   pixel7[1]+pixel8[1]+pixel9[1])/9;
        result[2]=(pixel1[2]+pixel2[2]+pixel3[2]+
                   pixel4[2]+pixel5[2]+pixel6[2]+
                   pixel7[2]+pixel8[2]+pixel9[2])/9;
        
        return result;
    }
    
    /**
     * Скелетизация области внутри contourRect удалением точек с границы.
     * Изменяет src на месте.
     */
    public static Mat skeletonize1(Mat src, Rect contourRect)
    {
        // skeleton is the same object as src, not a copy, so every clear is visible to the caller
        // and to the neighbour tests within the same pass.
        Mat skeleton=src;
        
        // The number of passes is fixed at 300. The loop does not stop early when a pass clears
        // nothing, and it prints one line per pass.
        int iterationsAmount=300;
        
        for(int k=0; k<iterationsAmount; k++)
        {
            System.out.println(String.format("Iteration: %s", k));
            
            // A new list each pass means only points found in this pass are tested for removal.
            List<Point> outsidePoints=new LinkedList<Point>();

            for(int i=contourRect.y; i<(contourRect.y+contourRect.height); i++)
            {
                for(int j=contourRect.x; j<(contourRect.x+contourRect.width); j++)
                {
                    // Channel 0 is cast to byte; for 8-bit values 0..255 this is nonzero exactly
                    // when the pixel is nonzero.
                    if((byte)skeleton.get(i, j)[0]!=0)
                    {
                        // The neighbours are, in order, up, right, down and left. A neighbour
                        // outside the image, or in row 0 or column 0 because the tests use > 0, is
                        // read as 0, so such points count as touching the background.
                        int[] fourNeighbors=new int[] { 
                            (i-1>0)?((int)skeleton.get(i-1, j)[0] & 0xff):0,
                            (j+1<src.cols())?((int)skeleton.get(i, j+1)[0] & 0xff):0,
                            (i+1<src.rows())?((int)skeleton.get(i+1, j)[0] & 0xff):0,
                            (j-1>0)?((int)skeleton.get(i, j-1)[0] & 0xff):0
                        };
                                  
                        for(int item: fourNeighbors)
                        {
                            if(item==0) //если есть хоть одна точка через которую ничего не определено
                            {
                                outsidePoints.add(new Point(j,i)); //то выбираем эту точку для дальнейших преобразований
                                break;
                            }
                        }
                    }
                }
            }

            // Boundary points are all collected before any is cleared, so one pass peels a single
            // layer. The removal tests still read the live image, so a point cleared earlier in
            // this loop changes the verdict for later points. They read two pixels around the
            // point, so points nearer to the image edge are kept.
            for(Point removingPoint : outsidePoints)
            {
                    // The point is cleared only when it keeps the two-pixel margin, does not join
                    // separate foreground neighbours, and is not the end of a line that continues
                    // straight. Any of these three checks failing keeps the pixel.
                    if(removingPoint.y >= 2 && removingPoint.x >= 2 && removingPoint.y < src.rows() - 2 && removingPoint.x < src.cols() - 2
                        && !isTearsUpArea(skeleton, removingPoint) && !isReduceSkeleton(skeleton, removingPoint))
                    {
                        // Writes 0 into channel 0 of the point; Point.x is the column and Point.y
                        // the row.
                        skeleton.put((int)removingPoint.y, (int)removingPoint.x, new double[]{0});
                    }
            }
        }
        
        return skeleton;
        
    }
    
    /**
     * Returns true when the point is the only link between foreground neighbours on two sides.
     * Such a point is kept, because clearing it would split the region. An isolated point, with no
     * foreground neighbour, matches no pattern and returns false.
     */
    public static boolean isTearsUpArea(Mat img, Point point)
    {
        int pointRow=(int)point.y;
        int pointCol=(int)point.x;
        
        // Neighbour layout: 0 top-left, 1 top, 2 top-right, 3 left, 4 right, 5 bottom-left, 6
        // bottom, 7 bottom-right. Slot 8 is never set. No bounds checks are made, so the point
        // must not lie on the image border.
        boolean[] neighbors=new boolean[9];
        neighbors[0] = img.get(pointRow-1, pointCol-1)[0] != 0;
        neighbors[1] = img.get(pointRow-1, pointCol)[0] != 0;
        neighbors[2] = img.get(pointRow-1, pointCol+1)[0] != 0;
        neighbors[3] = img.get(pointRow,   pointCol-1)[0] != 0;
        neighbors[4] = img.get(pointRow,   pointCol+1)[0] != 0;
        neighbors[5] = img.get(pointRow+1, pointCol-1)[0] != 0;
        neighbors[6] = img.get(pointRow+1, pointCol  )[0] != 0;
        neighbors[7] = img.get(pointRow+1, pointCol+1)[0] != 0;
        
        //закрытая дверь
        if( !neighbors[1] && !neighbors[6] &&
            (neighbors[0] || neighbors[3] || neighbors[5]) &&
            (neighbors[2] || neighbors[4] || neighbors[7])
          ){
            // Top and bottom are empty, and something is set in the left column and in the right
            // column. The point is the only bridge between the two sides.
            return true;
        }
        
        //открытая дверь
        if((!neighbors[3]) && (!neighbors[4]) &&
           (neighbors[0] || neighbors[1] || neighbors[2]) &&
           (neighbors[5] || neighbors[6] || neighbors[7])
          ){
            // The same test turned a quarter: left and right are empty, and the top and bottom
            // rows both have a set pixel.
            return true;
        }
    
        //кривая открытая дверь кнопкой замка 1 внутрь
        if(!(neighbors[3]) && !(neighbors[1]) &&
            (neighbors[5] || neighbors[6] || neighbors[7] || neighbors[4] || neighbors[2]) &&
            (neighbors[0])){
            // A corner neighbour counts as cut off when its two edge-sharing neighbours of the
            // centre are empty. Here top-left is set while left and top are empty, so top-left
            // reaches the others only through the centre. The next three tests do the same for the
            // other three corners.
            return true;
        }
        //крутая неоткрытая дверь кнопкой замка 2 внутрь 
        if(!neighbors[6] && !neighbors[4] &&
           (neighbors[5] || neighbors[3] || neighbors[0] || neighbors[1] || neighbors[2]) &&
           (neighbors[7])
          ){
            return true;
        }
        //кривая открытая дверь кнопкой замка 3 внутрь 
        if(!neighbors[3] && !neighbors[6] &&
            (neighbors[0] || neighbors[1] || neighbors[2] || neighbors[4] || neighbors[7]) &&
            (neighbors[5])){
            return true;
        }
        //крутая неоткрытая дверь кнопкой замка 4 внутрь
        if(!neighbors[1] && !neighbors[4] &&
           (neighbors[0] || neighbors[3] || neighbors[5] || neighbors[6] || neighbors[7]) &&
           (neighbors[2])
          ){
            return true;
        }

        return false;
    }
    
    /**
     * Returns true when the point has exactly one set neighbour and the line goes on straight
     * beyond it. Straight means the pixel two steps out in that direction is set and the two
     * pixels flanking it are empty. Such line ends are kept, so a thin line is not shortened pass
     * by pass. The look-ahead reads two pixels out, so the point needs a two-pixel margin.
     */
    public static boolean isReduceSkeleton(Mat img, Point point)
    {
        int pointRow=(int)point.y;
        int pointCol=(int)point.x;
       
        boolean[] neighbors=new boolean[9];
        neighbors[0] = img.get(pointRow-1, pointCol-1)[0] != 0;
        neighbors[1] = img.get(pointRow-1, pointCol)[0] != 0;
        neighbors[2] = img.get(pointRow-1, pointCol+1)[0] != 0;
        neighbors[3] = img.get(pointRow,   pointCol-1)[0] != 0;
        neighbors[4] = img.get(pointRow,   pointCol+1)[0] != 0;
        neighbors[5] = img.get(pointRow+1, pointCol-1)[0] != 0;
        neighbors[6] = img.get(pointRow+1, pointCol  )[0] != 0;
        neighbors[7] = img.get(pointRow+1, pointCol+1)[0] != 0;
        
        //линия:8 - условость удаления точки отсечённого пиксела по центру
        if( !neighbors[0] && !neighbors[1] && !neighbors[2] &&
            !neighbors[3] && !neighbors[4] && !neighbors[5] &&
            !neighbors[6] && neighbors[7]
          )
        {
            // Example for the bottom-right case: with (row+2, col+2) set and (row+1, col+2) and
            // (row+2, col+1) empty, the diagonal continues, and the method returns true.
            boolean[] tmpArr=new boolean[] { 
                img.get(pointRow+2, pointCol+2)[0] != 0,
                img.get(pointRow+1, pointCol+2)[0] != 0,
                img.get(pointRow+2, pointCol+1)[0] != 0
            };
            
            if(tmpArr[0]==true && tmpArr[1]==false && tmpArr[2]==false)
                return true;
        }
        
        //линия:7 
        if( !neighbors[0] && !neighbors[1] && !neighbors[2] &&
            !neighbors[3] && !neighbors[4] && !neighbors[5] &&
            !neighbors[7] && neighbors[6]
          )
        {
            boolean[] tmpArr=new boolean[] { 
                img.get(pointRow+2, pointCol  )[0] != 0,
                img.get(pointRow+2, pointCol-1)[0] != 0,
                img.get(pointRow+2, pointCol+1)[0] != 0
            };
            
            if(tmpArr[0]==true && tmpArr[1]==false && tmpArr[2]==false)
                return true;
        }              
                                    
        //линия:6 
        if( !neighbors[0] && !neighbors[1] && !neighbors[2] &&
            !neighbors[3] && !neighbors[4] && !neighbors[7] &&
            !neighbors[6] && neighbors[5]
          )
        {
            boolean[] tmpArr=new boolean[] { 
                img.get(pointRow+2, pointCol-2)[0] != 0,
                img.get(pointRow+1, pointCol-2)[0] != 0,
                img.get(pointRow+2, pointCol-1)[0] != 0
            };
            
            if(tmpArr[0]==true && tmpArr[1]==false && tmpArr[2]==false)
                return true;
        }          
        
        //линия:4 
        if( !neighbors[0] && !neighbors[1] && !neighbors[2] &&
            !neighbors[3] && !neighbors[7] && !neighbors[5] &&
            !neighbors[6] && neighbors[4]
          )
        {
            boolean[] tmpArr=new boolean[] { 
                img.get(pointRow, pointCol+2)[0] != 0,
                img.get(pointRow-1, pointCol+2)[0] != 0,
                img.get(pointRow+1, pointCol+2)[0] != 0
            };
            
            if(tmpArr[0]==true && tmpArr[1]==false && tmpArr[2]==false)
                return true;
        }          
        
        //линия:1
        if( !neighbors[0] && !neighbors[1] && !neighbors[2] &&
            !neighbors[7] && !neighbors[4] && !neighbors[5] &&
            !neighbors[6] && neighbors[3]
          )
        {
            boolean[] tmpArr=new boolean[] { 
                img.get(pointRow, pointCol-2)[0] != 0,
                img.get(pointRow-1, pointCol-2)[0] != 0,
                img.get(pointRow+1, pointCol-2)[0] != 0
            };
            
            if(tmpArr[0]==true && tmpArr[1]==false && tmpArr[2]==false)
                return true;
        }
        
        //линия:2  -/        
        if( !neighbors[0] && !neighbors[1] && !neighbors[7] &&
            !neighbors[3] && !neighbors[4] && !neighbors[5] &&
            !neighbors[6] && neighbors[2]
          )
        {
            boolean[] tmpArr=new boolean[] { 
                img.get(pointRow-2, pointCol+2)[0] != 0,
                img.get(pointRow-2, pointCol+1)[0] != 0,
                img.get(pointRow-1, pointCol+2)[0] != 0
            };
            
            if(tmpArr[0]==true && tmpArr[1]==false && tmpArr[2]==false)
                return true;
        }
        
        //линия:3 /
        if( !neighbors[0] && !neighbors[7] && !neighbors[2] &&
            !neighbors[3] && !neighbors[4] && !neighbors[5] &&
            !neighbors[6] && neighbors[1]
          )
        {
            boolean[] tmpArr=new boolean[] { 
                img.get(pointRow-2, pointCol)[0] != 0,
                img.get(pointRow-2, pointCol+1)[0] != 0,
                img.get(pointRow-2, pointCol-1)[0] != 0
            };
            
            if(tmpArr[0]==true && tmpArr[1]==false && tmpArr[2]==false)
                return true;
        }  
      
        // \
        if( !neighbors[7] && !neighbors[1] && !neighbors[2] &&
            !neighbors[3] && !neighbors[4] && !neighbors[5] &&
            !neighbors[6] && neighbors[0]
          )
        {
            boolean[] tmpArr=new boolean[] { 
                img.get(pointRow-2, pointCol-2)[0] != 0,
                img.get(pointRow-1, pointCol-2)[0] != 0,
                img.get(pointRow-2, pointCol-1)[0] != 0
            };
            
            if(tmpArr[0]==true && tmpArr[1]==false && tmpArr[2]==false)
                return true;
        } 
        
        // More than one set neighbour, no set neighbour, or a line that bends after one step all
        // end here, so the point may be cleared.
        return false;
    }    
    
    
    /**
     * Merges the tests of isTearsUpArea and isReduceSkeleton into one check. Here any point with
     * exactly one set neighbour returns true without the two-pixel look-ahead, so every line end
     * is reported.
     */
    public static boolean isTearsUpAreaOrReduceSkeleton(Mat img, Point point)
    {
        int pointRow=(int)point.y;
        int pointCol=(int)point.x;
        
        boolean[] neighbors=new boolean[9];
        // Each lookup is guarded, so the point may lie on the border. Neighbours outside the
        // image, and those in row 0 or column 0 because the tests use > 0, read as empty.
        neighbors[0] = (pointRow-1>0 && pointCol-1>0)?img.get(pointRow-1, pointCol-1)[0] != 0:false;
        neighbors[1] = (pointRow-1>0)?img.get(pointRow-1, pointCol)[0] != 0:false;
        neighbors[2] = (pointRow-1>0 && pointCol+1<img.cols())?img.get(pointRow-1, pointCol+1)[0] != 0:false;
        neighbors[3] = (pointCol-1>0)?img.get(pointRow,   pointCol-1)[0] != 0:false;
        neighbors[4] = (pointCol+1<img.cols())?img.get(pointRow,   pointCol+1)[0] != 0:false;
        neighbors[5] = (pointRow+1<img.rows() && pointCol-1>0)?img.get(pointRow+1, pointCol-1)[0] != 0:false;
        neighbors[6] = (pointRow+1<img.rows())?img.get(pointRow+1, pointCol  )[0] != 0:false;
        neighbors[7] = (pointRow+1<img.rows() && pointCol+1<img.cols())?img.get(pointRow+1, pointCol+1)[0] != 0:false;
        
        //закрытая дверь
        if( !neighbors[1] && !neighbors[6] &&
            (neighbors[0] || neighbors[3] || neighbors[5]) &&
            (neighbors[2] || neighbors[4] || neighbors[7])
          ){
            return true;
        }
        
        //открытая дверь
        if((!neighbors[3]) && (!neighbors[4]) &&
           (neighbors[0] || neighbors[1] || neighbors[2]) &&
           (neighbors[5] || neighbors[6] || neighbors[7])
          ){
            return true;
        }
    
        //кривая открытая дверь кнопкой замка 1 внутрь
        if(!(neighbors[3]) && !(neighbors[1]) &&
            (neighbors[5] || neighbors[6] || neighbors[7] || neighbors[4] || neighbors[2]) &&
            (neighbors[0])){
            return true;
        }
        //крутая неоткрытая дверь кнопкой замка 2 внутрь 
        if(!neighbors[6] && !neighbors[4] &&
           (neighbors[5] || neighbors[3] || neighbors[0] || neighbors[1] || neighbors[2]) &&
           (neighbors[7])
          ){
            return true;
        }
        //кривая открытая дверь кнопкой замка 3 внутрь 
        if(!neighbors[3] && !neighbors[6] &&
            (neighbors[0] || neighbors[1] || neighbors[2] || neighbors[4] || neighbors[7]) &&
            (neighbors[5])){
            return true;
        }
        //крутая неоткрытая дверь кнопкой замка 4 внутрь
        if(!neighbors[1] && !neighbors[4] &&
           (neighbors[0] || neighbors[3] || neighbors[5] || neighbors[6] || neighbors[7]) &&
           (neighbors[2])
          ){
            return true;
        }

      
        //линия:8 - условость удаления точки отсечённого пиксела по центру
        if( !neighbors[0] && !neighbors[1] && !neighbors[2] &&
            !neighbors[3] && !neighbors[4] && !neighbors[5] &&
            !neighbors[6] && neighbors[7]
          )
                return true;
        
        //линия:7 
        if( !neighbors[0] && !neighbors[1] && !neighbors[2] &&
            !neighbors[3] && !neighbors[4] && !neighbors[5] &&
            !neighbors[7] && neighbors[6]
          )
                return true;              
                                    
        //линия:6 
        if( !neighbors[0] && !neighbors[1] && !neighbors[2] &&
            !neighbors[3] && !neighbors[4] && !neighbors[7] &&
            !neighbors[6] && neighbors[5]
          )
                return true;          
        
        //линия:4 
        if( !neighbors[0] && !neighbors[1] && !neighbors[2] &&
            !neighbors[3] && !neighbors[7] && !neighbors[5] &&
            !neighbors[6] && neighbors[4]
          )
                return true;        
        
        //линия:3
        if( !neighbors[0] && !neighbors[1] && !neighbors[2] &&
            !neighbors[7] && !neighbors[4] && !neighbors[5] &&
            !neighbors[6] && neighbors[3]
          )
                return true;
        
        //линия:2
        if( !neighbors[0] && !neighbors[1] && !neighbors[7] &&
            !neighbors[3] && !neighbors[4] && !neighbors[5] &&
            !neighbors[6] && neighbors[2]
          )
                return true;  
        
        //линия:1
        if( !neighbors[0] && !neighbors[7] && !neighbors[2] &&
            !neighbors[3] && !neighbors[4] && !neighbors[5] &&
            !neighbors[6] && neighbors[1]
          )
                return true;

        //линия:0
        if( !neighbors[7] && !neighbors[1] && !neighbors[2] &&
            !neighbors[3] && !neighbors[4] && !neighbors[5] &&
            !neighbors[6] && neighbors[0]
          )
                return true;

        // Reached by an isolated point and by any point whose neighbours match none of the
        // patterns above.
        return false;
    }    
    
    
    
    /**
     * Скелетизация области внутри contourRect удалением точек с границы.
     * Изменяет src на месте.
     */
    public static Mat skeletonize0(Mat src, Rect contourRect) throws EarRecognizerException
    {
        // As in skeletonize1, skeleton is the passed Mat itself, so clears show up at once in
        // later neighbour reads and in the caller's image.
        Mat skeleton=src;

        // Created once outside the pass loop, so it must be emptied at the end of every pass.
        List<Point> outsidePoints=new LinkedList<Point>();

        // Fixed at 100 passes, with no early exit when nothing changes.
        int iterationsAmount=100;
        
        for(int k=0; k<iterationsAmount; k++)
        {
            System.out.println(String.format("Iteration: %s", k));
            for(int i=contourRect.y; i<(contourRect.y+contourRect.height); i++)
            {
                for(int j=contourRect.x; j<(contourRect.x+contourRect.width); j++)
                {
                    if((byte)skeleton.get(i, j)[0]!=0)
                    {

                        // Same 4-neighbour order and edge handling as in skeletonize1. Row 0 and
                        // column 0 neighbours read as background.
                        int[] fourNeighbors=new int[] { 
                            (i-1>0)?((int)skeleton.get(i-1,j)[0] & 0xff):0,
                            (j+1<skeleton.cols())?((int)skeleton.get(i, j+1)[0] & 0xff):0,
                            (i+1<skeleton.rows())?((int)skeleton.get(i+1, j)[0] & 0xff):0,
                            (j-1>0)?((int)skeleton.get(i, j-1)[0] & 0xff):0,
                        };
                                  
                        for(int item: fourNeighbors)
                        {
                            if(item==0) //если есть хоть одна точка через которую ничего не определено
                            {
                                outsidePoints.add(new Point(j,i)); //то выбираем эту точку для дальнейших преобразований
                                break;
                            }
                        }
                    }
                }
            }
            
            for(Point removingPoint : outsidePoints)
            {
                // As in skeletonize1, points within two pixels of the image edge are kept.
                if(removingPoint.y >= 2 && removingPoint.x >= 2 && removingPoint.y < skeleton.rows() - 2 && removingPoint.x < skeleton.cols() - 2
                    && !isTearsUpArea(skeleton, removingPoint) && !isReduceSkeleton(skeleton, removingPoint))
                    skeleton.put((int)removingPoint.y, (int)removingPoint.x, new double[]{0});
            }
            // Without this clear, points from earlier passes would be tested again in every later
            // pass, and the list would keep growing.
            outsidePoints.clear();
        }
  
        return skeleton;
    }
    
    /**
     * Changes from in place and returns nothing. Wherever channel 0 of mask is nonzero, the
     * matching pixel of from is set to 0. mask must be at least as large as from.
     */
    public static void subtraction(Mat from, Mat mask)
    {
        for(int i=0; i<from.rows(); i++)
            for(int j=0; j<from.cols(); j++)
            {
                if(mask.get(i, j)[0]!=0)
                    from.put(i, j, new double[]{0});
            }
    }
    
    public static Mat colorDown(Mat img, float persent)
    {
        // A new matrix of the same size and type, so img is left unchanged.
        Mat result=new Mat(img.size(), img.type());
        //Scalar(x, y, z) - where  RGB(z, y, x)
        for(int i=0; i<img.rows(); i++)
            for(int j=0; j<img.cols(); j++)
            {
                double[] rgb=img.get(i,j);
                // Scales the first three channels by persent, so img needs at least three
                // channels. Example: persent 0.5 turns (200, 100, 50) into (100, 50, 25).
                result.put(i, j, new double[] {
                    rgb[0]*persent, rgb[1]*persent, rgb[2]*persent
                });
            }

        return result;
    }
    
    /**
     * Changes img in place. Only pixels where channel 0 of mask is nonzero are tinted: 255*persent
     * is added to the chosen channel, with B at index 0, G at 1 and R at 2. Any Channel value
     * other than R or G takes the blue branch.
     */
    public static void colorImprint(Mat img, Mat mask, Channel ch, float persent)
    {
        for(int i=0; i<img.rows(); i++)
            for(int j=0; j<img.cols(); j++)
            {
                //Scalar(x, y, z) - where  RGB(z, y, x)
                double[] rgb=img.get(i,j);
                if(0.0D!=mask.get(i, j)[0])
                {
                    if(Channel.R==ch)
                    {
                        double newR=rgb[2]+255*persent;
                        double newG=rgb[1];
                        double newB=rgb[0];
                        
                        // Overflow above 255 is capped, and half of the excess is taken from each
                        // of the other two channels. Example: R 200 with persent 0.4 gives 200+102
                        // = 302, so R becomes 255 and G and B each lose 23.5.
                        if(newR>255) 
                        {
                            newG-=(newR-255)/2;
                            newB-=(newR-255)/2;
                            newR=255;
                        }
              
                        img.put(i, j, new double[] { newB, newG, newR });
                    }
                    else
                        if(Channel.G==ch)
                        {
                            double newG=rgb[1]+255*persent;
                            double newR=rgb[2];
                            double newB=rgb[0];
                            
                            if(newG>255)
                            {
                                newR-=(newG-255)/2;
                                newB-=(newG-255)/2;
                                newG=255;
                            }
                            
                            img.put(i, j, new double[] { newB, newG, newR });                     
                        }
                        else
                        {
                            // Blue branch: the same add-and-cap rule as the red and green
                            // branches, applied to channel 0.
                            double newB=rgb[0]+255*persent; 
                            double newG=rgb[1]; 
                            double newR=rgb[2];
                            
                            if(newB>255)
                            {
                                newG-=(newB-255)/2;
                                newR-=(newB-255)/2;
                                newB=255;
                            }                    
                
                            img.put(i, j, new double[] { newB, newG, newR });
                        }
                }
            }
        return;
    }
}
