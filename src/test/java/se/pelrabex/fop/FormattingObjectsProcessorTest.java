/*
 * Tests FormattingObjectsProcessorImpl through its interface by rendering small documents into
 * memory and checking the bytes, the captured console output and the thrown exceptions. The
 * helpers build a one-page formatting-objects document, render it and decode the result so that
 * binary signatures and offsets can be checked on a String. Tests that need other settings replace
 * the processor field, which JUnit recreates for each test.
 */
package se.pelrabex.fop;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.ByteBuffer;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.fop.*;

public class FormattingObjectsProcessorTest {
    /**
     * Template for one 100pt square page; fo() puts the flow content into %s, so each document is
     * complete apart from its blocks.
     */
    static final String FO = "<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:layout-master-set>"
            + "<fo:simple-page-master master-name='p' page-width='100pt' page-height='100pt'><fo:region-body/>"
            + "</fo:simple-page-master></fo:layout-master-set><fo:page-sequence master-reference='p'>"
            + "<fo:flow flow-name='xsl-region-body'>%s</fo:flow></fo:page-sequence></fo:root>";
    static final String HELLO = fo("<fo:block>Hello</fo:block>");
    /**
     * Refers to img.png by a relative name, so whether it loads depends on the base URL or URI
     * resolver in the settings.
     */
    static final String IMAGE = fo("<fo:block><fo:external-graphic src='img.png'/></fo:block>");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    FormattingObjectsProcessor processor = new FormattingObjectsProcessorImpl();

    static String fo(String flow) {
        return String.format(FO, flow);
    }

    static StreamSource source(String text) {
        return new StreamSource(new StringReader(text));
    }

