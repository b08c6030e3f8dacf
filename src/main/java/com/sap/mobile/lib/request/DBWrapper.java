/*
 * DBWrapper keeps offline request objects and the route map in the database as Java-serialized
 * blobs, working through PersistenceManagerImpl. The constructor picks a mode from the id.
 * "ROUTE_MANAGER" gives a route-store wrapper with no table name; any other non-null id needs
 * offline mode and gets its own bracketed request table. A queued request row moves between two
 * states. persistRequest writes it as PROCESSING. readRequests flips every NOT_PROCESSED row to
 * PROCESSING after reading. updateRequestStatus sets a single row back to NOT_PROCESSED. Every
 * instance method is synchronized on the wrapper, so reads and their state update do not
 * interleave with other calls on the same instance.
 */
package com.sap.mobile.lib.request;

import android.content.ContentValues;
import android.content.Context;

import com.sap.mobile.lib.persistence.PersistenceException;
import com.sap.mobile.lib.persistence.PersistenceManagerImpl;
import com.sap.mobile.lib.persistence.dao.model.IDbSchema;
import com.sap.mobile.lib.persistence.dao.model.RequestSchema;
import com.sap.mobile.lib.persistence.dao.model.RouteManagerSchema;
import com.sap.mobile.lib.supportability.ILogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * 
 * @hide 
 *
 */
public class DBWrapper {
	

	/**
	 * With a null id the constructor sets neither this field nor pm.
	 */
	private ILogger logger = null;
	private PersistenceManagerImpl pm;
	private static final String TAG = "Connectivity";
	/**
	 * Holds the bracketed queue id, such as "[q1]". It stays null for a "ROUTE_MANAGER" wrapper,
	 * whose methods use RouteManagerSchema instead of a table name.
	 */
	private String tableName;

	
	public static final String PRIMARY_KEY = "ID";
	public static final String BLOB_COUMN = "REQUEST_BLOB";
	public static final String BLOB_ID_COUMN = "BLOB_ID";
	public static final String NAME_COLUMN = "NAME";
	public static final String TABLE_MASTER = "TABLE_MASTER";
	public static final String STATE_COLUMN = "STATE";
	
	/**
	 * toString returns the exact text stored in STATE_COLUMN and matched in the update condition
	 * of readRequests.
	 */
	public static enum STATE{
		PROCESSING("PROCESSING"), NOT_PROCESSED("NOT_PROCESSED");
		private final String text;
		STATE(String s){
			text = s;
		}
	    @Override
	    public String toString() {
	    	return text;
	    }
	}
	
	/**
	 * Creates a persistnace manager to save and retirevce the request. 
	 * @param logger
	 * @param context
	 * @param id
	 * @throws Exception
	 */
	public DBWrapper(ILogger logger, Context context, String id)
	throws Exception {
		
		if(id!=null){
			// The route-manager id skips the offline check and table creation.
			if(!"ROUTE_MANAGER".equals(id)){
				// if offline is not set , throw exception;
				if (!RequestManager.isOffline()) {
					throw new Exception("Not an offline queue. Unable to create");
				}
				pm = new PersistenceManagerImpl(context, logger);
				this.logger = logger;

				// no connectivity manager to create the table, create a new table.
				if (id != null) {
					// Wraps the id only when it lacks a leading bracket, so "q1" and "[q1]" both
					// end up as "[q1]" and name the same table.
					if(!id.startsWith("["))
						id = "[" + id+"]";
					
					RequestSchema rs = new RequestSchema(id,null,null,null);

					// A failed table creation is only logged. tableName is still assigned, so
					// later calls aim at that table regardless.
					try {
						 pm.createTable(rs);
					} catch (PersistenceException e) {
					
						this.logger.e(TAG, "Error occurred " + e);
					}
					tableName = id;
				}
			}else{
				pm = new PersistenceManagerImpl(context, logger);
				this.logger = logger;
			}
		}
	}
	
