/*
 * Tests for the picture-shrinking and restoring tool, each building small zip documents in a
 * temporary directory, running the tool on them and reading the resulting zip back entry by entry.
 * The helpers work as a chain: picture encodes a blank image, zip packs name and bytes pairs into
 * a document, entries unpacks a result in zip order, and size decodes a picture's dimensions. The
 * shrink tests expect a "_CPX" copy beside the input. The restore tests pair a "_CPX" document
 * with its reference and expect a "_CPX_RESTORED" copy, which assertRestored checks against the
 * latest doc.docx.
 */
package com.lm.msocomprex;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MsoComprexTest
{
  static final String XML  = "word/document.xml";
  static final String PNG  = "word/media/image1.png";
  static final String JPEG = "word/media/image2.jpeg";

  /**
   * JUnit gives each test a fresh directory, so names such as doc.docx can be reused and
   * overwritten freely inside one test.
   */
  @TempDir
  Path dir;

  @Test
  void replacesPicturesWithPlaceholdersInTheirOwnFormat() throws Exception
  {
    // The upper-case PIC.JPG name checks that the format is detected from the bytes rather than
    // from the extension case.
    final Map<String, String> aFormats = Map.of(PNG, "png", JPEG, "jpeg", "word/media/image3.gif", "gif",
                                                "word/media/PIC.JPG", "jpeg", "word/media/image5.bmp", "bmp");
    // The empty "word/" entry checks that directory entries survive and keep their place in the
    // entry order.
    final Path aDoc = zip("doc.docx", "word/", new byte[0], XML, "<doc/>".getBytes(),
                          PNG, picture(200, 150, "png"), JPEG, picture(200, 150, "jpeg"),
                          "word/media/image3.gif", picture(200, 150, "gif"), "word/media/PIC.JPG", picture(200, 150, "jpeg"),
                          "word/media/image5.bmp", picture(200, 150, "bmp"));
    MsoComprex.main(new String[] { aDoc.toString() });
    final Map<String, byte[]> aIn = entries(aDoc);
    final Map<String, byte[]> aOut = entries(dir.resolve("doc_CPX.docx"));
    // Both maps are LinkedHashMaps filled in zip order, so this compares names and their order,
    // not just the set of names.
    assertEquals(List.copyOf(aIn.keySet()), List.copyOf(aOut.keySet()));
    assertArrayEquals(aIn.get(XML), aOut.get(XML));
    for (final Map.Entry<String, String> aE : aFormats.entrySet())
    {
      final byte[] aPicture = aOut.get(aE.getKey());
      // Lower-casing the reader's format name lets "JPEG" or "jpeg" match the expected value; the
      // key is the failure message.
      assertEquals(aE.getValue(), ImageIO.getImageReaders(ImageIO.createImageInputStream(new ByteArrayInputStream(aPicture)))
                                         .next().getFormatName().toLowerCase(), aE.getKey());
      assertNotEquals("200x150", size(aPicture), aE.getKey());
    }
  }

  @Test
  void shrinksWiderPicturesKeepingTheirRatio() throws Exception
  {
    final Path aDoc = zip("doc.docx", PNG, picture(2000, 1500, "png"), JPEG, picture(300, 200, "jpeg"));
    // The third argument caps the width. Here 2000x1500 becomes 800 wide and 1500*800/2000 = 600
    // high, while the 300-wide picture is already under the cap and is kept at 300x200.
    MsoComprex.main(new String[] { aDoc.toString(), "", "800" });
    final Map<String, byte[]> aOut = entries(dir.resolve("doc_CPX.docx"));
    assertEquals("800x600", size(aOut.get(PNG)));
    assertEquals("300x200", size(aOut.get(JPEG)));
  }

  @Test
  void restoresPicturesFromTheReference() throws Exception
  {
    MsoComprex.main(new String[] { cpx().toString(), original(PNG, JPEG).toString() });
    assertRestored();
  }

  @Test
  void restoresAndShrinksPicturesFromTheReference() throws Exception
  {
    MsoComprex.main(new String[] { cpx().toString(), original(PNG, JPEG).toString(), "800" });
    final Map<String, byte[]> aOut = entries(dir.resolve("doc_CPX_RESTORED.docx"));
    assertEquals("800x600", size(aOut.get(PNG)));
    // 30x20 is below the 800 cap, so it keeps its size.
    assertEquals("30x20", size(aOut.get(JPEG)));
    // A reference picture that no reader decodes is restored as it is.
    zip("doc.docx", "word/media/image1.emf", "EMF".getBytes(), JPEG, picture(30, 20, "jpeg"));
    MsoComprex.main(new String[] { cpx().toString(), dir.resolve("doc.docx").toString(), "800" });
    // The reference entry is named image1.emf but lands under the placeholder's image1.png name,
    // so matching ignores the extension.
    assertArrayEquals("EMF".getBytes(), entries(dir.resolve("doc_CPX_RESTORED.docx")).get(PNG));
  }

  @Test
  void takesACpxSecondArgumentAsTheDocument() throws Exception
  {
    // With the arguments swapped, the output is still named after the "_CPX" document.
    MsoComprex.main(new String[] { original(PNG, JPEG).toString(), cpx().toString() });
    assertFalse(Files.exists(dir.resolve("doc_RESTORED.docx")));
    assertRestored();
  }

  @Test
  void findsPicturesTheReferenceListsInAnotherOrder() throws Exception
  {
    // toRealPath gives the canonical form that getCanonicalPath returns for each descriptor link
    // below.
    final String aRef = original(JPEG, PNG).toRealPath().toString();
    new MsoComprex(aRef).process(cpx().toString());
    assertRestored();
    // The rescan closes the reference streams it replaces.
    for (final File aFd : new File("/proc/self/fd").listFiles()) assertNotEquals(aRef, aFd.getCanonicalPath());
  }

  @Test
  void refusesMissingFilesTwoCpxDocumentsAndMissingPictures() throws Exception
  {
    final PrintStream aErr = System.err;
    final ByteArrayOutputStream aBAOS = new ByteArrayOutputStream();
    // Autoflush pushes each message into the buffer at once. The buffer keeps growing across
    // calls, so each contains check also sees earlier messages.
    System.setErr(new PrintStream(aBAOS, true));
    try
    {
      MsoComprex.main(new String[0]);
      assertTrue(aBAOS.toString().contains("NO FILE !?"));
      MsoComprex.main(new String[] { cpx().toString(), dir.resolve("other_CPX.docx").toString() });
      assertTrue(aBAOS.toString().contains("REF ENDS WITH '_cpx.' ??"));
      // This reference holds only image1, so the lookup for image2 fails.
      MsoComprex.main(new String[] { cpx().toString(), zip("doc.docx", PNG, picture(2000, 1500, "png")).toString() });
      assertTrue(aBAOS.toString().contains("NOT FOUND: word/media/image2"));
    }
    finally
    {
      // Restoring in finally keeps a failed assertion from leaving stderr redirected for later
      // tests.
      System.setErr(aErr);
    }
  }

  // The "_CPX" document holds small placeholders under the original pictures' names.
  Path cpx() throws Exception
  {
    return zip("doc_CPX.docx", XML, "<doc/>".getBytes(), PNG, picture(8, 8, "png"), JPEG, picture(8, 8, "jpeg"));
  }

  /**
   * Entry order follows the arguments, which lets a test give the reference a different order from
   * the "_CPX" document.
   */
  Path original(final String aFirst, final String aSecond) throws Exception
  {
    final Map<String, byte[]> aPictures = Map.of(PNG, picture(2000, 1500, "png"), JPEG, picture(30, 20, "jpeg"));
    return zip("doc.docx", XML, "<doc/>".getBytes(), aFirst, aPictures.get(aFirst), aSecond, aPictures.get(aSecond));
  }

  void assertRestored() throws Exception
  {
    final Map<String, byte[]> aOriginal = entries(dir.resolve("doc.docx"));
    final Map<String, byte[]> aOut = entries(dir.resolve("doc_CPX_RESTORED.docx"));
    // The output keeps the "_CPX" document's order even when the reference lists its pictures in
    // another order.
    assertEquals(List.of(XML, PNG, JPEG), List.copyOf(aOut.keySet()));
    assertArrayEquals(aOriginal.get(PNG), aOut.get(PNG));
    assertArrayEquals(aOriginal.get(JPEG), aOut.get(JPEG));
  }

  /**
   * Arguments alternate entry name and byte array, and an existing file of the same name is
   * truncated.
   */
  Path zip(final String aFile, final Object... aEntries) throws Exception
  {
    final Path aPath = dir.resolve(aFile);
    try (ZipOutputStream aZOS = new ZipOutputStream(Files.newOutputStream(aPath)))
    {
      for (int i = 0; i < aEntries.length; i += 2)
      {
        aZOS.putNextEntry(new ZipEntry((String) aEntries[i]));
        aZOS.write((byte[]) aEntries[i + 1]);
      }
    }
    return aPath;
  }

  static Map<String, byte[]> entries(final Path aPath) throws Exception
  {
    final Map<String, byte[]> aMap = new LinkedHashMap<>();
    try (ZipInputStream aZIS = new ZipInputStream(Files.newInputStream(aPath)))
    {
      // readAllBytes reads only up to the end of the current entry, so each name is paired with
      // its own data.
      for (ZipEntry aE; (aE = aZIS.getNextEntry()) != null; ) aMap.put(aE.getName(), aZIS.readAllBytes());
    }
    return aMap;
  }

  static byte[] picture(final int aW, final int aH, final String aType) throws Exception
  {
    final ByteArrayOutputStream aBAOS = new ByteArrayOutputStream();
    // The image is all black because a new BufferedImage starts zeroed; only its size and encoding
    // matter to the tests.
    ImageIO.write(new BufferedImage(aW, aH, BufferedImage.TYPE_INT_RGB), aType, aBAOS);
    return aBAOS.toByteArray();
  }

  static String size(final byte[] aPicture) throws Exception
  {
    final BufferedImage aImg = ImageIO.read(new ByteArrayInputStream(aPicture));
    return aImg.getWidth() + "x" + aImg.getHeight();
  }
}
