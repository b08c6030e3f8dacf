package com.sap.mobile.lib.request;

import android.content.Context;

import com.sap.mobile.lib.configuration.IPreferenceChangeListener;
import com.sap.mobile.lib.configuration.IPreferences;
import com.sap.mobile.lib.configuration.PreferencesException;
import com.sap.mobile.lib.supportability.ILogger;
import com.sap.mobile.lib.supportability.Logger;
import com.sap.performance.android.lib.PerformanceAgent;
import com.sap.performance.android.lib.PerformanceAgentImpl;
import com.sap.performance.android.lib.intervals.IntervalsType;
import com.sap.smd.e2e.trace.bustrans.BusTransXmlWriter;
import com.sap.smd.e2e.trace.bustrans.impl.TraceController;
import com.sap.smd.e2e.trace.passport.GuidGenerator;
import com.sap.smd.e2e.trace.passport.IGuid;
import com.sap.smd.e2e.trace.passport.IPassport;
import com.sap.smd.e2e.trace.passport.PassportFactory;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeaderIterator;

/**
 * A simple class to encapsulate the connection handler instances and the request queues.
 */
public class RequestManager implements IRequestManager, IPreferenceChangeListener {

	// What is the maximum thread number
	public static final int MAX_THREADS = 4;

	// Tag name
	protected static final String TAG = "Connectivity";

	// Logger lib
	protected static ILogger mLogger = null;

	// Thread count
	private int mThreads = MAX_THREADS;

	// The reference to the Preferences lib
	private IPreferences mPreferences;

	// The reference to the parameters object
	private IConnectivityParameters mParameters = null;

	// The main handler objects
	protected IConnectionHandler[] mMainHandler;

	// The request Queue
	protected Vector<Object> mQueue = new Vector<Object>();

	// High priority request queue
	protected Vector<IRequest> mHQueue = new Vector<IRequest>();

	// The name of the implementation class of the preferred socket handler class
	protected String mMainHandlerClassName = "com.sap.mobile.lib.request.SocketConnectionHandler";

	/**
	 * Is a SAP Passport needed for outgoing requests
	 */
	protected boolean mPassportEnabled = false;

	protected Vector<IRequest> modifyingRequestQueue = new Vector<IRequest>();
	
	private static INetListener iNetListener = null;
	
	/**
	 * Static: one offline switch for every RequestManager in the process.
	 */
	private static boolean isOffline = false;
	
	private static Context context =  null;
	
	private enum LIBRARY {
		LOAD, MISSING, PRESENT
	}
	
	/**
	 * Probe state of the optional libraries, static so the class lookup happens once per process.
	 */
	private static LIBRARY Persistence_Cache_LibraryEnum = LIBRARY.LOAD;
	private static LIBRARY Persistence_LibraryEnum = LIBRARY.LOAD;

	 
	/**
	 * It holds perfomance measurement values for Request Manager module
	 */
	private volatile long mPerfStart = 0;

	/**
	 * It holds perfomance measurement values for Request Manager module
	 */
	private volatile long mPerfValue = 0;

	/**
	 * Performance logging
	 */
	protected boolean isPerformanceLoggingEnabled = false; 

	/**
	 * Performance Tag
	 */
	private String PERFORMANCE_TAG="PERF";

	PerformanceAgent pa;

	int prevThreadSelected=0;

	/**
	 * Simple tampered request format class
	 */
	protected class SuccessObject{
		/**
		 * Bundles one success callback so it can run later on the SuccessThread instead of the
		 * handler's thread.
		 */
		private INetListener listener;
		private IRequest request;
		private IResponse response;

		/**
		 * The constructor
		 * @param	li	Listener reference
		 * @param	rq	Request object reference
		 * @param	rp	Response object reference
		 */
		SuccessObject(final INetListener li, final IRequest rq, final IResponse rp){
			this.listener = li;
			this.request = rq;
			this.response = rp;

			// Dump what have we got to log
			if (mLogger.getLogLevel() <= 3) {
				final StringBuilder str = new StringBuilder("A SuccessObject has born");
				str.append(" Listener:");
				str.append(li.toString());
				str.append(" Request:");
				// A null request marks a push notification.
				str.append(rq == null ? "null (push)" : rq.toString());
				str.append(" Response:");
				str.append(rp == null ? "null" : rp.toString());
				mLogger.d(RequestManager.TAG, str.toString());
			}
		}

		/**
		 * Notify the listener
		 */
		public void execute(){
			try{

				// Dump what have we got to log
				if (mLogger.getLogLevel() <= 3) {
					final StringBuilder str = new StringBuilder("Notifying ");
					str.append(this.listener.toString());
					str.append(" with response:");
					str.append(this.response == null ? "null!" : this.response.toString());
					mLogger.d(RequestManager.TAG, str.toString());
				}

				// Perf logging
				if (mLogger.getLogLevel() <= 1) {
					// Timings use the outer manager's shared fields, so concurrent measurements
					// can overwrite each other's start time.
					mPerfStart = System.currentTimeMillis();
				}

				// Do the callback
				this.listener.onSuccess(this.request, this.response);

				// Perf logging
				if (mLogger.getLogLevel() <= 1) {
					mPerfValue = System.currentTimeMillis() - mPerfStart;
					mLogger.p(RequestManager.TAG, "Listener notification was done in " + mPerfValue + "ms");
				}

			} catch (final Exception e){
				mLogger.e(RequestManager.TAG, "Error during calling OnSuccess()!", e);
			}
		}
	};

	/**
	 * The success notifier thread.
	 * Only needed when a successful notification to the listener should be executed asynchron.
	 */
	protected static class SuccessThread extends Thread{

		// Run on!
		private boolean run = true;

		// FIFO of pending success notifications.
		private ConcurrentLinkedQueue<SuccessObject> queue = new ConcurrentLinkedQueue<SuccessObject>();

		/**
		 * Default constructor
		 */
		private SuccessThread(){
			this.setName("SuccessThread");
		}

