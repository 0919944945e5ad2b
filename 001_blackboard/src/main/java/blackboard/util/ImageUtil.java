package blackboard.util;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageUtil
{
  public static final IFactory<ImageUtil> Factory = SingletonFactory.getFactory(ImageUtil.class);

  /**
   *
   * @param newWidth   new image width
   * @param newHeight  new image height
   * @param sourceFile original Image file
   * @param targetFile new image file to be created
   */
  public void resizeImage(File sourceFile, File targetFile,  int newWidth,  int newHeight) throws IOException
  {
    ImageInputStream inputStream = null;

    try
    {
      inputStream = ImageIO.createImageInputStream(sourceFile);

      Iterator<ImageReader> imageReaderIterator = ImageIO.getImageReaders(inputStream);

      if(imageReaderIterator.hasNext())
      {
        ImageReader imageReader = imageReaderIterator.next();
        ImageReadParam param = imageReader.getDefaultReadParam();
        String formatName = imageReader.getFormatName();

        // GIFs are copied unchanged, not resized, so the target keeps the source's dimensions.
        if("gif".equalsIgnoreCase(formatName))
        {
          // Don't resize Gif format; the sourceFile is copied to the target file directly.
          FileUtil.copyFile(sourceFile, targetFile);
          return;
        }

        // The stream is seek-forward-only and metadata is ignored, so only image 0 can be read
        // after this.
        imageReader.setInput(inputStream, true, true);

        BufferedImage bufferedImg = imageReader.read(0, param);
        Image tempImage = bufferedImg.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
        // getType() returns TYPE_CUSTOM (0) for some images, and that type cannot be constructed
        // here, so a standard RGB or ARGB type is used for those instead.
        int imageType = bufferedImg.getType();
        if(imageType == BufferedImage.TYPE_CUSTOM)
        {
          imageType = bufferedImg.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        }
        BufferedImage resized = new BufferedImage(newWidth, newHeight, imageType);

        Graphics2D g2d = resized.createGraphics();

        g2d.drawImage(tempImage, 0, 0, null);
        // Writes in the same format the reader detected. The return value of write is not checked,
        // so missing writer support is not reported.
        ImageIO.write(resized, formatName, targetFile);
        g2d.dispose();
      }
      else
      {
        throw new IOException(String.format("Not able to read image file, file name is: %s ", sourceFile.getName()));
      }
    }
    finally
    {
      IOUtil.silentClose(inputStream);
    }
  }
}
