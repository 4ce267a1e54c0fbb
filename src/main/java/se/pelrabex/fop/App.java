/*
 * Looks up Batik's image writer registered for the PNG MIME type and prints whatever the registry
 * returns to standard output.
 */
package se.pelrabex.fop;

import org.apache.batik.ext.awt.image.spi.ImageWriter;
import org.apache.batik.ext.awt.image.spi.ImageWriterRegistry;

public class App {
    
    public static void main(String[] args) throws Exception
    {
        ImageWriter iw = ImageWriterRegistry.getInstance().getWriterFor("image/png");
        System.out.println(iw);
    }
}
