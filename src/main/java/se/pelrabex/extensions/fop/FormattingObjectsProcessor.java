/*
 * Callers render through this single operation; a null stylesheet means the source is already
 * formatting objects, and the tests also pass null settings.
 */
package se.pelrabex.extensions.fop;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

/**
 * Renders source, through stylesheet when it is not null, as format into out.
 */
public interface FormattingObjectsProcessor {
    void transform(FOPOutputFormat format, OutputStream out, Source source, Source stylesheet, FOPSettings settings) throws IOException, TransformerException;
}
