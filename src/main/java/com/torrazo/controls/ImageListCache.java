package com.torrazo.controls;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.prirara.java.elemnts.ImageList;
import com.prirara.java.elemnts.Point2;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.unipaas.gui.low.ImageUtils;
import com.torrazo.unipaas.gui.low.WeakValueCache;

/**
 * This class loads, renders and holds ImageLists in memory.
 */
public class ImageListCache extends WeakValueCache<ImageKey, ImageList> {
	private static ImageListCache instance;
	
	private final int maxWidth = 256;
	private final int maxHeight = 256;
	
	private ImageListCache() {
	}
	
	public static ImageListCache getInstance() {
		if (instance == null) {
			synchronized (ImageListCache.class) {
				if (instance == null)
					instance = new ImageListCache();
			}
		}
		
		return instance;
	}
	
	@Override
	protected ImageList create(ImageKey key) {
		return loadImage(key);
	}
	
	/**
	 * Loads the image and splits it into an ImageList.
	 * 
	 * @return loaded image as ImageList
	 */
	private ImageList loadImage(ImageKey key) {
		ImageList imgList = null;
		
		// retrieve image from lruTable
		if (!StringHelper.isNullOrEmpty(key.name)) {
			// Names are lowercased, so cache lookups ignore case.
			final String cleanName = key.name.toLowerCase();

			final BitmapDrawable image = LruTable.getInstance().getEntry(cleanName).getImage();
			
			// ensure the image is valid
			if (image != null && image.getBitmap() != null) {
				// scale is the number of frames across the image. Zero or below means 16-pixel
				// frames. For example, a 100-pixel image with scale 3 gives frames 33 wide.
				final int frameWidth = (key.scale <= 0) ? 16 : image.getBitmap().getWidth() / key.scale;
				
				BitmapDrawable result = trimToFrames(image, frameWidth);
				
				// render image list
				imgList = new ImageList();
				imgList.frameOwner = new Point2(frameWidth, result.getBitmap().getHeight());
				ImageUtils.splitIntoImages(imgList, result);
			}
		}
		
		// Returns null when the name is empty or no bitmap is loaded.
		return imgList;
	}
	
	/**
	 * Resizes the image to a whole number of frames when its width is not a
	 * multiple of the frame width.
	 * 
	 * @return the image, resized if needed
	 */
	private BitmapDrawable trimToFrames(BitmapDrawable image, int frameWidth) {
		Rect bounds = image.getBounds();
		if (bounds.width() % frameWidth > 0) {
			// Rounds the width down to whole frames. For example, 100 pixels with 33-pixel frames
			// becomes 99.
			int newWidth = bounds.width() / frameWidth * frameWidth;
			image = ImageUtils.fitToSize(image, new Point2(newWidth, bounds.height()));
		}
		return image;
	}

}
