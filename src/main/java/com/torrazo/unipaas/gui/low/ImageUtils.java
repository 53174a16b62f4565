package com.torrazo.unipaas.gui.low;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Build;

import com.prirara.java.elemnts.ImageList;
import com.prirara.java.elemnts.Point2;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.controls.ColumnImage;
import com.torrazo.controls.LruTable;
import com.torrazo.core.CoreApplication;
import com.torrazo.support.Logger;
import com.torrazo.unipaas.ClientEventHub;
import com.torrazo.unipaas.gui.GuiEnums;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.formats.jpeg.JpegImageMetadata;

/**
 * Helper class for image rendering on the device 
 */
public class ImageUtils {

  /** Temporary rectangle used before the decoding of each image. This is required since image decoding over-write/read value of
   *  this rectangle */
  static Rect tempRect = new Rect();

  /** Maximum size of Bitmap that can possibly ever be loaded on this device.(= GPU texture limit) */
  private static Point2 maxSize = new Point2(2048, 2048);

  /**
   * Decode an input stream to a BitmapDrawable.
   */
  public static BitmapDrawable decodeDrawable(InputStream in) {

    Bitmap bitmap = BitmapFactory.decodeStream(in, null, new BitmapFactory.Options());

    BitmapDrawable d1 = new BitmapDrawable(CoreApplication.getInstance().getResources(), bitmap);
    return d1;
  }

  /**
   * Split into images.
   * 
   * @param imgList
   *          the image list to add the frames to
   * @param srcImg
   *          the source image holding the frames side by side
   * @return the index of the last added image
   */
  public static int splitIntoImages(ImageList imgList, BitmapDrawable srcImg) {

    Bitmap bitmap;
    BitmapDrawable bitmapImg;

    int count = srcImg.getBitmap().getWidth() / imgList.frameOwner.getX();
    for (int i = 0; i < count; i++) {
      bitmap = Bitmap.createBitmap(srcImg.getBitmap(), imgList.frameOwner.getX() * i, 0, imgList.frameOwner.getX(), imgList.frameOwner.getY());

      bitmapImg = new BitmapDrawable(bitmap);
      bitmapImg.setTargetDensity(bitmap.getDensity());
      imgList.add(bitmapImg);
    }
    return --count;
  }

  /**
   * Draws the image on a white bitmap of the specified size.
   */
  public static BitmapDrawable fitToSize(BitmapDrawable srcImg, Point2 size) {

    Bitmap bitmap = Bitmap.createBitmap(size.getX(), size.getY(), Bitmap.Config.RGB_565);

    if (bitmap != null) {

      BitmapDrawable bitmapImg;
      Canvas canvas = new Canvas(bitmap);
      canvas.drawRGB(255, 255, 255);
      canvas.drawBitmap(srcImg.getBitmap(), 0, 0, new Paint());

      bitmapImg = new BitmapDrawable(bitmap);
      bitmapImg.setTargetDensity(bitmap.getDensity());
      return bitmapImg;
    } else {
      return null;
    }
  }

  public static void fillArray(byte[] array, byte value) {
    int len = array.length;

    // Value of 'value' will be copied into 'array[0]'. Its value will 
    // also be copied into successive elements in the loop 
    // for arrays of length > 1. 
    if (len > 0)
      array[0] = value;

    // Copy value upto the point where it can be used to fill array with 
    // calls to System.arraycopy
    // Note that with each iteration the number of elements copied will get 
    // doubled. 
    for (int i = 1; i < len; i += i)
      System.arraycopy(array, 0, array, i, ((len - i) < i) ? (len - i) : i);

  }

  /** Returns image orientation from EXIF, or 0 if it cannot be read. */
  public static int readOrientation(String imageName) {
    ExifInterface exif;
    try {
      exif = new ExifInterface(imageName);
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    }

    return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
  }

