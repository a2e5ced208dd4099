/*
 * Rewrites a zip-based document entry by entry into a sibling file, copying readable non-image
 * entries unchanged and replacing each image entry. With no reference archive, images are shrunk
 * to maxWidth or replaced by a noisy placeholder, giving a _CPX file. Given a reference archive,
 * process pulls the image with the same name from it through getRef, giving a _RESTORED file.
 * resize and randomize both decode with ImageIO and return the re-encoded bytes as an in-memory
 * stream. The constructor opens the reference stream, getRef reads it forward, and process closes
 * it at its end.
 */
package com.lm.msocomprex;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;

public class MsoComprex
{
  /**
   * A null refPath selects compress mode (suffix _CPX); a non-null one selects restore mode and is
   * reset to null once process finishes.
   */
  String              refPath   = null;
  BufferedInputStream refBIS    = null;
  /**
   * getRef leaves this stream positioned inside the matching entry, so callers read that entry's
   * bytes straight from it.
   */
  ArchiveInputStream  zippedRef = null;
  /**
   * Any value of 0 or less, including the default -1, turns resizing off.
   */
  int                 maxWidth  = -1;
  
  public MsoComprex() throws Exception
  {
  }

  /**
   * Opens the reference archive at once; a null path leaves the instance in compress mode, like
   * the no-argument constructor.
   */
  public MsoComprex(final String aRefPath) throws Exception
  {
    if (aRefPath != null)
    {
      System.out.println("INITIALIZING REF:"  + aRefPath);
      refPath = aRefPath;
      refBIS = new BufferedInputStream(new FileInputStream(refPath));
      zippedRef = new ArchiveStreamFactory().createArchiveInputStream(refBIS);
    }
  }
  
  public void process(final String aDocPath) throws Exception
  {
    // create input streams
    System.out.println("PROCESSING DOC:"  + aDocPath);
    final BufferedInputStream aBIS    = new BufferedInputStream(new FileInputStream(aDocPath));
    // The suffix goes before the last dot: "report.docx" becomes "report_CPX.docx", or
    // "report_RESTORED.docx" in restore mode, so the path needs a dot.
    int aPos = aDocPath.lastIndexOf(".");
    String aOutPath = aDocPath.substring(aPos);
    aOutPath = aDocPath.substring(0, aPos) + (refPath == null ? "_CPX" : "_RESTORED") + aOutPath;
    final BufferedOutputStream aBOS    = new BufferedOutputStream(new FileOutputStream(aOutPath));
    final ArchiveInputStream aZippedIn = new ArchiveStreamFactory().createArchiveInputStream(aBIS);
    final ZipArchiveOutputStream aZippedOut = new ZipArchiveOutputStream(aBOS);
    // main/others
    ArchiveEntry  aEI = null;
    while ((aEI = aZippedIn.getNextEntry()) != null)
    {
      // Unreadable entries are dropped, not written to the output.
      if (!aZippedIn.canReadEntryData(aEI)) continue;
      final String  aName   = aEI.getName();
      final String  aNameLC = aName.toLowerCase();
      // Only the name is carried over; the entry is opened before branching so closeArchiveEntry
      // below pairs with it for directories, copies and images alike.
      final ZipArchiveEntry aEO = new ZipArchiveEntry(aName);
      aZippedOut.putArchiveEntry(aEO);
      if (aEI.isDirectory()) System.out.println("DIR: " + aName);
      else if    (   !aNameLC.endsWith(".png") && !aNameLC.endsWith(".gif")
                  && !aNameLC.endsWith(".jpg") && !aNameLC.endsWith(".jpeg")
                  && !aNameLC.endsWith(".bmp")                            )    // NOT AN IMAGE
      {
        System.out.println("COPYING: " + aName);
        IOUtils.copy(aZippedIn, aZippedOut);
      }
      else  // PICTURES TO BE COMPRESSED/REPLACED
      {
        // The extension is cut from aNameLC, so "PIC.JPG" yields "jpg", which finds its placeholder
        // and is turned into "jpeg" later.
        final String aExt = aNameLC.substring(aNameLC.lastIndexOf(".")+1);  // REF KEEPS THEM ALL !!
        if (refPath != null)                                                // REF/RECONSTRUCTION MODE
        {
          // The returned stream is the reference archive itself, so copying reads only to that
          // entry's end; it is not closed, as that would end the reference archive.
          InputStream aIS = getRef(aName);                                  // READING STREAM TO THE REQUIRED
          if (maxWidth> 0)                                                  // RESIZING
          {
            System.out.println("RESIZING REF: " + aName);
            // aExt comes from the document's name, so a reference "image1.png" matched by
            // "image1.jpeg" is re-encoded as JPEG; the close below releases only the in-memory
            // copy.
            aIS = resize(aIS, aExt);                                        // RESIZE STREAM IN MEM
            IOUtils.copy(aIS, aZippedOut);                                  // APPEND TO OUTPUT
            aIS.close();
          }
          else
          {
            System.out.println("RESTORING REF: " + aName);
            IOUtils.copy(aIS, aZippedOut);                                  // APPEND TO OUTPUT
          }
        }
        else                                                                // NO REF MODE
        {
          if (maxWidth> 0)                                                  // RESIZE
          {
            System.out.println("RESIZING: " + aName);
            // Reads only the current entry's bytes from the document archive.
            final InputStream aIS = resize(aZippedIn, aExt);
            IOUtils.copy(aIS, aZippedOut);
            aIS.close();
          }
          else
          {
            System.out.println("REPLACING: " + aName);
            // A relative name resolves against this class's package, so a placeholder resource
            // must exist for each of the five accepted extensions.
            final InputStream aIS = MsoComprex.class.getResourceAsStream("imgs/NoImg." + aExt);
            final InputStream aISr = randomize(aIS, aExt);
            IOUtils.copy(aISr, aZippedOut);
            aIS.close();
            aISr.close();
          }
        }
      }
      aZippedOut.closeArchiveEntry();
    }
    aZippedOut.flush();
    aZippedOut.close();
    aZippedIn.close();
    aBIS.close();
    // With refPath cleared, a later process call on this instance runs in compress mode.
    if (refPath != null)
    {
      zippedRef.close();
      refBIS.close();
      refPath = null;
    }
  }

