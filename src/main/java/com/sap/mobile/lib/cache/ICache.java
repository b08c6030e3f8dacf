package com.sap.mobile.lib.cache;

import com.sap.mobile.lib.parser.IODataEntry;
import com.sap.mobile.lib.parser.IODataFeed;

import java.util.List;

/**
 * This interface must be implemented to create classes for the local cache, as it
 * is used to connect the offline store with it.
 */
public interface ICache {

    /**
     * Types of the documents stored in the cache.
     */
    public static class DocumentType {
        /**
         * Type code passed as the documentType argument of storeDocument and readDocument. These
         * codes are plain ints rather than an enum, so any int compiles; the interface does not
         * say what happens with other values. ServiceDocument and MetaDocument must stay distinct,
         * because the int alone tells the two kinds of document apart.
         */
        public static final int ServiceDocument = 1;
        /**
         * readDocument returns Object, so the caller must cast the result to the kind of document
         * that matches the type code it passed. A document stored with this code has to be read
         * back with this same code, not with ServiceDocument.
         */
        public static final int MetaDocument = 2;
    }

    /*
     * Cache
     */

    /**
     * Creates or reads the persistency object and everything related to it.
     */
    public abstract void initializeCache();

    /**
     * Clears the cache object and resets it to the last committed state (reloads from disk if
     * necessary).
     *
     * @param collectionId The name of the collection of the cache.
     * @throws CacheException
     */
    public abstract void clearCache(String collectionId) throws CacheException;

    /**
     * Completely clears all content from the cache and the persistency. <b> Important: calling this
     * method at the wrong moment can lead to data loss</b>
     *
     * @param collectionId The name of the collection of the cache.
     * @throws CacheException
     */
    public abstract void clearLocalEntry(String collectionId) throws CacheException;


    /*
     * Documents
     */

    /**
     * Adds an entry to the cache.
     *
     * @param entry The entity to add
     * @return the ETag of the added element
     * @throws CacheException
     */
    public abstract String addEntry(IODataEntry entry) throws CacheException;

    /**
     * Updates the entry with the same ID in the cache.
     *
     * @param entry The entity to update.
     * @throws CacheException
     */
    public abstract void updateEntry(IODataEntry entry) throws CacheException;

    /**
     * Deletes an entry from the cache.
     *
     * @param id The id of the document to delete.
     * @throws CacheException
     */
    public abstract void deleteEntry(String id) throws CacheException;

    /**
     * Sets the isPersistable value to the value received in the call.
     * By default the cache is persistable. If the Headers defined in the applicationKeyValue
     * parameter are not in the body of the customized online response, the cache is set to not
     * persistable.
     *
     * @param persistable Defines if the cache will be persistable or not.
     * @throws CacheException
     */
    public abstract void setIsPersistable(boolean persistable) throws CacheException;

    /*
     * Read Documents
     */

    /**
     * Reads a document from the cache if present.
     *
     * @param documentType The type of the document, see {@link DocumentType}.
     * @param collectionId Defines the collection the document belongs to.
     * @return returns the requested document.
     * @throws CacheException
     */
    public abstract Object readDocument(int documentType, String collectionId) throws CacheException;

    /**
     * Reads a complete datafeed from the cache if present.
     *
     * @param collectionName Defines the datafeed to be read.
     * @param filterQuery The filter applied to the entries.
     * @return returns a list containing all the entities requested.
     * @throws CacheException
     */
    public abstract List<IODataEntry> readEntriesLocal(String collectionName, String filterQuery) throws CacheException;

    /**
     * Reads a complete datafeed from the cache if present.
     *
     * @param filterQuery The filter applied to the entries.
     * @return returns a list containing all the entities requested.
     * @throws CacheException
     */
    public abstract List<IODataEntry> readEntriesServer(String filterQuery) throws CacheException;

    /*
     * Merge Entries
     */

    /**
     * This function merges the feed received in the parameter with the current cache content.
     *
     * @param feed The feed with the content to add to the cache.
     * @param deltakey The delta key of the feed.
     * @throws CacheException
     */
    public abstract void mergeEntries(IODataFeed feed, String deltakey) throws CacheException;

    /**
     * This function returns the delta link of the entry URI in the cache.
     *
     * @param entryUri The URI to find the deltakey
     * @throws CacheException
     */
    public abstract String getDeltaLink(String entryUri) throws CacheException;

    /*
     * Store metadata and service document
     */

    /**
     * Stores the document in the document cache.
     *
     * @param doc The document to store.
     * @param documentType The type of the document, see {@link DocumentType}.
     * @param collectionName The name of the collection the document belongs to.
     * @throws CacheException
     */
    public abstract void storeDocument(Object doc, int documentType, String collectionName) throws CacheException;

    /**
     * Enables you to set the listener on the cache to receive notifications of updates.
     *
     * @param cacheUpdateListener the listener to be defined on the cache.
     */
    public abstract void setCacheListener(CacheUpdateListener.ICacheUpdateListener cacheUpdateListener);
}
