/*
 * Renders an XML source through Apache FOP into the output format's MIME type. One FopFactory per
 * instance, optionally loaded with a user configuration, serves every transform call. Each call
 * gets a fresh user agent carrying document metadata from the settings and a listener that echoes
 * FOP events to the console. An XSLT transformer, an identity copy when no stylesheet is given,
 * feeds the source as SAX events into the Fop's handler, which writes to the caller's stream.
 * FOPException is wrapped in WrappedFOPException before leaving the call.
 */
package se.pelrabex.fop;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.FormattingResults;
import org.apache.fop.events.Event;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;
import org.xml.sax.InputSource;

import se.pelrabex.extensions.fop.FOPOutputFormat;
import se.pelrabex.extensions.fop.FOPSettings;
import se.pelrabex.extensions.fop.FormattingObjectsProcessor;

public class FormattingObjectsProcessorImpl implements FormattingObjectsProcessor {
    /**
     * Shared by every transform call on this instance; the constructor finishes configuring it
     * before any call can use it.
     */
    private FopFactory fopFactory = FopFactory.newInstance();

    public FormattingObjectsProcessorImpl(InputSource userConfig) {
        // Makes FOP ignore content in the XML Schema instance namespace instead of treating it as
        // unknown.
        fopFactory.ignoreNamespace("http://www.w3.org/2001/XMLSchema-instance");
        // A null config keeps FOP's defaults; any build or parse failure becomes an unchecked
        // RuntimeException, so construction either applies the config or throws.
        if (userConfig != null) {
            try {
                DefaultConfigurationBuilder cfgBuilder = new DefaultConfigurationBuilder();
                Configuration cfg = cfgBuilder.build(userConfig);
                fopFactory.setUserConfig(cfg);
            } catch (Exception ex) {
                //rethrow as runtime
                throw new RuntimeException(ex);
            }
        }
    }    
    
    /**
     * Builds a processor with FOP's default configuration.
     */
    public FormattingObjectsProcessorImpl() {
        this(null);
    }   
    
    public void transform(FOPOutputFormat format, OutputStream out, Source source, Source stylesheet, FOPSettings settings) throws IOException, TransformerException {

        try {

            // A new user agent per call keeps one call's metadata and listener from carrying over
            // to the next.
            FOUserAgent ua = fopFactory.newFOUserAgent();
            ua.getEventBroadcaster().addEventListener(new SysOutEventListener());
            // Only non-null values, and a resolution other than -1, override the agent's defaults;
            // null settings leave every default in place.
            if (settings != null) {                       
                if (settings.getAuthor() != null)
                    ua.setAuthor(settings.getAuthor());
                if (settings.getBaseURL() != null)
                    ua.setBaseURL(settings.getBaseURL());
                if (settings.getCreationDate() != null)
                    ua.setCreationDate(settings.getCreationDate());
                if (settings.getCreator() != null)
                    ua.setCreator(settings.getCreator());
                if (settings.getKeywords() != null)
                    ua.setKeywords(settings.getKeywords());
                if (settings.getProducer() != null)
                    ua.setProducer(settings.getProducer());
                if (settings.getSubject() != null)
                    ua.setSubject(settings.getSubject());
                if (settings.getTitle() != null)
                    ua.setTitle(settings.getTitle());
                if (settings.getTargetResolution() != -1)
                    ua.setTargetResolution(settings.getTargetResolution());
                if (settings.getURIResolver() != null)
                    ua.setURIResolver(settings.getURIResolver());
            }
            
            Fop fop = null;
            try {
                // If creating the Fop throws NullPointerException, the failure is logged as a
                // warning, the thread waits one second and tries once more; a second
                // NullPointerException reaches the caller.
                fop = fopFactory.newFop(format.getMimeType(), ua, out);
            }
            catch(NullPointerException ex)
            {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, null, ex);
                //DELAY
                try {
                  Thread.sleep(1000);                 
                } catch(InterruptedException ex2) {
                    // Restores the interrupt flag so callers can still see the interruption; the
                    // retry runs anyway.
                    Thread.currentThread().interrupt();
                }
                //RETRY
                fop = fopFactory.newFop(format.getMimeType(), ua, out);
            }
            
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = null;
            
            // With no stylesheet the transformer copies the source unchanged, so the source must
            // already be XSL-FO.
            if (stylesheet != null)
                transformer = factory.newTransformer(stylesheet);
            else
                transformer = factory.newTransformer();
            
            // The Fop consumes the transformer's SAX events and writes the formatted output to out
            // while transform runs.
            Result res = new SAXResult(fop.getDefaultHandler());
            transformer.transform(source, res);
            
            FormattingResults results = fop.getResults();
            results.getPageCount();
            
        } catch (FOPException ex) {
            //wrap FOP exceptions
            throw new WrappedFOPException(ex);
        }
    }

    //
    //########################################
    //EVENT LISTENER - LOG FOP MESSAGES TO SYSOUT/SYSERR WITH XXX FLAG
    //########################################
    //
    
    public class SysOutEventListener implements EventListener {

        @Override
        public void processEvent(Event event) {
            // Each event is formatted to text and prefixed with its severity tag; INFO and WARN go
            // to standard output, ERROR and FATAL to standard error.
            String msg = EventFormatter.format(event);
            EventSeverity severity = event.getSeverity();
            if (severity == EventSeverity.INFO) {
                System.out.println("xxx[INFO ] " + msg);
            } else if (severity == EventSeverity.WARN) {
                System.out.println("xxx[WARN ] " + msg);
            } else if (severity == EventSeverity.ERROR) {
                System.err.println("xxx[ERROR] " + msg);
            } else if (severity == EventSeverity.FATAL) {
                System.err.println("xxx[FATAL] " + msg);
            } else {
                // Any other severity throws AssertionError only when assertions are enabled;
                // otherwise the event is dropped.
                assert false;
            }
        }
    }    
    
}