  /**
   * Matches names with the extension cut off, so "word/media/image1.png" matches
   * "word/media/image1.jpeg". The first scan continues from where the last match left the stream,
   * which finds later entries without rereading when both archives list images in the same order;
   * on a miss the file is reopened and scanned from the start, and a second miss throws.
   */
  InputStream getRef(String aName) throws Exception
  {
    int aPos = aName.lastIndexOf(".");
    // A dot at position 0 is kept, so a name like ".png" is compared whole.
    if (aPos > 0) aName = aName.substring(0, aPos);
    ArchiveEntry  aEI = null;
    while ((aEI = zippedRef.getNextEntry()) != null)
    {
      if (!zippedRef.canReadEntryData(aEI)) continue;
      String aNameR = aEI.getName();
      aPos = aNameR.lastIndexOf(".");
      if (aPos > 0) aNameR = aNameR.substring(0, aPos);
      if (aNameR.equals(aName))  // EXT. *MAY* DIFFER !!
      {
        return zippedRef;
      }
    }
    // MAY BE, NOT FOUND ? RETRY FROM SCRATCH
    zippedRef.close();
    // Both fields are replaced, so later getRef calls continue in the reopened stream.
    refBIS = new BufferedInputStream(new FileInputStream(refPath));
    zippedRef = new ArchiveStreamFactory().createArchiveInputStream(refBIS);
    while ((aEI = zippedRef.getNextEntry()) != null)
    {
      if (!zippedRef.canReadEntryData(aEI)) continue;
      String aNameR = aEI.getName();
      aPos = aNameR.lastIndexOf(".");
      if (aPos > 0) aNameR = aNameR.substring(0, aPos);
      if (aNameR.equals(aName))  // EXT. *MAY* DIFFER !!
      {
        return zippedRef;
      }
    }
    // UTTERLY FAILED !
    throw new Exception("NOT FOUND: " + aName);
  }

  // RESIZE IMAGE (WITH RATIO) + READER / WRITER SIZED TO FINAL SIZE
  InputStream resize(final InputStream aIS, String aType) throws Exception
  {
    // ImageIO format name for the write below; the png check also sees this converted type.
    if (aType.equals("jpg")) aType = "jpeg";
    
    // Read the image; one that no reader can decode is passed on unchanged
    final byte[] aSrc = aIS.readAllBytes();
    BufferedImage aImg = ImageIO.read(new ByteArrayInputStream(aSrc));
    // The bytes are buffered first so they can be returned as they are when ImageIO.read finds no
    // reader.
    if (aImg == null) return new ByteArrayInputStream(aSrc);
    final int aWidth = aImg.getWidth();
    final int aHeight = aImg.getHeight();
    if (aWidth > maxWidth) // RESIZE REQUIRED
    {
      // Height scales by the same ratio and both sizes are truncated: maxWidth 500 on 1000x333
      // gives ratio 0.5 and 500x166.
      final double aRatio = (double) maxWidth / aWidth;
      final int aW = (int) (aWidth * aRatio);
      final int aH = (int) (aHeight * aRatio);
      System.out.println(aWidth + "x" + aHeight + "=>" + aW + "x" + aH);

      // Create new (blank) image of required (scaled) size
      BufferedImage aI = new BufferedImage(aW, aH, ("png".equals(aType) ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB));

      // Paint scaled version of image to new image
      Graphics2D g2 = aI.createGraphics();
      // The target keeps alpha only for png; other types are drawn onto opaque RGB, with these
      // hints smoothing the downscale.
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.drawImage(aImg, 0, 0, aW, aH, null);

      // clean up
      aImg = aI;
    }
    else
    {
      // Images no wider than maxWidth are still re-encoded at their own size rather than passed
      // through.
      System.out.println(aWidth + "x" + aHeight + "=> KEPT");
    }
    // Write to in-mem stream
    ByteArrayOutputStream aBAOS = new ByteArrayOutputStream();
    // aImg is the scaled copy when resizing happened, else the decoded original.
    ImageIO.write(aImg, aType, aBAOS);
    return new ByteArrayInputStream(aBAOS.toByteArray());
  }  