	/**
	 * Saves the request into hte database.
	 */
	public synchronized void persistRequest(SerializableOfflineObject obj) {

		logger.d(TAG, "persistRequest");
		// Rows are keyed by blob id for isRequestInserted, updateRequestStatus and deleteRequest,
		// so a request without one is silently not stored.
		if(obj!=null && obj.getRequest()!=null && obj.getRequest().getBlobId()!=null)
		{
			byte[] arr = null;
		
			try {
		   
				// If serialization fails, arr stays null and the table's NOT NULL blob column
				// refuses the row, which is logged below.
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bos);
				out.writeObject(obj);
				arr = bos.toByteArray();
				out.close();
		    } catch (IOException ie) {
			    logger.d(TAG, "persistRequest error" + ie);
		    } 
		
			RequestSchema rs = new RequestSchema();
			rs.setBlobCloumn(arr);
			// New rows start as PROCESSING. The state-flip update in readRequests selects only
			// NOT_PROCESSED rows, so a new row is not marked again until updateRequestStatus
			// resets it.
			rs.setStateColumn(STATE.PROCESSING.toString());
			rs.setBlobIdColumn(obj.getRequest().getBlobId());
			rs.setTableName(tableName);
			try {
			   pm.persistEntry(rs);
			  
			} catch (PersistenceException e) {
			
				logger.e(TAG, "Error occurred " + e);
			}
		}
	}

	/**
	 * Saves the route manager contents into the database. 
	 */
	public synchronized void persistRouteManager() {
		logger.d(TAG, "persistRouteManager");
		// A null or empty route map writes nothing, which leaves any earlier stored routes in
		// place.
		HashMap<String, SUPRoute> allRoutes = RouteManager.getAllRoutes();
		if(allRoutes!=null && !allRoutes.isEmpty())
		{
			byte[] arr = null;
			try {
		   
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream(bos);
				out.writeObject(allRoutes);
				arr = bos.toByteArray();
				out.close();
		    } catch (IOException ie) {
			    logger.d(TAG, "readRequests error" + ie);
		    } 
		
			RouteManagerSchema rs = new RouteManagerSchema();
			rs.setBlobCloumn(arr);
			try {
			    pm.replace(rs);
				
			} catch (PersistenceException e) {
			
				logger.e(TAG, "Error occurred " + e);
			}
		}
	}
	
	/**
	 * Deletes all the persisted requests from the database
	 * @param logger
	 */
	public static synchronized void dropRequestTable(ILogger logger, Context ctx) {
				
		// Opens its own manager, so it can be called without a wrapper instance. The outer catch
		// covers only the failure to list tables.
		try {
			logger.d(TAG, "dropRequestTable");
			PersistenceManagerImpl dbHelper = new PersistenceManagerImpl(ctx, logger);
			ArrayList<String> tableNames = dbHelper.getTableNames();
			
			for(String table : tableNames){
				RequestSchema rs = new RequestSchema();
				rs.setTableName(table);
				try {
					dbHelper.dropEntries(rs);
				} catch (PersistenceException e) {
					// an empty table has nothing to drop; the other tables are still cleared
					logger.d(TAG, "Nothing dropped from " + table + ": " + e);
				}
			}
		} catch (PersistenceException e) {
		
			logger.e(TAG, "Error Occurred in RequestManager" + e);
		}
	}

	/***
	 * Get the tables stored in DB
	 * 
	 * @param logger
	 * @param ctx
	 * @return
	 */
	public static synchronized List<String> getTables(ILogger logger, Context ctx) {
		// Returns null, not an empty list, when listing the tables fails.
		List<String> ltable = null;
		try {
			PersistenceManagerImpl dbHelper = new PersistenceManagerImpl(ctx, logger);

			 ltable = dbHelper.getTableNames();
		} catch (PersistenceException e) {
		
			logger.e(TAG, "Error Occurred in RequestManager" + e);
		}
		return ltable;

	}

	/**
	 * Retrieves all the requests from the database. 
	 */
	public synchronized Vector<SerializableOfflineObject> readRequests() {
		
		logger.d(TAG, "readRequests");
		Vector<SerializableOfflineObject> array = new Vector<SerializableOfflineObject>();
		String condition = " WHERE " + STATE_COLUMN + "='"
		+ STATE.NOT_PROCESSED.toString() + "'";
		// This schema serves as the query template for getEntry, carrying the table name and the
		// NOT_PROCESSED state.
		RequestSchema rs = new RequestSchema();
		rs.setTableName(tableName);
		rs.setStateColumn(STATE.NOT_PROCESSED.toString());
		List<IDbSchema> list = null;
		try {
		    list = pm.getEntry(rs, null);
		
		} catch (PersistenceException e) {
		
			logger.e(TAG, "Error occurred " + e);
		}
		if(list!=null){
			for(IDbSchema row : list){
				if(row!=null){
					// Each row is cast to RequestSchema and its blob is deserialized. A row that
					// fails to decode is logged and skipped, and the remaining rows are still
					// returned.
					ByteArrayInputStream bis = new ByteArrayInputStream( ( ( RequestSchema ) row).getBlobCloumn());
					try{
						 ObjectInputStream ois = new ObjectInputStream(bis);
						 array.add((SerializableOfflineObject)ois.readObject());
						
					}catch (StreamCorruptedException se) {
						logger.d(TAG, "readRequests error" + se);
					}
					catch (IOException ie) {
						logger.d(TAG, "readRequests error" + ie);
					} catch (ClassNotFoundException c) {
						logger.d(TAG, "readRequests error" + c);
					}
				}
			}
			
			// Runs whenever the query gave a list, even an empty one. It moves every NOT_PROCESSED
			// row in the table to PROCESSING, including rows that failed to deserialize, so a
			// second call does not hand out the same requests again.
			ContentValues values = new ContentValues();
			values.put(STATE_COLUMN, STATE.PROCESSING.toString());
			rs = new RequestSchema();
			rs.setTableName(tableName);
			try{
				pm.update(rs, values, STATE_COLUMN+"='" + STATE.NOT_PROCESSED.toString() + "'", null);
			}catch (PersistenceException e) {
			
				logger.e(TAG, "Error occurred " + e);
			}
		}
		else{
			logger.d(TAG, "readRequests() list is empty");
		}
		
		return array;
	}

	
	/**
	 * Retrieves the routes from the database.
	 * @return
	 */
	public synchronized HashMap<String, SUPRoute> readRoutes() {
		
		logger.d(TAG, "readRoutes");
		// Stays null when there are no rows or when every row fails to decode. If there are
		// several rows, the last one decoded successfully is returned.
		HashMap<String,SUPRoute> array = null;
		RouteManagerSchema rs = new RouteManagerSchema();
		List<IDbSchema> list = null;
		try {
		    list = pm.getEntry(rs, null);
		
		} catch (PersistenceException e) {
		
			logger.e(TAG, "Error occurred " + e);
		}
		if(list!=null){
			for(IDbSchema row : list){
				if(row!=null){
					ByteArrayInputStream bis = new ByteArrayInputStream( ( ( RouteManagerSchema ) row).getBlobCloumn());
					try{
						 ObjectInputStream ois = new ObjectInputStream(bis);
						 array = (HashMap<String,SUPRoute>)ois.readObject();
						
					}catch (StreamCorruptedException se) {
						logger.d(TAG, "readRequests error" + se);
					}
					catch (IOException ie) {
						logger.d(TAG, "readRequests error" + ie);
					} catch (ClassNotFoundException c) {
						logger.d(TAG, "readRequests error" + c);
					}
				}
			}
			
			
		}
		

		return array;
	}
	
	/**
	 * Check is the request is inserted in teh database
	 * @param blobId
	 * @return
	 */
	public synchronized boolean isRequestInserted(String blobId){
		
		logger.d(TAG, "isRequestInserted");
		RequestSchema rs = new RequestSchema();
		rs.setTableName(tableName);
		rs.setBlobIdColumn(blobId);
		// A persistence error also yields false, so callers see the same result as "not stored".
		boolean bInseted = false;
		try {
			bInseted = pm.isRequestInserted(rs);
		} catch (PersistenceException e) {
			e.printStackTrace();
		}
		return bInseted;
		
	}
	/**
	 *  Update the status of the request in the database to 'NO PROCESSED'.
	 * @param blobID
	 */
	public synchronized void updateRequestStatus(String blobID) {
		
		logger.d(TAG, "updateRequestStatus");
		RequestSchema rs = new RequestSchema();
		// Setting NOT_PROCESSED makes the row match the condition of the update in readRequests
		// again, so a later readRequests marks it PROCESSING once more.
		rs.setStateColumn(STATE.NOT_PROCESSED.toString());
		rs.setTableName(tableName);
		rs.setBlobIdColumn(blobID);
		try {
			pm.updateEntry(rs);
		} catch (PersistenceException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Delete the request from queue. 
	 * 
	 * @param blobId
	 */
	public synchronized void deleteRequest(String blobId) {
		logger.d(TAG, "deleteFromQueue() : deleteing blob " + blobId);
		RequestSchema rs = new RequestSchema();
		// The delete is scoped to this wrapper's table by blob id. Failures are only printed and
		// are not reported to the caller.
		rs.setBlobIdColumn(blobId);	
		rs.setTableName(tableName);
		try {
			pm.deleteEntry(rs);
		} catch (PersistenceException e) {
			e.printStackTrace();
		}
		
		}

}