    /**
     * Fails unless something was written. ISO-8859-1 maps each byte to one char, so a string index
     * equals a byte offset, which pngWidth relies on.
     */
    String render(FOPOutputFormat format, String source, String xsl, FOPSettings settings) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        processor.transform(format, out, source(source), xsl == null ? null : source(xsl), settings);
        assertTrue(out.size() > 0);
        return out.toString("ISO-8859-1");
    }

    /**
     * Unlike Runnable, this lets a lambda throw checked exceptions from render or App.main.
     */
    interface Job { void run() throws Exception; }

    /**
     * Swaps the chosen standard stream for a buffer while the job runs and restores it in finally,
     * so a failing job cannot leave output redirected; its exception then propagates and no text
     * is returned.
     */
    static String capture(boolean stderr, Job job) throws Exception {
        PrintStream old = stderr ? System.err : System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (stderr) System.setErr(new PrintStream(buf)); else System.setOut(new PrintStream(buf));
        try {
            job.run();
        } finally {
            if (stderr) System.setErr(old); else System.setOut(old);
        }
        return buf.toString();
    }

    static int pngWidth(String png) throws Exception {
        // A PNG starts with an 8-byte signature followed by the IHDR length and type, so its
        // big-endian width occupies bytes 16 to 19.
        return ByteBuffer.wrap(png.getBytes("ISO-8859-1"), 16, 4).getInt();
    }

    @Test
    public void appPrintsPngWriter() throws Exception {
        String printed = capture(false, () -> App.main(new String[0]));
        assertTrue(printed, printed.contains("PNGImageWriter"));
    }

    @Test
    public void foRendersIntoEveryFormat() throws Exception {
        for (FOPOutputFormat format : FOPOutputFormat.values()) {
            String out = render(format, HELLO, null, null);
            if (format == FOPOutputFormat.PDF) assertTrue(out.startsWith("%PDF"));
            if (format == FOPOutputFormat.PNG) assertTrue(out.startsWith("\u0089PNG\r\n\u001a\n"));
        }
    }

    @Test
    public void xmlGoesThroughStylesheet() throws Exception {
        String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:template match='/'>"
                + fo("<xsl:for-each select='items/item'><fo:block><xsl:value-of select='.'/></fo:block></xsl:for-each>")
                + "</xsl:template></xsl:stylesheet>";
        String out = render(FOPOutputFormat.TXT, "<items><item>Apple</item><item>Pear</item><item>Plum</item></items>", xsl, null);
        assertTrue(out, out.contains("Apple") && out.contains("Pear") && out.contains("Plum"));
    }

    @Test
    public void settingsReachDocument() throws Exception {
        FOPSettings settings = new FOPSettings();
        settings.setTitle("My Title");
        settings.setAuthor("Ann Author");
        settings.setSubject("My Subject");
        settings.setKeywords("key words");
        settings.setCreator("My Creator");
        settings.setProducer("My Producer");
        // Date(0) is the epoch, which must appear in the PDF's D: form with a Z zone, as in the
        // CreationDate entry below.
        settings.setCreationDate(new Date(0));
        String pdf = render(FOPOutputFormat.PDF, HELLO, null, settings);
        for (String entry : new String[] { "/Title (My Title)", "/Author (Ann Author)", "/Subject (My Subject)",
                "/Keywords (key words)", "/Creator (My Creator)", "/Producer (My Producer)", "/CreationDate (D:19700101000000Z)" })
            assertTrue(entry, pdf.contains(entry));
        assertTrue(render(FOPOutputFormat.PDF, HELLO, null, null).contains("/Producer (Apache FOP Version 1.1)"));

        int width = pngWidth(render(FOPOutputFormat.PNG, HELLO, null, null));
        settings.setTargetResolution(144);
        // Raising the target resolution from unset to 144 must double the pixel width, which shows
        // that the unset render uses 72.
        assertEquals(2 * width, pngWidth(render(FOPOutputFormat.PNG, HELLO, null, settings)));

        File image = folder.newFile("img.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
        settings = new FOPSettings();
        settings.setBaseURL(folder.getRoot().toURI().toString());
        // An image found through the base URL shows up as an image XObject in the PDF.
        assertTrue(render(FOPOutputFormat.PDF, IMAGE, null, settings).contains("/Subtype /Image"));
        // Without it, the second render could reuse the image already loaded through the base URL
        // and pass without the resolver ever being asked.
        processor = new FormattingObjectsProcessorImpl(); // a new image cache
        settings = new FOPSettings();
        // Serves only img.png from the temporary file; returning null for any other href leaves
        // that lookup to the default handling.
        settings.setURIResolver((href, base) -> href.equals("img.png") ? new StreamSource(image) : null);
        assertTrue(render(FOPOutputFormat.PDF, IMAGE, null, settings).contains("/Subtype /Image"));
    }

    @Test
    public void configurationTakesEffect() throws Exception {
        // The configuration sets the PDF renderer version, which must then appear in the file
        // header.
        processor = new FormattingObjectsProcessorImpl(new InputSource(new StringReader(
                "<fop version='1.0'><renderers><renderer mime='application/pdf'><version>1.5</version></renderer></renderers></fop>")));
        assertTrue(render(FOPOutputFormat.PDF, HELLO, null, null).startsWith("%PDF-1.5"));
        try {
            // A truncated configuration must fail in the constructor with an unchecked exception,
            // not on the first transform.
            new FormattingObjectsProcessorImpl(new InputSource(new StringReader("<fop")));
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void eventsReachListener() throws Exception {
        String out = capture(false, () -> render(FOPOutputFormat.PDF, HELLO, null, null));
        assertTrue(out, out.contains("xxx[INFO ] Rendered page #1."));
        // With no base URL or resolver, the image lookup fails, and that error event must go to
        // standard error instead of standard output.
        String err = capture(true, () -> render(FOPOutputFormat.PDF, IMAGE, null, null));
        assertTrue(err, err.contains("xxx[ERROR] "));
    }

    @Test
    public void failuresReachCaller() throws Exception {
        try {
            // A null output stream makes FOP itself fail, and that failure must arrive wrapped,
            // with the FOPException as its cause.
            processor.transform(FOPOutputFormat.PDF, null, source(HELLO), null, null);
            fail();
        } catch (WrappedFOPException expected) {
            assertTrue(expected.getCause() instanceof FOPException);
        }
        try {
            processor.transform(FOPOutputFormat.PDF, new ByteArrayOutputStream(),
                    source("<fo:root xmlns:fo='http://www.w3.org/1999/XSL/Format'><fo:block/></fo:root>"), null, null);
            fail();
        } catch (TransformerException expected) {
        }
        // The interrupt flag is set before a null format fails, and it must survive the failing
        // call; Thread.interrupted then clears it so later tests run uninterrupted.
        Thread.currentThread().interrupt();
        try {
            processor.transform(null, new ByteArrayOutputStream(), source(HELLO), null, null);
            fail();
        } catch (NullPointerException expected) {
            assertTrue(Thread.interrupted());
        }
    }
}
