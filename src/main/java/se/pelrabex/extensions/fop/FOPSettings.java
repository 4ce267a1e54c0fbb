/*
 * Carries the optional settings that one transform applies: document metadata, a base URL and URI
 * resolver for finding referenced files, and a target resolution. It is a plain mutable bean with
 * no validation. The tests show the metadata reaching the PDF info entries, a base URL or resolver
 * letting a relative image load, and the resolution scaling PNG pixel size.
 */
package se.pelrabex.extensions.fop;

import java.util.Date;

import javax.xml.transform.URIResolver;

/**
 * Document settings for a transform: null, or a target resolution of -1, means "not set".
 */
public class FOPSettings {
    private String author;
    private String baseURL;
    private Date creationDate;
    private String creator;
    private String keywords;
    private String producer;
    private String subject;
    private String title;
    /**
     * Any int is stored as given, so 0 or negative values other than -1 are not rejected here.
     */
    private int targetResolution = -1;
    private URIResolver uriResolver;

    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public String getBaseURL() { return baseURL; }
    public void setBaseURL(String baseURL) { this.baseURL = baseURL; }
    public Date getCreationDate() { return creationDate; }
    /**
     * Keeps the caller's Date reference without copying it, so later changes to that object show
     * through here.
     */
    public void setCreationDate(Date creationDate) { this.creationDate = creationDate; }
    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }
    public String getKeywords() { return keywords; }
    public void setKeywords(String keywords) { this.keywords = keywords; }
    public String getProducer() { return producer; }
    public void setProducer(String producer) { this.producer = producer; }
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject = subject; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public int getTargetResolution() { return targetResolution; }
    public void setTargetResolution(int targetResolution) { this.targetResolution = targetResolution; }
    public URIResolver getURIResolver() { return uriResolver; }
    public void setURIResolver(URIResolver uriResolver) { this.uriResolver = uriResolver; }
}
