/*
 * An HSV binarization filter for wheat ears that passes a fixed list of seven target/range Scalar
 * pairs to the HSVBinarization constructor.
 */
package ru.norvavik.earrecognizer.main;

import java.util.LinkedList;
import java.util.List;

import org.opencv.core.Scalar;

import ru.norvavik.recognition.filters.HSVBinarization;
import ru.norvavik.util.Pair;

/**
 * HSV-binarization filter for wheat ears
 */

public class WheatEarBinarization extends HSVBinarization {
        
        /**
         * Built once when the class loads; the same list reference is passed to every instance's
         * superclass constructor.
         */
        static List<Pair<Scalar, Scalar>> targetsAndRanges;
        
        static {
            targetsAndRanges = new LinkedList<>();
            // Reusing these variables is harmless because each block assigns fresh Scalar objects
            // before wrapping them in a new Pair.
            Scalar target, range;
            //1
            target  = new Scalar(219, 80,  121);
            range   = new Scalar(  1, 236,  58);
            // The list order follows the numbered blocks.
            targetsAndRanges.add(new Pair<>(target, range));
            //2
            target  = new Scalar(127, 11,   71);
            range   = new Scalar(137,  0,   61);
            targetsAndRanges.add(new Pair<>(target, range));
            //3
            target  = new Scalar(84, 174,   49);
            range   = new Scalar(189, 15,   39);
            targetsAndRanges.add(new Pair<>(target, range));
            //4
            target  = new Scalar(69,   0,  115);
            range   = new Scalar(183,  9,  105);
            targetsAndRanges.add(new Pair<>(target, range));
            //5
            target  = new Scalar(40,   2,  143);
            range   = new Scalar(146,  3,  73);
            targetsAndRanges.add(new Pair<>(target, range));
            //6
            target  = new Scalar(28, 93,    80);
            range   = new Scalar( 1, 40,   171);
            targetsAndRanges.add(new Pair<>(target, range));
            //7
            target  = new Scalar(30, 126,   47);
            range   = new Scalar(65, 130,  210);
            targetsAndRanges.add(new Pair<>(target, range));
        }
        
        /**
         * Needs no arguments; all configuration comes from the static list.
         */
        public WheatEarBinarization() {
            super(targetsAndRanges);
        }

}