  // Fill with random noise, then blend the placeholder image over it
  InputStream randomize(final InputStream aIS, String aType) throws Exception
  {
    if (aType.equals("jpg")) aType = "jpeg";
    
    // Read the image
    BufferedImage aImg = ImageIO.read(aIS);
    final int aWidth = aImg.getWidth();
    final int aHeight = aImg.getHeight();
    // The output always has the placeholder's size.
    System.out.println(aWidth + "x" + aHeight + "=>" + aWidth + "x" + aHeight);

    // Create new (blank) image of required (scaled) size
    BufferedImage aI = new BufferedImage(aWidth, aHeight, BufferedImage.TYPE_INT_RGB);

    // Paint scaled version of image to new image
    Graphics2D g2 = aI.createGraphics();
    // Each pixel gets its own colour, each channel 0 to 254 since the product is truncated; a
    // 200x100 placeholder means 20,000 fillRect calls.
    for (int x = 0; x < aWidth; ++x)
    {
      for (int y = 0; y < aHeight; ++y)
      {
        g2.setColor(new Color((int) (Math.random()*255), (int) (Math.random()*255), (int) (Math.random()*255)));
        g2.fillRect(x, y, 1, 1);
      }
    }
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // The placeholder is drawn at 80% opacity, so some noise shows through; the RGB target drops
    // any alpha.
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
    g2.drawImage(aImg, 0, 0, aWidth, aHeight, null);
    
    // Write to in-mem stream
    ByteArrayOutputStream aBAOS = new ByteArrayOutputStream();
    ImageIO.write(aI, aType, aBAOS);
    return new ByteArrayInputStream(aBAOS.toByteArray());
  }  
  
  // INVOQUATION
  public static void main(final String[] args)
  {
    try
    {
      // Arguments are document path, optional reference path and optional maxWidth; an empty
      // string skips an optional one.
      String  aRefPath = null;
      String  aDocPath  = null;
      
      // missing files ?
      if (        args.length == 0)   { throw new Exception("NO FILE !?"); }
      else if    (args.length >= 1)
      {
        System.out.println("ARG0=" + args[0]);
        aDocPath = args[0];
      }
      if (        args.length >= 2 && !args[1].isEmpty())
      {
        System.out.println("ARG1=" + args[1]);
        aRefPath = args[1];
        // Matches a _cpx name whose extension is four characters ending in x, such as
        // "report_CPX.docx". Given "report.docx report_CPX.docx", the two swap, so the compressed
        // file is restored from the original into "report_CPX_RESTORED.docx".
        if (aRefPath.toLowerCase().matches(".*_cpx\\....x"))    // INVERT REF & DOC IF DOC IS A PREVIOUS RET. _CPX
        {
          aDocPath = args[1];   
          aRefPath = args[0];
        }
        // After any swap the reference must still not be a _CPX file, as when both arguments are.
        if (aRefPath.toLowerCase().matches(".*_cpx\\....x")) { throw new Exception("REF ENDS WITH '_cpx.' ??"); }
      }
      final MsoComprex  aMC = new MsoComprex(aRefPath);
      if (        args.length >= 3 && !args[2].isEmpty()   )
      {
        System.out.println("ARG2=" + args[2]);
        // Set after construction and before process reads it; a non-number throws and is reported
        // below.
        aMC.maxWidth = Integer.parseInt(args[2]);
      }
      
      aMC.process(aDocPath);
    }
    catch (final Throwable t)
    {
      // Every failure, including a missing argument, is printed here and main returns normally.
      t.printStackTrace(System.err);
    }
  }
}