		/**
		 * Notify the thread about a new tampered request.
		 * @param	so	The SuccessObject object
		 */
		public void notify(final SuccessObject so){
			// This overload takes a SuccessObject, so the no-argument notify() inside is the
			// monitor wake-up inherited from Object and not a recursive call. The queue add comes
			// first, so the woken thread can poll the new item.
			this.queue.add(so); // Add the SuccessObject to the request queue
			synchronized (this){this.notify();}
		}

		/**
		 * Kill the Thread.
		 */
		public void die(){
			// Pending notifications are discarded rather than delivered before the thread stops.
			this.queue.clear();
			this.run = false;
			synchronized (this){this.notify();}
		}

		/**
		 * Thread run method
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run(){
			// Drains the FIFO one notification at a time and blocks on its own monitor only while
			// the queue is still empty under that monitor, so a notification added after poll()
			// is not missed. An interrupt just restarts the loop, and the loop ends only after
			// die() clears run.
			while (this.run){

				final SuccessObject so = this.queue.poll();
				if (so != null){
					so.execute();
				} else {
					try {
						synchronized (this){if (this.queue.isEmpty() && this.run) wait();}
					} catch (final InterruptedException e){}
				}
			}
		}
	}

	/**
	 * The success thread
	 */
	protected SuccessThread successNotifier = null;

