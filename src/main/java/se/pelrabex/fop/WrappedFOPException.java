/*
 * Lets FOP failures leave transform as a TransformerException while keeping the original through
 * getCause.
 */
package se.pelrabex.fop;

import javax.xml.transform.TransformerException;

import org.apache.fop.apps.FOPException;

/**
 * A FOPException that transform caught, handed on as its cause.
 */
public class WrappedFOPException extends TransformerException {
    public WrappedFOPException(FOPException cause) {
        super(cause);
    }
}
