/*
 * Lists image files and pairs each with an output location. The FileFilter fields select by
 * extension or by file or directory type; flatlyDefineOutputsByInputs pairs images in one
 * directory with PNG names in an output directory, while
 * prepairInputFilesAccordionallyDirectoriesTreeStructure walks a tree with getFilesRecursively and
 * mirrors its subdirectories under the output directory, creating them as it goes.
 */
package ru.norvavik.fileutils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

import ru.norvavik.util.Pair;

public class FileUtilities {
	
	public static FileFilter imageFilter = new FileFilter() {
		
		public boolean accept(File pathname) {
			// The whole name must match, with at least one character before the dot, and only
			// all-lower or all-upper extensions pass: "a.PNG" is accepted, "a.Png" and ".png" are
			// not.
			if(pathname.getName().matches(".+\\.(png|PNG|jpg|JPG|bmp|BMP)")) {
				return true;
			} else {
				return false;
			}
		}
	};
	
	
	public static FileFilter jpgImageFilter = new FileFilter() {
		
		public boolean accept(File pathname) {
			if(pathname.getName().matches(".+\\.(jpg|JPG)")) {
				return true;
			} else {
				return false;
			}
		}
	};
	
	
	public static FileFilter pngImageFilter = new FileFilter() {
		
		public boolean accept(File pathname) {
			if(pathname.getName().matches(".+\\.(png|PNG)")) {
				return true;
			} else {
				return false;
			}
		}
	};
	
	
	public static FileFilter bmpImageFilter = new FileFilter() {
		
		public boolean accept(File pathname) {
			if(pathname.getName().matches(".+\\.(bmp|BMP)")) {
				return true;
			} else {
				return false;
			}
		}
	};
	
	
	public static FileFilter fileFilter = new FileFilter() {
		
		public boolean accept(File pathname) {
			if(pathname.isFile()) {
				return true;
			} else {
				return false;
			}
		}
	};
	
	
	public static FileFilter dirFilter = new FileFilter() {
		
		public boolean accept(File pathname) {
			if(pathname.isDirectory()) {
				return true;
			} else {
				return false;
			}
		}
	};
	
	
	/*
	 * Pairs each image file found in inputImgsDir with an output file in outputImgsDir that has the same base name
	 * and a "png" extention. Image files are not searched in subdirectories.
	 */
	public static List<Pair<File, File>> flatlyDefineOutputsByInputs(File inputImgsDir, File outputImgsDir) {
		List<Pair<File, File>> imgPairs = new ArrayList<Pair<File, File>>();
		
		// listFiles returns null when inputImgsDir is not an existing directory, so that is a
		// precondition of this loop; the order of files is not guaranteed.
		File[] files = inputImgsDir.listFiles(imageFilter);
		
		for (int i = 0; i < files.length; i++) {
			File sourceImgFile = files[i];
			
			String base = FilenameUtils.getBaseName(sourceImgFile.getName());
			// Every output is named .png whatever the input's extension, so a.jpg and a.png in the
			// same folder map to the same output file.
			String extention = "png";
			
			File outputImgFile = new File(outputImgsDir, base + "." + extention);
			
			imgPairs.add(new Pair<File, File>(sourceImgFile, outputImgFile));
		}
		
		return imgPairs;
	}
	
	
	/**
	 * Returns the folder's matching entries first, then recurses into each subdirectory
	 * depth-first; the fileFilter used here is the parameter, not the static field of the same
	 * name.
	 */
	public static List<File> getFilesRecursively(File folder, FileFilter fileFilter) {
		List<File> imagesList = new ArrayList<File>(Arrays.asList(folder.listFiles(fileFilter)));
		
		File[] subFolders = folder.listFiles(dirFilter);
		
		for (File subFolder : subFolders) {
			imagesList.addAll(getFilesRecursively(subFolder, fileFilter));
		}
		
		return imagesList;
	}
	
	
	public static List<Pair<File, File>> prepairInputFilesAccordionallyDirectoriesTreeStructure(File inputDir, File outputDir, FileFilter fileFilter) throws IOException {
		List<Pair<File, File>> inputsAndOutputs = new ArrayList<Pair<File, File>>();
		
		List<File> inputImageFiles = getFilesRecursively(inputDir, fileFilter);
		
		for (File inputImgFile : inputImageFiles) {
			// Strips the input root from the canonical parent path to get the relative
			// subdirectory, e.g. root /data/in and file /data/in/a/b/x.jpg give "/a/b", so the
			// output lands in outputDir/a/b.
			File outputImgDir = new File(outputDir, inputImgFile.getParentFile().getCanonicalPath().replace(inputDir.getCanonicalPath(), ""));
			
			if(!outputImgDir.exists()) {
				outputImgDir.mkdirs(); 
			}
			
			// Unlike flatlyDefineOutputsByInputs, the output keeps the input's full file name and
			// extension.
			File outputImgFile = new File(outputImgDir, inputImgFile.getName());
			
			inputsAndOutputs.add(new Pair<File, File>(inputImgFile, outputImgFile));
		}
		
		return inputsAndOutputs;
	}
}