	/**
	 * @param a_logger An implementation of the core logger facility.
	 * @param a_preferences An implementation of this library's preferences facility.
	 * @param a_parameters An implementation of this library's connectivity parameters object
	 * @param threads The maximum number of concurrent socket handler threads (between 1 and {@value #MAX_THREADS})
	 */
	public RequestManager(final ILogger a_logger, final IPreferences a_preferences, final IConnectivityParameters a_parameters, int threads) {
		
		// Do we have a logger?
		if (a_logger == null) {
			throw new IllegalArgumentException("Argument 'logger' must not be null.");
		}
		// mLogger is static, so the most recently constructed manager's logger is used by every
		// instance and by SuccessObject.
		mLogger = a_logger;
		mParameters = a_parameters;

		// Store the preferences.
		this.mPreferences = a_preferences;
		
		// The context is kept in a static field before the null check below, so it is shared by
		// all instances and needed later by setListener().
		if(mPreferences !=null)
		context = this.mPreferences.getContext();
		if (this.mPreferences != null) {

			// Register for preference changes of interest
			this.mPreferences.registerPreferenceChangeListener("LOG_LEVEL", this);
			this.mPreferences.registerPreferenceChangeListener("CONNECTIVITY_HANDLER_CLASS_NAME", this);
			this.mPreferences.registerPreferenceChangeListener("SAPPASSPORT_ENABLED", this);
		} else {
			mLogger.w(TAG, "Preferences can not be null!!! RequestManager will not work.");
			throw new IllegalArgumentException("Preferences can not be null!!! RequestManager will not work.");
		}

		// Store the thread pool size.
		if (threads > MAX_THREADS) {
			this.mThreads = MAX_THREADS;
		} else {
			this.mThreads = threads;
		}
		// Together with the cap above, this keeps the pool between 1 and MAX_THREADS. For example,
		// 0 or -2 become 1 and 7 becomes 4.
		if (this.mThreads < 1) {

			// Set the minimum
			this.mThreads = 1;
		}

		// Get the IConnectionHandler implementation class name.
		try {
			// On PreferencesException the default handler class name stays in effect, and
			// passports remain disabled unless the read before the failure succeeded.
			this.mMainHandlerClassName = this.mPreferences.getStringPreference("CONNECTIVITY_HANDLER_CLASS_NAME");

			// Is mandatory Sybase SAP Passport needed with outgoing requests?
			this.mPassportEnabled = this.mPreferences.getBooleanPreference("SAPPASSPORT_ENABLED");

		} catch (final PreferencesException e) {
			mLogger.e(TAG, "Preferences error!", e);
		}

		if (mLogger.getLogLevel() <= 3) {
			final StringBuilder str = new StringBuilder("Starting RequestManager with");
			str.append(" Logger:");
			str.append(a_logger.getClass().getName());
			str.append(" Preferences:");
			str.append(a_preferences == null ? "null!" : a_preferences.toString());
			str.append(" ConnectivityParameters:");
			str.append(a_parameters == null ? "null!" : a_parameters.toString());
			mLogger.d(TAG, str.toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequestManager#setModifyingRequestQueue(java.util.Vector)
	 */
	@Override
	public void setModifyingRequestQueue(final Vector<IRequest> modifyingRequestQueue) {
		this.modifyingRequestQueue = modifyingRequestQueue;
	}
	
	/**
	 * Returns the reference to the connectivity parameter implementation class.
	 * @return	The reference to the connectivity parameter implementation class.
	 */
	@Override
	public IConnectivityParameters getConnectivityParameters() {
		return mParameters;
	}

	/**
	 * Returns one request object. The decision if by priority or normally is done here.
	 * If a non modifying request session is running and a new modifying request comes to it,
	 * the call should be re-queued. This is not needed in case of modifying calls (although can
	 * be applied) because the code snippet adds the request object to the internal request queue
	 * in this case (persistent or in-memory based on offline support).
	 * 
	 * @param bIsModifyingRequest	Indicates if the new call should be handled in a modifying loop.
	 */
	@Override
	public synchronized Object getRequest(boolean bIsModifyingRequest) {
		Object ret;
		
		mLogger.p("Connectivity", "Entering REquestManager.getRequest()");
				
		if (bIsModifyingRequest) {
			// The modifying queue is served separately from the priority queues, so modifying and
			// normal handlers never take each other's requests.
			if (this.modifyingRequestQueue.size() > 0) {
				ret = this.modifyingRequestQueue.firstElement();
				this.modifyingRequestQueue.removeElementAt(0);
			}
			else { 
				ret = null;
			}

		} else {
			try {
				// High priority requests always leave before normal ones. When both queues are
				// empty, firstElement() throws NoSuchElementException, which is turned into a null
				// return.
				if (this.mHQueue.size() > 0) {

					// High priority queue has element
					ret = this.mHQueue.firstElement();
					this.mHQueue.removeElementAt(0);
				} else {

					// High priority queue has NO element
					ret = this.mQueue.firstElement();
					this.mQueue.removeElementAt(0);
				}
			} catch (final NoSuchElementException e) {
				ret = null;
			}
		}

		final String status = ret == null ? "null." : "a request.";
		mLogger.p(TAG, "Exiting REquestManager.getRequest() with " + status);
		return ret;
	}
	
	@Override
	public synchronized Vector<IRequest> getAllRequests ( boolean bIsModifyingRequest)
	{
		final Vector<IRequest> reqList = new Vector<IRequest>();
		if ( bIsModifyingRequest)
		{
			for ( int i = 0; i < modifyingRequestQueue.size(); i++)
			{
				reqList.add(modifyingRequestQueue.elementAt(i));
			}
		}
		else
		{
			// Same order as getRequest() hands them out, high priority first. The result is a new
			// Vector, so changing it leaves the queues untouched.
			reqList.addAll(mHQueue);
			for(int i = 0;i<mQueue.size(); i++)
			{
				// The cast holds because every add to mQueue in this class puts an IRequest.
				IRequest queueRequest  = (IRequest) mQueue.elementAt(i);
				reqList.add(queueRequest);
					
			}
			
		}
		return reqList;

	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequestManager#hasRequests(boolean)
	 */
	@Override
	public synchronized boolean hasRequests(boolean bIsModifyingRequest) {
		if (bIsModifyingRequest) {
			return this.modifyingRequestQueue.size() > 0;
		} else {
			return this.mHQueue.size() > 0 || this.mQueue.size() > 0;
		}
	}

	/**
	 * The high level method to call a request. First we put it into a queue, then check if we need to start a new handler object.
	 * @param	request		The new IRequest to queue (put in). CANNOT BE NULL.
	 */
	@Override
	public void makeRequest(final IRequest request) {
		
		if (request != null) {
			
			if(isPerformanceLoggingEnabled){
				
				pa = PerformanceAgentImpl.getInstance();
				
				pa.startInterval("makeRequest-E2E", IntervalsType.HttpRequest);
			}
			
			// Is it a BatchRequest??
			if (request instanceof BatchRequest) {
				final BatchRequest br = (BatchRequest) request;

				try {

					// Build the post body data for the batch request
					br.buildPostBody();

				} catch (final ConnectivityException e1) {
					// buildPostBody() failure is reported to the listener, but the request still
					// goes on to be queued below.
					final IRequestStateElement rse = new RequestStateElement(5, e1);
					final INetListener listener = request.getListener();
					if (listener != null) {
						listener.onError(request, null, rse);
					}
				}
			}
			
			if(BusTransXmlWriter.getInstance().isBusinessTransactionTracingStarted()){
				addPassport(request);
			}

			request.getHeaders();
			boolean isUsingModifyingRequestQueue = false; 
			// Offline, every request except GETs and core service calls is persisted to the
			// modifying queue instead of the in-memory queues. The flag chosen here selects which
			// kind of handler prepareSocketHandler() checks and starts.
			if (isOffline
					&& IRequest.REQUEST_METHOD_GET != request.getRequestMethod()
					&& !request.isCoreServiceRequest()) {
				isUsingModifyingRequestQueue = true;
				
				processPersistRequest(request);
			} 
			else {
				// PRIORITY_HIGH goes to the high priority queue; any other value goes to the normal
				// queue.
				if (request.getPriority() == IRequest.PRIORITY_HIGH) {
					this.mHQueue.add(request);
				} else {
					this.mQueue.add(request);
				}
				
				// Log the queued request if we have to
				if (mLogger.getLogLevel() <= 3) {
					final StringBuilder sb = new StringBuilder();
					sb.append("A ");

					if (request.getPriority() == IRequest.PRIORITY_HIGH) {
						sb.append("high priority ");
					}
					sb.append("request has been added to the in-memory queue.");
					mLogger.d(RequestManager.TAG, sb.toString());
				}
			}//end of else

			// Check if we have the Persistence & Cache manager library
			// or not. If yes, we have to try to initiate a deltaToken
			// operation. If not, just forget it.
			if (IRequest.REQUEST_METHOD_GET == request.getRequestMethod()
					&& !request.isCoreServiceRequest() && !request.isDeltaHandlingDisabled()) {
				mLogger.d(TAG, " deltaLink Handling");

				// Each library check is done once per process. LOAD means not yet probed, and the
				// result is kept in a static field shared by all instances. Once MISSING, every
				// later delta-eligible request only logs the error.
				if (Persistence_Cache_LibraryEnum == LIBRARY.LOAD) {
					try {
						Class.forName("com.sap.mobile.lib.cache.Cache");
						Class.forName("com.sap.mobile.lib.persistence.PersistenceManagerImpl");
						Persistence_Cache_LibraryEnum = LIBRARY.PRESENT;
					} catch (ClassNotFoundException ce) {
						Persistence_Cache_LibraryEnum = LIBRARY.MISSING;
						mLogger.e(
										TAG,
										"Persistence/Cache library is missing.Delta handling will be disabled. Please add Persistence & Cache libraries to enable it. "
												+ ce);
					}
				} else if (Persistence_Cache_LibraryEnum == LIBRARY.MISSING) {
					mLogger.e(TAG, "Delta handling is disabled. Please add Persistence & Cache libraries to enable it. ");
				}

				// Is here DeltaToken handling
				if (Persistence_Cache_LibraryEnum == LIBRARY.PRESENT) {
					DeltaLinkHandler.handle(request, mLogger, mPreferences);
				}
			}

			try {
				prepareSocketHandler(true, false, isUsingModifyingRequestQueue);
			} catch (final InvalidHandlerClassException e) {
				// Offline non-core requests were persisted, so their failure goes to the global
				// listener instead of the request's own. The callback runs on a new thread and is
				// never made from inside makeRequest().
				final INetListener listener = (isOffline && !request.isCoreServiceRequest())? getListener() : request.getListener();

				// Do the error notification in separated thread
				final Thread thread = new Thread(new Runnable(){
					@Override
					public void run(){
						final IRequestStateElement rse = new RequestStateElement(5, e);
						if (listener != null) {
							listener.onError(request, null, rse);
						}
					}
				});
				thread.start();
			}
		}
	}

	
	/**
	 * The request is added to the in-memory modifying queue at once, and the database write
	 * happens later on a separate thread. When the persistence library is absent, the request is
	 * dropped: it is neither queued nor persisted.
	 */
	private void processPersistRequest( final IRequest request) {
		
		mLogger.d("Connectivity", " creating queue manager");
		if (Persistence_LibraryEnum == LIBRARY.LOAD) {
			try {
				Class.forName("com.sap.mobile.lib.persistence.PersistenceManagerImpl");
				Persistence_LibraryEnum = LIBRARY.PRESENT;
			} catch (ClassNotFoundException ce) {
				Persistence_LibraryEnum = LIBRARY.MISSING;
				mLogger.e("Connectivity", "Exception in RequestManager.Persistence library is missing. Please add persistence library when offline is enabled. " + ce);
				return;
			}
		
		} 
		else if (Persistence_LibraryEnum == LIBRARY.MISSING) {
			mLogger.e("Connectivity", "Persistence library is missing. Please add persistence library when offline is enabled. ");
			return; 
		}
		
		 
		// A fresh blob id is assigned before queuing, so the id is already set when the worker
		// thread logs it and notifies on the request.
		request.setBlobId(UUID.randomUUID().toString());
		modifyingRequestQueue.add(request);
		final String requestURL = request.getRequestUrl();
		try{
			final Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {				
				try {
					String endpoint = getTableName(requestURL);
					// An empty table name (a URL with fewer than four '/' parts) skips
					// persistence, but the request stays in the modifying queue.
					if (!"".equalsIgnoreCase(endpoint)) {
						mLogger.d("Connectivity", "appID" + endpoint);
					
						DBWrapper dbManager = new DBWrapper(mLogger,
								mPreferences.getContext(),endpoint);
						
					    // Persisting and notify() run while holding the request's monitor, so a
					    // thread waiting on that request wakes only after the write has completed.
					    synchronized (request) {
							dbManager.persistRequest(new SerializableOfflineObject(
										request,
										mPreferences.getAllPreferences(),
										mParameters));
							mLogger.d("Connectivity", "Notifying waiting thread for "
									+ request.getBlobId());
							request.notify();
						}					
					}
				} catch (PreferencesException e) {
					mLogger.d("Connectivity", " Unable to persist request" + e);
				} catch (Exception e) {
					mLogger.d("Connectivity", " Error occured.Unable to persist request" +e );
				}
			}
		});
		
		thread.start();
		}catch(Exception e)
		{	
		 mLogger.e("Connectivity", "Persistence exception in RequestManager "+e);
		}		 
	} 
	
	
	/**
	 * The high level method to call a BundleRequest. First we put it into a queue, then check if we need to start a new handler object.
	 * @param	br	The new IBundleRequest to queue (put in). CANNOT BE NULL.
	 */
	@Override
	public void makeRequest(final IBundleRequest br){

		if(br != null){
			final IRequest requests[] = br.getRequests();
			// A null or empty bundle is ignored without any callback.
			if(requests == null || requests.length == 0){
				return;
			}


			if(isPerformanceLoggingEnabled){
				
				pa = PerformanceAgentImpl.getInstance();
				
				pa.startInterval("makeRequest-E2E", IntervalsType.HttpRequest);
			}
			
			final boolean tracingStarted = BusTransXmlWriter.getInstance().isBusinessTransactionTracingStarted();

				// The bundle is emptied and refilled with the same requests in the same order,
				// each after it has received its passport.
				br.clearRequests();
				// Add the requests to queue.
				for (int i=0; i<requests.length; i++) {
					final IRequest request = requests[i];
					if (tracingStarted) {
						addPassport(request);
					}
					br.addRequest(request);
	
						boolean isUsingModifyingRequestQueue = false;
					
						if (isOffline
								&& IRequest.REQUEST_METHOD_GET != request.getRequestMethod()
								&& !request.isCoreServiceRequest()) 
						{
							isUsingModifyingRequestQueue = true;
							processPersistRequest(request);
						}
						else {
							if (request.getPriority() == IRequest.PRIORITY_HIGH) {
								this.mHQueue.add(request);
							} else {
								this.mQueue.add(request);
							}
						}

						// Check if we have the Persistence & Cache manager library
						// or not. If yes, we have to try to initiate a deltaToken
						// operation. If not, just forget it.
						if (IRequest.REQUEST_METHOD_GET == request.getRequestMethod() && !request.isCoreServiceRequest() 
								&& !request.isDeltaHandlingDisabled()) {
							mLogger.d(TAG, " deltaLink Handling");

							if (Persistence_Cache_LibraryEnum == LIBRARY.LOAD) {
								try {
									Class.forName("com.sap.mobile.lib.cache.Cache");
									Class.forName("com.sap.mobile.lib.persistence.PersistenceManagerImpl");
									Persistence_Cache_LibraryEnum = LIBRARY.PRESENT;
								} catch (ClassNotFoundException ce) {
									Persistence_Cache_LibraryEnum = LIBRARY.MISSING;
									mLogger.e(
													TAG,
													"Persistence/Cache library is missing.Delta handling will be disabled. Please add Persistence & Cache libraries to enable it. "
															+ ce);
								}
							} else if (Persistence_Cache_LibraryEnum == LIBRARY.MISSING) {
								mLogger.e(TAG, "Delta handling is disabled. Please add Persistence & Cache libraries to enable it. ");
							}

							// Is here DeltaToken handling
							if (Persistence_Cache_LibraryEnum == LIBRARY.PRESENT) {
								DeltaLinkHandler.handle(request, mLogger, mPreferences);
							}
						}
						try {
							prepareSocketHandler(true, false, isUsingModifyingRequestQueue);
						} catch (final InvalidHandlerClassException e) {
							// In a bundle every request reports the failure, and the whole request
							// array is walked again each time a handler start fails.
							final INetListener listener = getListener();

							// Do the error notification in separated thread
							final Thread thread = new Thread(new Runnable(){
								@Override
								public void run(){
									final IRequestStateElement rse = new RequestStateElement(5, e);

									for (final IRequest request : requests) {
										if (request != null) {
											if (isOffline && !request.isCoreServiceRequest()) {
												if (listener != null) {
													listener.onError(request, null, rse);
												}
											} else {
												final INetListener listener = request.getListener();
												if (listener != null) {
													listener.onError(request, null, rse);
												}
											}
										}
									}
								}
							});
							thread.start();
						}
				}
			
		}
	}

	/**
	 * Prepares a new socket handler instance for queue processing.
	 * @param	cleanupOnError				Cleanup connecting requests on error or not
	 * @param	forceTimeout				Let the thread time out or not
	 * @throws	InvalidHandlerClassException Thrown then invalid handler class exception happened
	 * @param	isUsingModifyingRequest	Indicates if the new call should be handled in a modifying loop.
	 * 
	 */
	@Override
	public void prepareSocketHandler(final boolean cleanupOnError, final boolean forceTimeout, final boolean isUsingModifyingRequest) throws
	InvalidHandlerClassException {
		
		if (this.mMainHandler != null) {
			boolean mainHandlersStopped = true;
			for (final IConnectionHandler handler : this.mMainHandler) {
				// New handlers start only when no live handler serves the same kind of queue
				// (modifying or normal) as the request just added. Otherwise the running ones pick
				// it up.
				if (handler != null && !handler.isStopped() && (handler.isModifyingRequestQueue() == isUsingModifyingRequest)) {
					mainHandlersStopped = false;
					break;
				}
			}
			if (mainHandlersStopped) {
				mLogger.d(TAG, "Starting connection handler instance.");
				startSocketHandler(cleanupOnError, forceTimeout, isUsingModifyingRequest);
			}
		} else {
			mLogger.d(TAG, "Starting connection handler instance(s).");
			startSocketHandler(cleanupOnError, forceTimeout, isUsingModifyingRequest);
		}

		// Check if we need a SuccessThread or not
		if (this.successNotifier == null) {

			// Start the asynchronous listener notification thread.
				if (mLogger.getLogLevel() <= 1) {
					this.mPerfStart = System.currentTimeMillis();
				}

				// One success thread per manager, created lazily on the first prepare and never
				// replaced. sendOnSuccess() depends on it existing.
				this.successNotifier = new SuccessThread();
				this.successNotifier.start();

				if (mLogger.getLogLevel() <= 1) {
					this.mPerfValue = System.currentTimeMillis() - mPerfStart;
					mLogger.p(TAG, "SuccessThread started in " + mPerfValue + "ms");
				}
		}
		
	}
	
	
	private void startSocketHandler(final boolean cleanupOnError, final boolean forceTimeout, final boolean isUsingModifyingRequest)
	throws
	InvalidHandlerClassException {

		// Perf logging
		if (mLogger.getLogLevel() <= 1) {
			this.mPerfStart = System.currentTimeMillis();
		}

		mLogger.d(TAG, "Connection handler is '" + this.mMainHandlerClassName + 
				"' threads=" + this.mThreads);

		// First instantiate the appropriate number of handlers.
		// The loop works on its own array: a handler started here may meet a 401 and call
		// terminate(), which sets the field to null.
		final IConnectionHandler[] handlers = new IConnectionHandler[this.mThreads];
		this.mMainHandler = handlers;

		// The handler class must declare a public constructor with exactly these parameter types.
		// The last one is the boxed Boolean, so a constructor taking a primitive boolean is not
		// found and ends in NoSuchMethodException.
		final Class<?>[] parameterTypes=new Class[4];
		parameterTypes[0] = IRequestManager.class;
		parameterTypes[1] = ILogger.class;
		parameterTypes[2] = IPreferences.class;
		parameterTypes[3] = Boolean.class;

		final Object[] arglist=new Object[4];

		arglist[0] = this;
		arglist[1] = mLogger;
		arglist[2] = mPreferences;
		// Autoboxed to Boolean to match the declared constructor parameter type.
		arglist[3] = isUsingModifyingRequest;
		
		Class<?> handlerClass = null;
		Constructor<?> ctor = null;

		try {
			handlerClass = Class.forName(mMainHandlerClassName);

			// Get the constructor method
			ctor = handlerClass.getConstructor(parameterTypes);
		} catch (final ClassNotFoundException e) {
			mLogger.e(this.getClass().getName(), "Can't find class: " + mMainHandlerClassName, e);

			// Pass back to handler
			throw new InvalidHandlerClassException("Handler class can not be found: " + mMainHandlerClassName, e);
		} catch (final SecurityException e) {
			mLogger.e(this.getClass().getName(), "Can't find access class or constructor: " + mMainHandlerClassName, e);

			// Pass back to handler
			throw new InvalidHandlerClassException("Handler class or constructor can not be accessed", e);
		} catch (final NoSuchMethodException e) {
			mLogger.e(this.getClass().getName(), "Can't find cunstuctor: " + mMainHandlerClassName, e);

			// Pass back to handler
			throw new InvalidHandlerClassException("No valid constructor can be found for Handler class:  " + mMainHandlerClassName, e);
		}

		for (int i = 0; i < handlers.length; i++) {
			try {
				// Each handler is built on its own. A failure is only logged and leaves that slot
				// null, which terminate() and prepareSocketHandler() both skip. The cast to Thread
				// below requires the class to extend Thread as well as implement
				// IConnectionHandler.
				handlers[i] = (IConnectionHandler) ctor.newInstance(arglist);

				// Configuration stage.
				handlers[i].setCleanupRequestsOnError(cleanupOnError);

				if (handlers[i] instanceof SocketConnectionHandler) {
					SocketConnectionHandler socketHandler=(SocketConnectionHandler) handlers[i];
					socketHandler.setLetThreadTimeOut(forceTimeout);
				}

				// Start the connection handling thread of the socket handler object.
				((Thread)handlers[i]).start();
			} catch (final Exception e) {
				// A handler that fails to construct or start is skipped; the rest still start.
				mLogger.e(this.getClass().getName(), "Error calling ctor of " + mMainHandlerClassName, e);
			}
		}

		// Perf logging
		if (mLogger.getLogLevel() <= 1) {
			this.mPerfValue = System.currentTimeMillis() - mPerfStart;
			mLogger.p(TAG, "RequestManager.startSocketHandler() was done in " + mPerfValue + "ms");
		}
	}	

	/**
	 * Stop the socket handler
	 */
	@Override
	public synchronized void terminate() {
		mLogger.d(TAG, "RequestManager terminate() ");
		if ( isOffline)
		{
			// Offline, the modifying queue and the persisted request table are both cleared.
			this.modifyingRequestQueue.removeAllElements();
			// clear db
			clearPendingRequests(mLogger, mPreferences.getContext());
		}
		else
			mLogger.d(TAG, "app is not offline ");
		
		
		this.mQueue.removeAllElements();
		this.mHQueue.removeAllElements();

		mLogger.d(TAG, "RequestManager terminated!");
		if (this.successNotifier != null) {
		}
		if (this.mMainHandler != null) {
			for (int i = 0; i < this.mMainHandler.length; i++) {
				if (this.mMainHandler[i] != null) {

					this.mMainHandler[i].terminate();
				}
			}
			// With the array gone, the next prepareSocketHandler() builds a fresh set of handlers.
			this.mMainHandler = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequestManager#getPreferences()
	 */
	@Override
	public IPreferences getPreferences() {

		return this.mPreferences;
	}
	
	/**
	 * Returns the logger implementation associated with this request manager.
	 * @return The logger implementation reference.
	 */
	public ILogger getLogger() {

		return mLogger;
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequestManager#getQueueSize(boolean)
	 */
	@Override
	public int getQueueSize(boolean isUsingModifyingRequestQueue) {
		return isUsingModifyingRequestQueue ? modifyingRequestQueue.size() : mQueue.size() + mHQueue.size();
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequestManager#sendOnSuccess(com.sap.mobile.lib.request.INetListener, com.sap.mobile.lib.request.IRequest, com.sap.mobile.lib.request.IResponse)
	 */
	@Override
	public void sendOnSuccess(final INetListener li, final IRequest rq, final IResponse rp) {
		if (li != null) {
			// if xsrf token is enabled and it is a get request, then only extract the xsrftoken from header 
			try {
				// Only for GET responses while the XCSRF flag is on. The first x-csrf-token
				// header value is stored in the static BaseRequest field, shared by every later
				// request.
				if(true == ConnectivityParameters.isXcsrfEnabled && (rq.getRequestMethod() == IRequest.REQUEST_METHOD_GET))
				{
					if(rp.containsHeader("x-csrf-token"))
					{
						BaseRequest.xsrfToken = rp.getHeaders("x-csrf-token")[0].getValue();
						if(this.mMainHandlerClassName.equalsIgnoreCase("com.sybase.mobile.lib.client.IMOConnectionHandler"))
						{
							// For this handler class the stored cookie list is replaced by all
							// set-cookie values of this response.
							final HeaderIterator hIter = new BasicHeaderIterator(rp.getAllHeaders(), "set-cookie");
							// if can get cookie from response, clear the list and set the new value
							if(BaseRequest.setCookie.size() != 0)
							{
								// Empties the stored cookie list before the new values are added.
								while(!BaseRequest.setCookie.isEmpty())
									BaseRequest.setCookie.remove(0);
							}
							while(hIter.hasNext()) 
								BaseRequest.setCookie.add(hIter.nextHeader().getValue());
						}
					}
				}
			}
			catch(Exception e)//its the case where xsrf was not obtained from response header
			{
				// Any exception while reading the headers, including a null request or response,
				// is only logged, and the success notification still goes out.
				mLogger.d(TAG, "either xsrf or set-cookie not obtained from server");
			}
			final SuccessObject so = new SuccessObject(li, rq, rp);

			// successNotifier is only assigned in prepareSocketHandler(), so this relies on a
			// request having gone through makeRequest() first.
			this.successNotifier.notify(so);

			// Perf for e2e
			if(isPerformanceLoggingEnabled){

				pa=PerformanceAgentImpl.getInstance();
				pa.stopInterval("makeRequest-E2E");
				mLogger.p(PERFORMANCE_TAG, "RR-Headers:" +pa.getInterval("makeRequest-E2E").getIntervalDescriptionAsString());
				mLogger.p(PERFORMANCE_TAG, "RR-Readings:" +pa.getInterval("makeRequest-E2E").getIntervalDataAsString());

			}

			// Write the debug to log
			if (mLogger.getLogLevel() <= 3) {
				mLogger.d(TAG, "Sending success notification to " + li.toString());
			}
		}
	}

	/**
	 * Use this method to swich to some different socket handler implementation
	 * @param	mainHandlerClassName			Clasname of your own implementation
	 * (MUST IMPLEMENT {@link com.sap.mobile.lib.request.IConnectionHandler} AND EXTEND {@link java.lang.Thread}!)
	 */
	@Override
	public final void setMainHandlerClassName(final String mainHandlerClassName) {

		// Dump some log
		if (mLogger.getLogLevel() <= 3) {
			mLogger.d(TAG, "mainHandlerClassName " + "value old:" + this.mMainHandlerClassName + " " + "new:" + mainHandlerClassName);
		}
		this.mMainHandlerClassName = mainHandlerClassName;
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequestManager#onPreferenceChanged(java.lang.String, java.lang.Object)
	 */
	@Override
	public void onPreferenceChanged(final String name, final Object value) {
		// Notifications with a null name or value are ignored.
		if (name != null && value != null) {

			mLogger.d(TAG, "Got preference change notification: '" + name + "' to value '" + value + "'");

			if ("CONNECTIVITY_HANDLER_CLASS_NAME".equals(name)) {
				mLogger.d(TAG, "Changing main handler by preference from '" + this.mMainHandlerClassName + "' to '" + value + "'");
				// Affects only the next startSocketHandler() call; handlers already running keep
				// their class. A value that is not a String throws ClassCastException.
				this.mMainHandlerClassName = (String) value;
			}
			if ("SAPPASSPORT_ENABLED".equals(name)) {
				// A value that is not a Boolean throws ClassCastException; a null one is already
				// filtered out above.
				this.mPassportEnabled = (Boolean) value;
			}
		}
	}

	/**
	 * Get new net passport (SAP Passport based on Sybase E2E Traceing)
	 * @param	request		The containing IRequest object reference (to set TRANSACT_ID)
	 * @return	New net passport
	 */
	public synchronized PassportAndCorrId getNetPassport(final IRequest request) {
		String passport;
		String rootConId;
		String transId;
		PassportAndCorrId ret;

		if(mLogger.getLogLevel() <= 1){
			mPerfStart = System.currentTimeMillis();
		}

		final IPassport ipassport= PassportFactory.createPassport();
		final IGuid transactionId=GuidGenerator.generateBusinessTransactionId();
		ipassport.setTransactionId(transactionId);
		final IGuid rootContextId=TraceController.getInstance().getRootContextId();
		ipassport.setRootContextId(rootContextId);
		ipassport.setTraceFlag(TraceController.getInstance().getTraceFlag());
		passport = ipassport.getEncoded();


		rootConId = TraceController.getInstance().getRootContextId().getHex();

		transId=( new String(transactionId.getHex()));

		// Each call generates a new transaction id and stores its hex form on the request. The
		// returned correlation id is the shared root context id.
		request.setTransId(transId);

		ret = new PassportAndCorrId(passport, rootConId);
		
		if(mLogger.getLogLevel() <= 1){
			mPerfValue = System.currentTimeMillis() - mPerfStart;
			mLogger.p(TAG, "getNetPassPort() was done in " + mPerfValue + "ms");
		}

		// Write the debug to log if log LEVEL available
		if (mLogger.getLogLevel() <= 3) {
			mLogger.d(TAG, "Returning passport '" + ret.passport + "' with correlation ID '" + ret.corrId + "'");
		}

		return ret;
	}

	/**
	 * Simple passport and correlation ID holder class
	 */
	public class PassportAndCorrId{
		public String passport = null;
		public String corrId = null;

		public PassportAndCorrId(final String passport, final String corrId){
			this.passport = passport;
			this.corrId = corrId;
		}
	}

	/**
	 * Sends a vlog to the server (for debugging purposes only)
	 * @param	url	URL of the servlet which puts the log into
	 * a file on the server.
	 */
	public void sendLog(final String url){
		// Queued directly, bypassing makeRequest(), so it gets no passport and no handler is
		// started for it. It is sent only when a normal-queue handler is already running or
		// started later. A handler sends no request without a listener: this one logs the outcome.
		final IRequest logSend = new BaseRequest();
		logSend.setRequestMethod(IRequest.REQUEST_METHOD_POST);
		logSend.setRequestUrl(url);
		logSend.setListener(new INetListener() {
			@Override
			public void onSuccess(final IRequest request, final IResponse response) {
				mLogger.d(TAG, "Log sent to " + url);
			}

			@Override
			public void onError(final IRequest request, final IResponse response, final IRequestStateElement state) {
				mLogger.e(TAG, "Log not sent to " + url + ": " + state.getHttpStatusCode());
			}
		});
		try {
			// UTF-8 is always available on the platform, so the catch is not expected to run.
			logSend.setData(mLogger.toString().getBytes("UTF-8"));
		} catch (final UnsupportedEncodingException e) {};
		// Goes to the normal-priority queue regardless of any priority set on the request.
		this.mQueue.add(logSend);
	}

	/**
	 * Adds Correlation ID and SAP Passport to a request.
	 * @param	request		The request to be sent.
	 */
	public void addPassport(final IRequest request){
		final PassportAndCorrId pac = getNetPassport(request);

		// A request without headers gets a new map, which setHeaders() attaches.
		Map<String, String> headers = request.getHeaders();
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put("SAP-PASSPORT", pac.passport);
		// Correlation ID format is root context id, e2e step and a constant 1 joined by '-'.
		headers.put("X-CorrelationID", TraceController.getInstance().getRootContextId().getHex()+"-"+Logger.e2eStep+"-1");
		request.setPassport(pac.passport);
		request.setHeaders(headers);

		mLogger.d(TAG, "Added Correlation ID and SAP Passport: " + pac.corrId + ", " + pac.passport);
	}

	/* (non-Javadoc)
	 * @see com.sap.mobile.lib.request.IRequestManager#clearPendingRequests(com.sap.mobile.lib.supportability.ILogger, android.content.Context)
	 */
	@Override
	public void clearPendingRequests(final ILogger logger, final Context context) {

		// If device is in offline mode should check if a persistent pending request queue exists, if it does must be removed
		logger.d(TAG, "clearPendingRequests");

		// Only an offline manager has persisted requests to remove; otherwise this just logs.
		if (isOffline) {
			if (Persistence_LibraryEnum == LIBRARY.LOAD) {
				try {
					logger.d(TAG, "attempting load persistence");
					Class.forName("com.sap.mobile.lib.persistence.PersistenceManagerImpl");
					Persistence_LibraryEnum = LIBRARY.PRESENT;
				} catch (ClassNotFoundException ce) {
					Persistence_LibraryEnum = LIBRARY.MISSING;
					logger.d(TAG, " persistence lib load failed");
					logger.e("Connectivity", "Exception in RequestManager.Persistence library is missing. Please add persistence library when offline is enabled. " + ce);
					return;
				}
			} else if (Persistence_LibraryEnum == LIBRARY.MISSING) {
				mLogger.e("Connectivity", "Persistence library is missing. Please add persistence library when offline is enabled. ");
				return;
			}

			// Drops the persisted request table only when offline and the persistence library is
			// present.
			DBWrapper.dropRequestTable(mLogger,context);
		} 
		else {
			logger.d(TAG, "Not offline");
		}
	}
	
	
	public static final class AuthenticationChallengeListener implements HttpChannelListeners.IAuthenticationChallengeListner{

		private HttpChannelListeners.IAuthenticationChallengeListner httpauthentication_Listener = null;
		/**
		 * The setter is private, so only RequestManager can install the delegate. Until it does,
		 * OnAuthenticationFailed throws NullPointerException.
		 */
		private void setAuthenticationChallenge(HttpChannelListeners.IAuthenticationChallengeListner listener){
			httpauthentication_Listener = listener;
		}

		@Override
		public HttpChannelListeners.ICredential  OnAuthenticationFailed(HttpChannelListeners.Authenticationschema authScheme, HttpResponse httpResponse) {

			return httpauthentication_Listener.OnAuthenticationFailed(authScheme, httpResponse);
		}
	}
	
	public static final class SSLChallengeListener implements HttpsTrustManager.TrustManagerListener{

		private HttpChannelListeners.ISSLChallengeListener sslchallenge_Listener = null;
		private void setsslChallenge(HttpChannelListeners.ISSLChallengeListener listener){
			sslchallenge_Listener = listener;
		}

		@Override
		public boolean checkServerTrusted(X509Certificate[] chain) {

			// Returning unboxes the Boolean, so a null result from the application listener throws
			// NullPointerException.
			return sslchallenge_Listener.isServerTrusted(chain);
		}
	}

	public static final class MutualSSLChallengeListener implements HttpsTrustManager.ClientCertListener{
		private HttpChannelListeners.IMutualSSLChallengeListener msslchallenge_Listener = null;
		private void setmSSLChallenge(HttpChannelListeners.IMutualSSLChallengeListener listener){
			msslchallenge_Listener = listener;
		}

		@Override
		public HttpsTrustManager.HttpsClientCertInfo getClientCertificate(String alias){
			return msslchallenge_Listener.getClientCertificate();
		}
	}
	
	public static AuthenticationChallengeListener authenticationListener = null;
	SSLChallengeListener sslListener = null;
	MutualSSLChallengeListener msslListener = null;
	
	/**
	 * Sets the application's authentication challenge listener.
	 * @param olistener :  implementation of IAuthenticationChallengeListener 
	 * @see AuthenticationChallengeListener
	 */
	public static void setAuthenticationChallengeListener(final HttpChannelListeners.IAuthenticationChallengeListner olistener)
	{
		try{			
			// Unlike the SSL listeners, this wrapper is only kept in the public static field and
			// is not handed to HttpsTrustManager here.
			authenticationListener = new AuthenticationChallengeListener();
			authenticationListener.setAuthenticationChallenge(olistener);
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Sets the application specific listener that decides whether a server certificate chain is trusted.
	 * @param olistener :implementation of ISSLChallengeListener interface
	 */
	public void setSSLChallengeListener(final HttpChannelListeners.ISSLChallengeListener olistener){
		try{			
			sslListener = new SSLChallengeListener();
			sslListener.setsslChallenge(olistener);
			// Registered globally with HttpsTrustManager, so it replaces any listener set by
			// another instance.
			HttpsTrustManager.setTrustManagerListener(sslListener);
		}catch(Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * Sets the application specific listener that supplies the client certificate for mutual SSL.
	 * @param olistener : Implementation of the IMutualSSLChallengeListener
	 * @see HttpChannelListeners.IMutualSSLChallengeListener
	 */
	public void setMutualSSLChallengeListener(final HttpChannelListeners.IMutualSSLChallengeListener olistener){
		try{			
			// A null listener is rejected and only logged; any listener registered earlier stays
			// in place.
			if(olistener ==null)
			{
				throw new Exception();
			}
			msslListener = new MutualSSLChallengeListener();
			msslListener.setmSSLChallenge(olistener);
			HttpsTrustManager.setClientCertificateListener(msslListener);
			mLogger.i("Connectivity", "Setting application Client Certificate Listener");
		}catch(Exception ex)
		{
			mLogger.e("Connectivity", "Error eetting application Client Certificate Listener");
			ex.printStackTrace();
		}
	}

	/**
	 * Returns "" when the URL has fewer than four '/'-separated parts.
	 */
	public static String getTableName(String requestURL){

		String[] pathComponents = requestURL.split("/");
		String tableName ="";

		if (pathComponents  != null && pathComponents.length >= 4 ) {
			String applicationId =  pathComponents[3];

			// URL prefix up to and including the application id
			if (applicationId == null)
				 tableName = "";
			else
				tableName = requestURL.substring(0, requestURL.indexOf(applicationId)+applicationId.length());
		}
		return tableName;
	}

	/**
	 * Setter for the callback listener for push notification and queue processing callback
	 */
	public void setListener(INetListener listener) {
		// Switches the whole process into offline mode; the flag and listener are static and
		// nothing here resets them. Each call starts another PendingRequestProcessor.
		isOffline =true;
		iNetListener = listener;		
		// The context comes from a constructor call, so at least one RequestManager must exist
		// before this.
		if(context!=null) {
		PendingRequestProcessor pendingRequestProcessor = new PendingRequestProcessor(context);
		pendingRequestProcessor.start();
		}
		else {
			mLogger.e("Connectivity", "Error in RequestManager. Please create RequestManager.class instance before setting the listner.");
		}
	}
	
	/**
	 * Return the callback listener for push notification and queue processing
	 */
	@Override
	public INetListener getListener() {
		return iNetListener;
	}

	/**
	 * Sets the performance measurement level flag
	 */
	@Override
	public void enablePerformanceLogging() {
		isPerformanceLoggingEnabled = true;
	}

	/**
	 * Returns the performance measurement level flag
	 * @return The flag
	 */
	@Override
	public boolean isPerformanceLoggingEnabled() {
		return isPerformanceLoggingEnabled;
	}
	
	public static boolean isOffline(){
		return isOffline;
	}
	
	/**
	 * Thrown when the connection handler class cannot be loaded or its constructor cannot be found.
	 */
	static final class InvalidHandlerClassException extends Exception{

		private static final long serialVersionUID = 17593987L;

		/**
		 * Default constructor
		 */
		public InvalidHandlerClassException(){
			super();
		}

		/**
		 * Constructor with a message.
		 * @param	message	The message of the (delayed) Exception
		 */
		public InvalidHandlerClassException(final String message){
			super(message);
		}

		/**
		 * Enhanced constructor which supports other Exception as cause
		 * of InvalidHandlerClassException.
		 * @param	exception	The cause of the (delayed) Exception
		 */
		public InvalidHandlerClassException(final Throwable exception){
			super(exception);
		}

		/**
		 * Enhanced constructor which supports other Exception as cause
		 * of InvalidHandlerClassException.
		 * @param	message		The message of the (delayed) Exception
		 * @param	exception	The cause of the (delayed) Exception
		 */
		public InvalidHandlerClassException(final String message, final Throwable exception){
			super(message, exception);
		}
	}
};