  /**
   * Return bitmap object corresponding to the given file name.
   * 
   * @param filename
   *          If it starts with '@' then it is the name of the resource. Otherwise, we need to load it from the file system.
   * @param showError
   *          Indicates if an error should be reported in case where its supported.
   * @param width
   *          Width of the Image
   * @param height
   *          Height of the Image
   * @param mode
   *          mode of the Image
   */
  private static BitmapDrawable loadBitmapFile(String filename, boolean showError, int width, int height, GuiEnums.ImageStyle mode) {

    InputStream in = null;
    BitmapDrawable bitmap = null;

    fillArray(CoreApplication.getInstance().g_tempByteArray, (byte) 0);

    filename = filename.trim();
    if (StringHelper.isNullOrEmpty(filename)) {
      return null;
    }

    if (filename.startsWith("@")) {
      bitmap = loadResourceBitmap(filename, showError);
    } else {
      FileInputStream fis = null;
      try {

        File file = new File(filename);   
        
        fis = new FileInputStream(file);
        
        FileDescriptor fd =  fis.getFD();
        if (fd != null) {
          // we need to adjust image size to the maximum bitmap size the runtime allows                        
          Point2 size = new Point2(Math.min(width, getMaxSize().getX()), Math.min(height, getMaxSize().getY()));
          
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inPurgeable = true; // BitmapFactory can clean up after the reference to an image being removed
          options.inDither = false;
          options.inInputShareable = true; // inputStream can be shared
          options.inTempStorage = CoreApplication.getInstance().g_tempByteArray;
          options.inJustDecodeBounds = true;
          
          // get the image dimensions only
          BitmapFactory.decodeFileDescriptor(fd, tempRect, options);
          options.inSampleSize = calculateInSampleSize(options, size.getX(), size.getY());

          // actually decode image to a bitmap
          options.inJustDecodeBounds = false;

          Bitmap bmp;
          if (mode == GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_COPIED || mode == GuiEnums.ImageStyle.CTRL_IMAGE_STYLE_TILED) {
            // Use BitmapRegionDecoder to decode only the needed region of the image
            
            try {
              BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(fis, true);
              Rect rec = new Rect(0, 0, Math.min(width, options.outWidth), Math.min(height, options.outHeight));
              
              bmp = regionDecoder.decodeRegion(rec, null);
              
            } catch (IOException ex) {
              Logger.getInstance().warning("BMP images cannot be used in a wallpaper with style set to tiled or copied");
              bmp = BitmapFactory.decodeFileDescriptor(fd, tempRect, options);
              
            } catch (Exception ex) {
              Logger.getInstance().warning("BitmapRegionDecoder.decodeRegion failed, loading bitmap with BitmapFactory.decodeFileDescriptor, TILED/COPIED mode disabled");
              bmp = BitmapFactory.decodeFileDescriptor(fd, tempRect, options);
            }
          } else {
            bmp = BitmapFactory.decodeFileDescriptor(fd, tempRect, options);
          }
          
          Bitmap bmp_right = applyExifOrientation(bmp, readOrientation(filename));
          bitmap = new BitmapDrawable(bmp_right);          
          bitmap.setTargetDensity(bitmap.getBitmap().getDensity());
          fis.close();
        } else {
          // no file descriptor - decode from the stream instead
          in = fis;
        }

      } catch (Exception ex) {
        ClientEventHub.logDebug(String.format("{0}\n{1}", filename, CoreApplication.StackTraceToString(ex.getStackTrace())));
        if (fis != null) {
          try {
            fis.close();
          } catch (IOException e2) {
          }
        }
      }
    }

    if (in != null) {
      try {
        bitmap = decodeDrawable(in);
      } catch (Exception e) {
        if (filename.endsWith("ICO")) {
          try {
            in.reset();
          } catch (Exception e2) {
          }
        } else {
          ClientEventHub.logDebug(filename + "\n" + CoreApplication.StackTraceToString(e.getStackTrace()));
        }

      }
       
      try {
        in.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return bitmap;
  }

  /**
   * Loading images embedded as resources is not supported; always returns null.
   */
  private static BitmapDrawable loadResourceBitmap(String imageName, boolean showError) {
    return null;
  }

  /**
   * Load image (bitmap) object corresponding to the specified path and that is realized on the display given its dimension
   * 
   * @param imagePath
   *          Abstract path of the image. This includes '@' for resources.
   * @param showError
   *          Indicates if an error should be reported in case where its supported.
   * @param width
   *          Width of the Image
   * @param height
   *          Height of the Image
   * @param mode
   *          mode of the Image
   * @param preserveIfInCache
   *          Not used: a bitmap in cache is returned only while its size and mode are the ones asked for
   */
  public static BitmapDrawable loadBitmap(String imagePath, boolean showError, int width, int height, GuiEnums.ImageStyle mode, boolean preserveIfInCache) {

    BitmapDrawable bitmapDrawable = null;
    ColumnImage columnImage;

    if (height != 0 && width != 0) {
      String key = imagePath.toLowerCase();

      boolean refresh = false;

      columnImage = LruTable.getInstance().getEntry(key);

      if (columnImage != null) {
        // we found the bitmap in cache
        bitmapDrawable = columnImage.getImage();

        // reload if the size or mode changed, or for camera, gallery and crop images
        if ((columnImage.getLayout().getX() != width || columnImage.getLayout().getY() != height) || (mode != columnImage.getMode())
            || imagePath.contains("/camera.jpg") || imagePath.contains("/gallery.jpg") || imagePath.contains("/crop.jpg")) {
          refresh = true;
        }
      }

      // load the image from the file system
      if (bitmapDrawable == null || refresh) {

        bitmapDrawable = loadBitmapFile(imagePath, showError, width, height, mode);

        if (bitmapDrawable != null) {
          // now put the image (bitmap) into cache.
          columnImage = new ColumnImage(bitmapDrawable, new Point2(width, height), mode);
          LruTable.getInstance().putEntry(key, columnImage);
        }
      }
    }
    return bitmapDrawable;
  }

  /**
   * Calculate the sample size from the ratios of the image size to the requested size.
   */
  public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

    int inSampleSize = 1;
    final int height = options.outHeight;
    final int width = options.outWidth;

    if (height > reqHeight || width > reqWidth) {

      // Choose the smallest ratio as inSampleSize value
      inSampleSize = Math.round((float) height / reqHeight);
      int widthSample = Math.round((float) width / reqWidth);
      inSampleSize = inSampleSize < widthSample ? inSampleSize : widthSample;
      if ((inSampleSize == 1) && (width >= getMaxSize().getX() || height >= getMaxSize().getY())) {
        // if the image is too large to be handled by the runtime, down-size it
        inSampleSize++;
      }

    }

    return inSampleSize;
  }

  /**
   * Update the maxSize, which contains maximum possible texture dimensions, that this device can handle. This will be maximum size
   * of Bitmap that can possibly ever be loaded on this device.
   * 
   * @param canvas
   *          - to fetch maximum Bitmap width and height
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public static void updateMaxSize(Canvas canvas) {
    maxSize.setX(canvas.getMaximumBitmapWidth());
    maxSize.setY(canvas.getMaximumBitmapHeight());
  }

  /**
   * @return Maximum possible texture dimension, that this device can handle.
   */
  public static Point2 getMaxSize() {
    return maxSize;
  }

  /**
   * @param dp
   *          - dp to be converted to pixels
   * @return Pixels equivalent of the given dp
   */
  public static int dpToPx(int dp) {
    float density = CoreApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
    return Math.round((float) dp * density);
  }

  /**
   * This function is used to scale an image to the required size and save it as JPEG.
   * 
   * @param bitmap
   *          - Source of the Bitmap
   * @param outFileName
   *          - Destination for the converted Bitmap
   * @param targetWidth
   *          - 0 keeps the bitmap's width
   * @param targetHeight
   *          - 0 keeps the bitmap's height
   * @param quality
   *          - JPEG quality, at most 95
   * @return true on success
   */
  public static boolean saveScaledJpeg(Bitmap bitmap, String outFileName, int targetWidth, int targetHeight, int quality) {
    Bitmap tempImg;
    ByteArrayOutputStream out;
    FileOutputStream fos;

    if (quality > 95) {
      quality = 95;
    }

    try {
      // 73 is the default byte order if the file has no metadata
      org.apache.sanselan.formats.tiff.write.TiffOutputSet metadata = ImageUtils.openOrCreateMetadata(new File(outFileName), 73);

      tempImg = Bitmap.createScaledBitmap(bitmap, targetWidth == 0 ? bitmap.getWidth() : targetWidth,
          targetHeight == 0 ? bitmap.getHeight() : targetHeight, false);

      // Compress new jpeg
      out = new ByteArrayOutputStream();
      tempImg.compress(Bitmap.CompressFormat.JPEG, quality, out);

      // create file
      File outFile = new File(outFileName);
      fos = new FileOutputStream(outFile);
      out.writeTo(fos);
      fos.close();
      ArrayList<String> tags = new ArrayList<String>();
      tags.add(ExifInterface.TAG_ORIENTATION);
      writeExifTags(metadata, outFile, tags);

      tempImg.recycle();
      bitmap.recycle();

      Runtime.getRuntime().gc();

    } catch (Exception e) {
      Logger.getInstance().error(e);
      return false;
    } catch (OutOfMemoryError ex) {
      Logger.getInstance().error("ImageUtils:imageManipulate out of memory error occured");
      return false;
    }
    return true;

  }
  
  /**
   * writes the metadata to the file; the given tags are removed, all other fields are taken from the given metadata object
   * @param metadata the metadata object where to get tag's values
   * @param origFile the image to which the metadata will be written
   * @param tags a list of tags to remove
   * @return result of the operation
   */
  public static boolean writeExifTags(org.apache.sanselan.formats.tiff.write.TiffOutputSet metadata, File origFile, List<String> tags) {
    String fileName = origFile.getAbsolutePath() + ".tmp";
    OutputStream os = null;
    File file = null;
    
    try {
      file = new File(fileName);
      org.apache.sanselan.formats.tiff.write.TiffOutputSet metaDataOut = openOrCreateMetadata(origFile, metadata.byteOrder);
      if (metadata.byteOrder != metaDataOut.byteOrder)
        return false;
      metaDataOut.getOrCreateRootDirectory();
      List list = metadata.getDirectories();
      for(int i = 0 ; i < list.size(); i++) {
        org.apache.sanselan.formats.tiff.write.TiffOutputDirectory dir = (org.apache.sanselan.formats.tiff.write.TiffOutputDirectory) list.get(i);
        
        org.apache.sanselan.formats.tiff.write.TiffOutputDirectory dirOut = getOrCreateDirectory(metaDataOut, dir);
        if(dirOut == null)
          continue;
        List entries = dir.getFields();
        for(int j = 0; j < entries.size(); j++) {
          org.apache.sanselan.formats.tiff.write.TiffOutputField e = (org.apache.sanselan.formats.tiff.write.TiffOutputField) entries.get(j);
          if(tags != null && tags.contains(e.tagInfo.name)) 
            dirOut.removeField(e.tagInfo);
          else { 
            dirOut.removeField(e.tagInfo);
            dirOut.add(e);
          }
        }
      }
      
      os = new BufferedOutputStream(new FileOutputStream(file));
      org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter es = new org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter();
      es.updateExifMetadataLossless(origFile, os, metaDataOut);
      os.close();
      
      if(origFile.delete())
        file.renameTo(origFile);
      
      return true;
    } 
    catch (org.apache.sanselan.ImageReadException ex) {
      ex.printStackTrace();
    } catch (org.apache.sanselan.ImageWriteException ex) {
      ex.printStackTrace();
    } catch (IOException ex) {
      ex.printStackTrace();
    } finally {
      if (os != null) try {
        os.close();
      } catch (IOException e) {}
      if (file != null && file.exists())
        file.delete();
    }
    
    return false;    
  }
  
  public static org.apache.sanselan.formats.tiff.write.TiffOutputSet openOrCreateMetadata(File file, int format) throws IOException, org.apache.sanselan.ImageReadException, org.apache.sanselan.ImageWriteException {
    org.apache.sanselan.formats.tiff.write.TiffOutputSet result = null;
    org.apache.sanselan.formats.tiff.TiffImageMetadata metaData = null;
  
    JpegImageMetadata metadataWriter = (JpegImageMetadata) org.apache.sanselan.Sanselan.getMetadata(file);
    if (metadataWriter != null) {
      metaData = metadataWriter.getExif();
      if (metaData != null){
        result = metaData.getOutputSet();
      }
    }
  
    if(result == null){
      
      result = new org.apache.sanselan.formats.tiff.write.TiffOutputSet(metaData != null ? metaData.contents.header.byteOrder : format);
    }
  
    return result;
  }
  
  private static org.apache.sanselan.formats.tiff.write.TiffOutputDirectory getOrCreateDirectory(org.apache.sanselan.formats.tiff.write.TiffOutputSet metaData, org.apache.sanselan.formats.tiff.write.TiffOutputDirectory src) {
    org.apache.sanselan.formats.tiff.write.TiffOutputDirectory dir = metaData.findDirectory(src.type);
    if (dir == null) {
      dir = new org.apache.sanselan.formats.tiff.write.TiffOutputDirectory(src.type);
      try {
        metaData.addDirectory(dir);
      } catch (org.apache.sanselan.ImageWriteException ex) {
        dir = null;
      }
    }
    return dir;
  }

  /**
   * Applies the EXIF orientation to the given bitmap by rotating the actual bitmap pixels.
   * 
   * @param bitmap The original bitmap
   * @param orientation The EXIF orientation tag value
   * @return The bitmap with pixels rotated according to the orientation
   */
  public static Bitmap applyExifOrientation(Bitmap bitmap, int orientation) {
    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        Bitmap rotated90 = rotateBitmap(bitmap, 90);
        bitmap.recycle();
        return rotated90;
      case ExifInterface.ORIENTATION_ROTATE_180:
        Bitmap rotated180 = rotateBitmap(bitmap, 180);
        bitmap.recycle();
        return rotated180;
      case ExifInterface.ORIENTATION_ROTATE_270:
        Bitmap rotated270 = rotateBitmap(bitmap, 270);
        bitmap.recycle();
        return rotated270;
      default:
        return bitmap;
    }
  }

  /**
   * Rotates a bitmap by the specified degrees and recycles the source.
   * 
   * @param source The source bitmap
   * @param degrees The rotation angle in degrees (90, 180, 270, etc.)
   * @return A new rotated bitmap
   */
  private static Bitmap rotateBitmap(Bitmap source, float degrees) {
    Matrix matrix = new Matrix();
    matrix.postRotate(degrees);
    Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    source.recycle();
    return rotated;
  }

}
