/*
 * Holds one Meta_Document_Schema row, pairing a URL and a document type with the stored document
 * bytes, all fixed at construction.
 */
package com.sap.mobile.lib.persistence.dao.model;

/**
 * A service or metadata document, kept in table Meta_Document_Schema under its URL and document
 * type (URL_KEY and DOCUMENT_TYPE, together the key of the row).
 */
public class MetaDocumentSchema implements IDbSchema {

    private final String urlKey;
    /**
     * The array is kept and returned as given, so a caller that changes it changes this record.
     */
    private final byte[] document;
    private final int documentType;

    public MetaDocumentSchema(String urlKey, byte[] document, int documentType) {
        this.urlKey = urlKey;
        this.document = document;
        this.documentType = documentType;
    }

    public String getUrlKey() {
        return urlKey;
    }

    public byte[] getDocument() {
        return document;
    }

    public int getDocumentType() {
        return documentType;
    }
}
