/*
 * Bundles an ODataQuery and a content type, both fixed at construction, with a slug that is the
 * only mutable field; getSlug returns null until setSlug is called, and setSlug may replace it
 * later.
 */
package com.sap.gwpa.proxy;

/**
 * The address and content type of an entry's media resource, for reading or uploading it. A
 * slug, when set, names the media on upload.
 */
public class MediaLink {

	private final ODataQuery query;
	private final String contentType;
	private String slug;

	public MediaLink(ODataQuery query, String contentType) {
		this.query = query;
		this.contentType = contentType;
	}

	public ODataQuery getQuery() {
		return query;
	}

	public String getContentType() {
		return contentType;
	}

	public String getSlug() {
		return slug;
	}

	public void setSlug(String slug) {
		this.slug = slug;
	}
}
