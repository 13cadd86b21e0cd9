package ru.norvavik.recognition.utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Class for images displaying.
 *
 */
public class Display extends JFrame
{
	/** Automatically generated serial version UID */
	private static final long serialVersionUID = 1L;
	
	/** Height of display */
	private static final int screenHeight = 1200;
	/** Width of display */
	private static final int screenWidth = 1600;
	/** Padding from top of display */
	private static final int screenUpPadding = 100;
	/** Padding from left of display */
	private static final int screenSidePaddint = 30;
	
	/** Height of window */
	private int windowHeight = 1000;
	/** Width of window */
	private int windowWidth = 1540;
	
	/** Image for displaying */
	private BufferedImage image = null;
	/** Padding of image from borders of windpow */
	private static int imagePadding = 30;
	/** Height of displayed image */
	private int imageHeight;
	/** Width of displayed image */
	private int imageWidth;
	
	/**
	 * Creates a new window for images displaying.
	 */
	public Display()
	{
		// The title is shown only until the window manager replaces it; the frame becomes visible
		// at once, so a later setImage only needs a repaint.
		super("Display...");
		
		// Closing disposes only this window, so several Display frames can be open and closing one
		// does not end the program.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setSize(windowWidth, windowHeight);
		this.setLocation(screenSidePaddint, screenUpPadding);
		this.setVisible(true);
		 
	}
	
	/**
	 * Displays image when window is repainted.
	 */
	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
		if (image != null)
		{
			// Each factor fits one side into the window minus padding on both sides; taking the
			// smaller one keeps the aspect ratio and fits both sides.
			double heightResize = (double)(this.getHeight() - imagePadding * 2) / image.getHeight();
			double widthResize = (double)(this.getWidth() - imagePadding * 2) / image.getWidth();
			// Example: a 1540x1000 window leaves 1480x940, so a 2000x1000 image gets factors 0.74
			// and 0.94, uses 0.74 and is drawn at 1480x740.
			double resize = (heightResize < widthResize)?heightResize:widthResize;
			imageHeight = (int)(image.getHeight() * resize);
			imageWidth = (int)(image.getWidth() * resize);
			
			// The whole source image is scaled into the computed rectangle, and the color fills
			// any transparent pixels.
			g.drawImage(image, imagePadding, imagePadding * 2, imagePadding + imageWidth, imagePadding * 2 + imageHeight, 0, 0, image.getWidth(), image.getHeight(), new Color(10,255,0), null);
		}
	}
	
	/**
	 * Gets image from <b>Mat</b> object transforms it to <b>BufferedImage</b>.
	 * 
	 * @param mat	source matrix of image
	 * @return		image uses <b>BufferedImage</b>
	 */
	private static BufferedImage matToImage(Mat mat)
	{
		MatOfByte bytemat = new MatOfByte();
		// The matrix is round-tripped through JPEG bytes so ImageIO can build the BufferedImage;
		// the encoding is lossy.
		Imgcodecs.imencode(".jpg", mat, bytemat);
		byte[] bytes = bytemat.toArray();
		InputStream in = new ByteArrayInputStream(bytes);
		BufferedImage img = null;
		try
		{
			img = ImageIO.read(in);
		}
		catch (IOException e)
		{
			// On a read failure the trace is printed and null is returned, so the window then
			// draws nothing.
			e.printStackTrace();
		}
		return img;
	}
	
	/**
	 * Sets an image that displayed by the window. 
	 * 
	 * @param img	image that is displayed now
	 */
	public void setImage(Mat img)
	{
		image = matToImage(img);
		// repaint only schedules paint, which rescales the new image to the current window size.
		this.repaint();
	}
	
	/**
	 * Sets an image that displayed by the window.
	 * 
	 * @param img	image that is displayed now
	 */
	public void setImage(BufferedImage img)
	{
		image = img;
		this.repaint();
	}
	
}
