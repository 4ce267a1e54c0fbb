/*
 * Lists the formats a processor can render. Each is tied to the FOP MIME constant that getMimeType
 * returns, so callers pick a format without handling MIME strings.
 */
package se.pelrabex.extensions.fop;

import org.apache.fop.apps.MimeConstants;

/**
 * The output formats that FOP writes to an OutputStream, each with its MIME type.
 */
public enum FOPOutputFormat {
    PDF(MimeConstants.MIME_PDF),
    PS(MimeConstants.MIME_POSTSCRIPT),
    PCL(MimeConstants.MIME_PCL),
    AFP(MimeConstants.MIME_AFP),
    TXT(MimeConstants.MIME_PLAIN_TEXT),
    PNG(MimeConstants.MIME_PNG),
    TIFF(MimeConstants.MIME_TIFF);

    private final String mimeType;

    FOPOutputFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
