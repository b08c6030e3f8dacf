package com.selraro.salesorderxx.v1.helpers;

/**
 * Generated entity type enum listing all the available request types.
 * Used for registration of listeners and retrieving the request results in the call back 
 * ISALESORDERXXRequestHandlerListener method requestCompleted.
 *
 */
public enum SALESORDERXXRequestID {

	/**
	 * Each constant names one kind of request. A ListenerWrapper holds the constants its listener
	 * is registered for.
	 */
	LOAD_SOHEADERS_ENTRY,
	LOAD_SOITEMS_ENTRY,
	CREATE_SOHEADERS_ENTRY,
	CREATE_SOITEMS_ENTRY,
	DELETE_SOHEADERS_ENTRY,
	DELETE_SOITEMS_ENTRY,	
	UPDATE_SOHEADERS_ENTRY,
	UPDATE_SOITEMS_ENTRY,
	LOAD_SOITEMS_FOR_SOHEADER,
	LOAD_SOHEADER_FOR_SOITEM,
	LOAD_SOHEADERS,
	LOAD_SOITEMS;
}
