package ru.norvavik.imgproc.workspace;

import org.opencv.core.Scalar;

import ru.norvavik.earrecognizer.main.ConsoleProgramMain;
import ru.norvavik.earrecognizer.main.MarkingColors;
import ru.norvavik.util.CommandRepresentation;

/**
 * Options parsed from the command line in the constructor. A field keeps its default unless its
 * option is given.
 */
public class AppParam {
    /** Cropping of output images. Default is 0 (no cropping). */
	public int crop = 0;
	
    /* *********************************** Options ******************************************** */
    /** A flag indicates the need to visualize search result. Default is false (hide result) */
    public boolean drawImage = false;

    /** A flag indicates the need to draw color marks instead of original colors. Default is false. */
    public boolean drawCMark = false;
	
    /** A flag indicates the need to draw binary masks of the segmentation result.
     * Default is false.
	 */
    public boolean drawBmasks = false;
	
    /** A flag indicates the need to to mark each spikelet. Default is false (no marks) */
    public boolean markSpikelets = false;
	
    /** Height of spikelet mark. Applies only if 'markSpikelets' set to true. */
	public float spikeletCMarkHeight = 6;
	
    /** Width of spikelet mark. Applies only if 'markSpikelets' set to true. */
	public float spikeletCMarkWidth  = 3;
	
    /** Visualize color descriptors of the segments. Default is false */
	public boolean visualizeColorDescriptors = false;
	
    /** Use segmentation according to unet segmentation mask. Default is false. */
	public boolean unetSegmentation = false;
	
	/** Number of threads used for processing. Default is 1. */
	public short threadsAmount = 1;

    /**
     * Upper bound for threadsAmount. Larger requested values are reduced to this.
     */
    public final short MAX_THREADS_NUMBER = 24;
	
    /**
     * --help prints usage and exits before any other option is read. The color options write
     * static fields of MarkingColors, so they change the colors for every user of that class, not
     * just this instance.
     */
    public AppParam(CommandRepresentation cmd) {

        /* Process program options. */
        if (cmd.containsOptionByName("--help")) {
            ConsoleProgramMain.usage("");
            System.exit(0);
        }
        
        
        String delim = ":";
        String[] rgb;
        
        // Set background color
        if (cmd.containsOptionByName("--backgroundcolor")) {
            // Value is three colon-separated integers in R:G:B order, e.g. "255:128:0". A
            // non-numeric part throws NumberFormatException.
            rgb = cmd.getOptionByName("--backgroundcolor").getValue().split(delim);
            Integer r = Integer.parseInt( rgb[0] );
            Integer g = Integer.parseInt( rgb[1] );
            Integer b = Integer.parseInt( rgb[2] );
            // Channels are stored in blue, green, red order, the OpenCV channel layout.
            // "255:128:0" becomes Scalar(0, 128, 255).
            MarkingColors.backgroundColor = new Scalar(b, g, r);
        }

        // Set color checker color
        if (cmd.containsOptionByName("--colorcheckercolor")) {
            rgb = cmd.getOptionByName("--colorcheckercolor").getValue().split(delim);
            Integer r = Integer.parseInt( rgb[0] );
            Integer g = Integer.parseInt( rgb[1] );
            Integer b = Integer.parseInt( rgb[2] );
            MarkingColors.ColorCheckerColor = new Scalar(b, g, r);
        }
        
        // Set ear color
        if (cmd.containsOptionByName("--earcolor")) {
            rgb = cmd.getOptionByName("--earcolor").getValue().split(delim);
            Integer r = Integer.parseInt( rgb[0] );
            Integer g = Integer.parseInt( rgb[1] );
            Integer b = Integer.parseInt( rgb[2] );
            MarkingColors.earColor = new Scalar(b, g, r);
        }

        // Set awns color
        if (cmd.containsOptionByName("--awnscolor")) {
            rgb = cmd.getOptionByName("--awnscolor").getValue().split(delim);
            Integer r = Integer.parseInt( rgb[0] );
            Integer g = Integer.parseInt( rgb[1] );
            Integer b = Integer.parseInt( rgb[2] );
            MarkingColors.awnsColor = new Scalar(b, g, r);
        }
        
        // Turn drawing
        if (cmd.containsOptionByName("--draw")) drawImage = true;
        
        // Turn drawing of color marks instead of original colors.
        if (cmd.containsOptionByName("--cmark")) drawCMark = true;
        
        // Turn drawing of binary mask of the segmentation result.
        if (cmd.containsOptionByName("--bmasks")) drawBmasks = true;

        // Turn on marking of spikelets
        if (cmd.containsOptionByName("--markspikelets")) markSpikelets = true;
        
        // Set spikelets mark height
        if (cmd.containsOptionByName("--spikeletsheight")) 
            spikeletCMarkHeight = Float.parseFloat( cmd.getOptionByName("--spikeletsheight").getValue() );
        
        // Set spikelets mark width
        if (cmd.containsOptionByName("--spikeletswidth")) 
            spikeletCMarkWidth = Float.parseFloat( cmd.getOptionByName("--spikeletswidth").getValue() );

        // Turn visualization of color descriptors
        if (cmd.containsOptionByName("--colordescriptors")) visualizeColorDescriptors = true;
        
        // Turn unet segmentation
        if (cmd.containsOptionByName("--unet")) unetSegmentation = true;

        // Clamp number of threads to [1, MAX_THREADS_NUMBER]
        if (cmd.containsOptionByName("--threads")) {
            // Short.parseShort throws NumberFormatException for non-numbers and for values outside
            // -32768..32767.
            threadsAmount = Short.parseShort( cmd.getOptionByName("--threads").getValue() );
            // Clamp to [1, MAX_THREADS_NUMBER]: "0" or "-3" gives 1, "8" stays 8, "100" gives 24.
            threadsAmount = threadsAmount>1 ? (threadsAmount<=MAX_THREADS_NUMBER?
                    threadsAmount : MAX_THREADS_NUMBER) : 1;
        }
        
        // Parsed as an int with no range check. The default 0 means no cropping.
        if (cmd.containsOptionByName("--crop")) 
        	crop = Integer.parseInt( cmd.getOptionByName("--crop").getValue() );	
  
	}
    
 
	
}
