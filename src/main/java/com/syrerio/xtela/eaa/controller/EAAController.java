package com.syrerio.xtela.eaa.controller;

import com.syrerio.xtela.availability.net.HTTPConnection;
import com.syrerio.xtela.core.objectmodel.eaa.EAAAbstractTask;
import com.syrerio.xtela.core.task.ConstrainedTask;
import com.syrerio.xtela.core.task.ExecutionFailedException;
import com.syrerio.xtela.core.task.Task;
import com.syrerio.xtela.core.util.CrossSiteURLStreamHandlerFactory;
import com.syrerio.xtela.core.util.TraceService;
import com.syrerio.xtela.eaa.manager.ApacheManagementException;
import com.syrerio.xtela.eaa.manager.ApacheManager;
import com.syrerio.xtela.eaa.manager.ApacheManagerMBean;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class EAAController extends EAAAbstractTask
{ 
	static{
		traceService = EAATraceService.getTraceService("EAAController");
	}
	private final static int fileRetrievalWaitTime = 5000;
	private final static int shim = fileRetrievalWaitTime;
	// retry interval in milliseconds while the server cannot be reached at start up
	private final static int MSContactFrequency = 20000;
	private final static int RPContactFrequency = 30000;// in milliseconds
	private final static int MINPollingFrequency = 30000; // in milliseconds
	private final static int GOOD = 1;
	private final static int BAD = 0;
	/**
	 * This field is static, so every controller in the JVM shares it. It is set to BAD when a
	 * start-up connection fails and back to GOOD after the catch-up upload.
	 */
	private static int state = GOOD;
	// upper bound of the upload and TDP IDs
	public final static int MAX_UPLOAD_ID = 9999;

	// task thread remains active while stop is false; volatile, as stop(int) sets it from another thread
	private volatile boolean stop = true;

	// indicates which aggregator log file is currently being process
	private String fn1;
	private String fn2;
	private String fileName;
	// IP address of the reverse Proxy being controlled
	private String ipAddress;
	private String eventLevel;

	// properties change support object
	PropertyChangeSupport propertySupport;
	// task event
	private String taskEvent;
	// EAA task constraints
	private long serviceTime = -1;
	private long renderTime = -1;
	private long roundTripTime = -1;
	// polling frequency at which the content logs are processed
	private long pollingFrequency;
	private volatile int reason;
	private String restartActive = "0";
	private int uploadID = MAX_UPLOAD_ID;
	private int tpID = MAX_UPLOAD_ID;

	// EAA task parameters
	private String dirList;
	private String inetAddrList;
	private String mimeList;
	private String uriList;
	private int frequency = -1;
	private String taskID;

	// number of task parameters sent to TDP
	private int nelts;

	// aggregator event handler
	private EAAEventHandler eventHandler;

	// task data providers and collectors connection objects
	private URL eaaTDP_ON_url;
	private URL eaaTDC_ON_url;
	private URL eaaTDP_OFF_url;
	private URL eaaTDC_OFF_url;
	private String server;
	private long top;

	// flag inddicating if the relationship between all URIs is an AND
	private boolean isAND = false;
	private HTTPConnection connection;

	public static boolean bIsLog;
	private String logPath;

	private String logFileName = "controller.log";
    
	private static final String configFileName = "EAAConfig";
    /**
     * Keep this declaration without an initializer. Static initializers run in text order, so an
     * "= null" here would run after the static block above and wipe out the trace service.
     */
    private static TraceService traceService;
	
    /* (non-Javadoc)
     * @see com.syrerio.xtela.core.objectmodel.eaa.EAAAbstractTask#EAAAbstractTask()
     */
    public EAAController() throws ExecutionFailedException 
    {
        init();
    }
    
    /* (non-Javadoc)
     * @see com.syrerio.xtela.core.objectmodel.eaa.EAAAbstractTask#EAAAbstractTask(java.lang.String)
     */
    public EAAController(String name) throws ExecutionFailedException 
    {
        super(name);
        init();
    }
    
    private void init() throws ExecutionFailedException
    {
		traceService.log(3, EAATraceService.ENTRYEXIT, "Entering init()");

		propertySupport = new PropertyChangeSupport(this);
		
		// need to set up a CrossSite URL streamhandler to access secure URLs
		try{
		// The JVM accepts this factory only once and throws an Error on a second call. Every
		// controller after the first lands in the catch and uses the factory already installed.
		URL.setURLStreamHandlerFactory(new CrossSiteURLStreamHandlerFactory());
		} catch (Error e) {
			//ignore as the factory has already been set
		}
			
		// obtain properties from the config file
		ResourceBundle rb = ResourceBundle.getBundle(configFileName, Locale.US);

		// obtain reference to logging directory
		try {
			logPath = rb.getString( "logPath" );
		} catch ( MissingResourceException mre ) {

		}
		if ( logPath != null ) {
			logFileName = logPath+File.separator+"logs"+File.separator+logFileName;
		} else {
			logPath = System.getProperty( "xs.user.dir" );
			if (logPath != null) {
				logFileName = logPath+File.separator+"logs"+File.separator+logFileName;
			}
		}
		traceService.log(3, EAATraceService.ENTRYEXIT, "init - logFileName: "+logFileName);

		String log = null;
		try {
			log = rb.getString( "log" );
		} catch ( MissingResourceException e ) {
			log = "0";
		}
		// Only the exact value "1" turns logging on. bIsLog is static, so once set it stays on for
		// every controller in the JVM.
		if ( log.equals("1")) { // turn logging on
			bIsLog = true;
		} 

		// read in event level for EAA task
		try {
			eventLevel = rb.getString("eventLevel");
		} catch ( MissingResourceException mre ) {
			eventLevel = null;
		}
		if (eventLevel == null) {
			eventLevel = "20";
		}

		// obtain the host IP address
		try {
			// InetAddress.toString gives "hostname/address", and that whole string is passed on as
			// the host IP.
			ipAddress = InetAddress.getLocalHost().toString();
		} catch (UnknownHostException uhe) {
			uhe.printStackTrace();
			throw new ExecutionFailedException("Could not obtain host IP address!");
		}

		// create a new event handler
		eventHandler = new EAAEventHandler();
		// set the host IP address in the event handler
		eventHandler.setHostIP(ipAddress);

		// register the event handler as a property change listener with the EAA task
		addPropertyChangeListener(eventHandler);    
		// read the polling frequency from the config file
		try {
			String poll = rb.getString("poll");
			pollingFrequency = Long.parseLong(poll);
			// if the polling frequency is less than MINPollingFrequency, then set it equal to MINPollingFrequency
			if (pollingFrequency < MINPollingFrequency ) {
				pollingFrequency = MINPollingFrequency;
			}
			// The shim is taken off because the polling loop adds a fixed 5000 ms wait to each
			// cycle. For example, poll=60000 gives 55000, and poll=10000 is raised to 30000 and
			// gives 25000. A missing or non-numeric value gives 60000 with no shim taken off.
			pollingFrequency = pollingFrequency - shim;
		} catch ( NumberFormatException nfe ) {
			pollingFrequency = MINPollingFrequency*2;
    } catch ( MissingResourceException mre ) {
      pollingFrequency = MINPollingFrequency*2;
    }

		// determine if Apache restarts should be attempted when a 504 error is encountered
		try {
			restartActive = rb.getString( "restartActive" );
		} catch ( MissingResourceException mre ) {
			mre.printStackTrace();
		}

		// obtain the eaaServer name from the properties file
		try {
			server = rb.getString("server");
		} catch (MissingResourceException mre) {
			mre.printStackTrace();
			throw new ExecutionFailedException("Server name does not exist in config file!"); 	
		}
		String defaultUrlPrefix = null;
		try {
			// The server value must be a full http or https URL, or init fails.
			URL serverUrl = new URL(server);
		    String defaultProtocol = serverUrl.getProtocol();
		    int port = serverUrl.getPort();
		    // default command URLs point to the local Apache on the server's protocol and port
		    if (defaultProtocol.equals("https"))
		    {
		    	// A port of -1 means the URL has none, so the protocol default is used.
		    	port = port == -1 ? 443 : port;
		    }
		    else if (defaultProtocol.equals("http"))
		    {
		    	port = port == -1 ? 80 : port;
		    } else {
		    	throw new ExecutionFailedException("server protocol is invalid");
		    }
		    defaultUrlPrefix = new StringBuffer(defaultProtocol).append("://localhost:").append(port).append("/eaa.html?").toString();		    
		} catch(MalformedURLException maue) {
			throw new ExecutionFailedException("server URL is invalid");
		}
		
		// create URL objects to be posted to
		try {
			//first attempt to load from properties
			eaaTDC_ON_url = new URL(rb.getString("eaaTDC_ON_url"));
			eaaTDP_ON_url = new URL(rb.getString("eaaTDP_ON_url"));
			eaaTDC_OFF_url = new URL(rb.getString("eaaTDC_OFF_url"));
			eaaTDP_OFF_url = new URL(rb.getString("eaaTDP_OFF_url"));
		} catch ( MalformedURLException mue ) { 
			throw new ExecutionFailedException("Malformed URL Exception in init!");
		} catch ( MissingResourceException mre ) {
			//ignore now and load from server
		}
		// A URL is still null here only if its key was missing. Reading stops at the first missing
		// key, so URLs read before it keep their configured values and the rest get the defaults
		// below.
		try {
			//test if URLS were loaded from properties - otherwise define
			if (eaaTDC_ON_url == null) {
				// With no configured values, TDC and TDP share one URL, and the on and off URLs
				// differ only by "on=1" versus "off=1".
				eaaTDC_ON_url = new URL(new StringBuffer(defaultUrlPrefix).append("on=1").toString());
			}
			if (eaaTDP_ON_url == null) {
				eaaTDP_ON_url = new URL(new StringBuffer(defaultUrlPrefix).append("on=1").toString());
			}
			if (eaaTDC_OFF_url == null) {
				eaaTDC_OFF_url = new URL(new StringBuffer(defaultUrlPrefix).append("off=1").toString());
			}
			if (eaaTDP_OFF_url == null) {
				eaaTDP_OFF_url = new URL(new StringBuffer(defaultUrlPrefix).append("off=1").toString());
			}
		} catch( MalformedURLException mue ) {
			throw new ExecutionFailedException("could not create valid command URLs");
		}

		try {
			String topPollingIntervals = rb.getString("top");
			top = Integer.parseInt(topPollingIntervals);
		} catch ( MissingResourceException mre ) {
			// top is optional in the config file
		} catch ( NumberFormatException nfe ) {
			throw new ExecutionFailedException("top is not a number in EAAConfig.properties!");
		}
		try {
			fn1 = rb.getString( "fn1" );
		} catch ( MissingResourceException mre ) {
			mre.printStackTrace();
			throw new ExecutionFailedException("log files fn1 and/or fn2 not defined in EAAConfig.properties!");
		}
		try {
			fn2 = rb.getString( "fn2" );
		} catch ( MissingResourceException mre ) {
			mre.printStackTrace();
			throw new ExecutionFailedException("log file fn2 not defined in EAAConfig.properties!");
		}

		// Processing starts on fn1, and the first loop pass switches to fn2 and uploads fn1.
		fileName = fn1;

		traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting init()");        
    }

    /**
     * Method start
     */
    public boolean start()
    {
		traceService.log(3, EAATraceService.ENTRYEXIT, "Entering start()");

		// activate EAA event handler
		eventHandler.setTaskID(getTaskID());
		eventHandler.setTaskConstraintsID(getTaskConstraintsID());
		eventHandler.setEndPointID(getEndPointID());
		eventHandler.setName(getName());
		eventHandler.activate();
		// The two IDs start equal but then drift. tpID drops each time a TDP string is built,
		// including at start-up and on failed attempts, while uploadID drops once per upload.
		tpID = eventHandler.getUploadID();
		uploadID = tpID;

		// retrieve the EAA task constraints
		m_taskConstraints = getTaskConstraints();
		if(m_taskConstraints != null) {
			roundTripTime = m_taskConstraints.getRoundTripTimeConstraint();
			serviceTime = m_taskConstraints.getServiceTimeConstraint();
			renderTime = m_taskConstraints.getRenderTimeConstraint();
			traceService.log(3, EAATraceService.ENTRYEXIT, "start: RRT constraint: "+roundTripTime);
			traceService.log(3, EAATraceService.ENTRYEXIT, "start: ST constraint: "+serviceTime);
			traceService.log(3, EAATraceService.ENTRYEXIT, "start: PRT constraint: "+renderTime);
		}

		// retrieve the EAA task parameters
		m_taskParameters = getParameters();

		if ( m_taskParameters != null ) {
		    
			// get the directory filters specified in the task parameters
			String[] dirFilters = m_taskParameters.getDirectoryFilters();
		    
			// get the inetAddr filtes specified in the task parameters
			String[] addrFilters = m_taskParameters.getInetAddrFilters();
		    
			// get the uri filters specified in the task parameters
			String[] uriFilters = m_taskParameters.getURIFilters();
		    
			// construct %20 delimited string of directories
			if(dirFilters !=null && dirFilters.length >0) {
				StringBuffer sb = new StringBuffer();
				sb.append(dirFilters[0]);
				for (int i=1; i<dirFilters.length; i++) {
					sb.append("%20");
					sb.append(dirFilters[i]);
				}
				dirList = sb.toString(); 
			}		    
		    
			// construct %20 delimited string of IP addresses
			if(addrFilters !=null && addrFilters.length >0) {
				StringBuffer sb = new StringBuffer();
				sb.append(addrFilters[0]);
				for (int i=1; i<addrFilters.length; i++) {
					sb.append("%20");
					sb.append(addrFilters[i]);
				}
				inetAddrList = sb.toString(); 
			}		    
		    
			// construct %20 delimited string of URIs
			if(uriFilters !=null && uriFilters.length >0) {
				StringBuffer sb = new StringBuffer();
				sb.append(uriFilters[0]);
				for (int i=1; i<uriFilters.length; i++) {
					sb.append("%20");
					sb.append(uriFilters[i]);
				}
				uriList = sb.toString(); 
			}
		    
			// get the EAA request throttle parameter
			frequency = m_taskParameters.getRequestThrottle();

			// check the booealn value of the AND relationship parameter
			if(m_taskParameters.getANDRelationship() != 0) {
		   		isAND = true;
		   	}

		 }    
	 
		 // run the polling loop
		 try {
			 // stop must be cleared before execute, because its loops run only while it is false.
			 // start returns only after the loop ends, and it always returns false.
			 stop = false;
			 execute();
		 } catch ( ExecutionFailedException efe ) {
			 efe.printStackTrace();
			 // This is reached only if execute itself throws, and it only sets the flag and
			 // reason.
			 stop( 3 );
		 }
		 traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting stop()");
		 return false;       
	} 

	/**
	 * Method stop
	 */
	public void stop(int reason)
	{
		// This only records the request. The task thread sees it at its next check, which may be a
		// whole polling sleep later, and mystop then does the cleanup with this reason.
		stop = true;
		this.reason = reason;
	}

	/**
	 * Reasons 2 and 3 deactivate the event handler, but reason 1 does not, and any other value
	 * does nothing. If the off post fails, the upload for that reason is skipped.
	 */
	private void mystop(int reason)
	{	  
		traceService.log(3, EAATraceService.ENTRYEXIT, "Entering stop()");
		try {
			// stop the task
			traceService.log(3, EAATraceService.ENTRYEXIT, "Reason: "+reason);
			// normal operation
			if (reason == 1) {

				// perform outstanding TDC stop routine -- sends in blank session and 0 nelts
				// this causes the TDP to stop processing outstanding URLS in the queue
				setTaskEvent("Job completed successfully");
				StringBuffer sb = new StringBuffer();
				sb.append("&nelts=0");
				doPost(eaaTDC_OFF_url, sb);
				doUpload();
			}
			// query temporary suspension
			else if ( reason == 2 ) {
				// deactivate the eventHandler
				eventHandler.deactivate();
				setTaskEvent("Job shutdown: state persisted");
				StringBuffer sb = new StringBuffer();
				sb.append("&nelts=0");
				doPost(eaaTDC_OFF_url, sb);
				doUpload();
			}     
			// permanenent stop
			else if ( reason == 3 ) {
				// deactivate the eventHandler
				eventHandler.deactivate();
				setTaskEvent("Job aborted: state persisted");
				StringBuffer sb = new StringBuffer();
				sb.append("&nelts=0");
				doPost(eaaTDC_OFF_url, sb);
				doUpload();
			}
		} catch (ExecutionFailedException efe) {
			//task is stopped anyways so don't throw exception
		}
		traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting stop()");
	}

    /**
     * Method execute
     * @throws ExecutionFailedException 
     */
    public void execute() throws ExecutionFailedException
    {
       	traceService.log(3, EAATraceService.ENTRYEXIT, "Entering execute()");

       	long logUploadStartTime;
		long lastPollTime = 0;

		nelts = 0;
		// set the relevant EAA task constraints in the event handler
		eventHandler.setRoundTripTimeConstraint(roundTripTime);
		eventHandler.setServiceTimeConstraint(serviceTime);
		eventHandler.setRenderTimeConstraint(renderTime);

		// STAT - do start up initializtion
		// don't start the polling thread until an initial connection is made with the server
		while ( !stop ) {
			try {
				// if an earlier attempt failed, upload the outstanding logs once, before a new pair
				// writes to them
				if ( state == BAD ) {
					doUpload();
					// update state to GOOD
					state = GOOD;
				}
				startTDCTDP();
				break;
		  	}  catch ( ExecutionFailedException efe ) {
				efe.printStackTrace();
				// server could not be reached or an error occured in starting TDP and TDC
				// set status = BAD
				state = BAD;

				// sleep for specified amount of time
				try {
					// Start-up retries every 20 s until a pair starts or stop is set. If stop is
					// set first, the polling loop is skipped and mystop still runs.
					Thread.sleep(MSContactFrequency);
				} catch (InterruptedException ie) {
				}
			} 
		}

		// loop assumes that the content TDC-TDP pair were successfully started
		while ( !stop ) {

			// sleep the polling thread
			try {
				Thread.sleep( pollingFrequency - lastPollTime );
			} catch ( InterruptedException ie ) {
			}

			// The flag is checked again after the sleep, before the files switch, so that a stop
			// request starts no new pair and the final upload takes the file being written.
			if ( stop ) {
				break;
			}

			// STAT -- Initialize the new TDC and TDP
			String temp = fileName;		
			// The two log files alternate. temp keeps the file the previous pair was writing, and
			// that file is uploaded after a new pair has been started on the other one.
			if (fileName.equals(fn1)) {
				fileName = fn2;
			} else {
				fileName = fn1;
			}

       		try {
				// create and start uniquley named tdc-tdp pair
				startTDCTDP();
		   	}  catch ( ExecutionFailedException efe ) {
		   		// server could not be reached or an error occured in starting TDP and TDC
		   		try {
					// After a failed start the loop waits 30 s more, but it still uploads the
					// previous file.
					Thread.sleep( RPContactFrequency );
				} catch ( InterruptedException ie ) {
				}
		   	} 
			// dummy wait
			try {
				Thread.sleep( fileRetrievalWaitTime );
			} catch ( InterruptedException ie ) {
			}

			logUploadStartTime = System.currentTimeMillis();
			// launch uploader thread passing in name of latest aggregator
			try {
				// The handler gets the current ID before the decrement. IDs count down within
				// 1..9999, so after 1 the next value is 9999, never 0.
				eventHandler.setUploadID(uploadID);
				// decrement uploadID
				uploadID--;
				// reset ID if limit is reached
				if (uploadID == 0) {
					uploadID = MAX_UPLOAD_ID;
				}
				EAAAggregator uploader = new EAAAggregator(temp);
				uploader.addPropertyChangeListener(eventHandler);	        	
				Thread uThread = new Thread(uploader);
				uThread.start();
				// The join makes each upload finish before the next cycle, which is what
				// lastPollTime measures.
				uThread.join();
				uThread = null;
				uploader.removePropertyChangeListener(eventHandler);
				uploader = null;
			}  catch (InterruptedException ie) {
			}
      
			// The upload time is taken off the next sleep, so each cycle lasts about
			// pollingFrequency plus the 5 s retrieval wait, which the shim already removed. With
			// poll=60000, pollingFrequency is 55000. An upload of 3000 ms then gives a sleep of
			// 52000, and 52000 + 5000 + 3000 = 60000 ms per cycle, plus the time of the post.
			lastPollTime = System.currentTimeMillis() - logUploadStartTime;
			if (lastPollTime > pollingFrequency ) {
				// This cap keeps the next sleep at 1 ms or more, because Thread.sleep rejects a
				// negative argument.
				lastPollTime = pollingFrequency - 1;
			}
		}
		if ( stop ) {
			mystop(reason); // reason is the status of the task
		}
		traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting execute()");
	}
	
	private void startTDCTDP() throws ExecutionFailedException {
		traceService.log(3, EAATraceService.ENTRYEXIT, "Entering startTDCTDP()");
		// getTDCInfo and getTDPInfo add to nelts, so it must be reset here or counts from earlier
		// posts would carry over. The count is sent as the last field, after the trailing "&" of
		// the parameters.
		nelts=0;
		StringBuffer sb = getTDCInfo();
		StringBuffer sb2 = getTDPInfo();
		StringBuffer sb3 = new StringBuffer();
		sb3.append(sb.toString());
		sb3.append(sb2.toString());
		// append #elts
		sb3.append("nelts=");
		sb3.append(nelts);
		doPost(eaaTDC_ON_url, sb3);
		traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting startTDCTDP()");
	}
	
	private void startTDC() throws ExecutionFailedException {
		traceService.log(3, EAATraceService.ENTRYEXIT, "Entering startTDC()");
		// concatenate all task parameters and post to Controller
		StringBuffer sb = getTDCInfo();
		// append #elts
		sb.append("nelts=");
		sb.append(nelts);
		doPost(eaaTDC_ON_url, sb);
		traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting startTDC()");
	} 
	
	private void startTDP() throws ExecutionFailedException {
		traceService.log(3, EAATraceService.ENTRYEXIT, "Entering startTDP()");
		StringBuffer sb = getTDPInfo();
		// append #elts
		sb.append("nelts=");
		sb.append(nelts);
		// start the TDP
		doPost(eaaTDP_ON_url, sb);
		traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting startTDP()");
	}    
	
	private void doPost(URL url, StringBuffer sb) throws ExecutionFailedException {
		traceService.log(3, EAATraceService.ENTRYEXIT, "Entering doPost(URL url, StringBuffer sb)");
		connection = new HTTPConnection ( url );
		if ( bIsLog )
			connection.setLoggingOn();
		traceService.log(3, EAATraceService.ENTRYEXIT, "Post Contents: "+sb.toString() );
		connection.setContent(sb.toString());
		String contentLength = Integer.toString(sb.length());
		try {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("ACCEPT","text/html");
			connection.setRequestProperty("Content-length",contentLength);
			connection.connect();       
       
			// check for connection status
			int response = connection.getResponseCode();
       
			// check if a restart of Apache is precipitated by a 504 error 
			if ( response == HttpURLConnection.HTTP_GATEWAY_TIMEOUT && restartActive.equals("1")) {
				try {
					// the reason phrase names the origin server; if it is no URL, the proxy is not stopped
					URL url2 = new URL(connection.getResponseMessage());
					traceService.log(3, EAATraceService.ENTRYEXIT, "URL: "+url2.toString());
					setTaskEvent("Origin server has died. Stopping reverse proxy");
					ApacheManagerMBean manager = new ApacheManager();
					manager.stop();
                    
					//loops until target server is back up
					while (!manager.isLive(url2)) {
						try {
						    Thread.sleep(180000);
						} catch (InterruptedException ie) {
						}
					}
                                           
					setTaskEvent("Origin server has been restarted. Starting reverse proxy");
					manager.start();
					try {
					    // wait till the Apache server is up again
						Thread.sleep(10000);	
					} catch (InterruptedException ie) {
					}
					return;
				} catch (ApacheManagementException ame) {
					ame.printStackTrace();
				} catch (MalformedURLException mue) {
					mue.printStackTrace();
				}
			}
			// Any other status, including a 504 with no restart, becomes an
			// ExecutionFailedException after a "Job failed" task event.
			if ( response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_NO_CONTENT ) {
				String errorString = "POST failed - "+connection.getResponseCode()+" "+connection.getResponseMessage();
				setTaskEvent("Job failed: Could not contact remote agent");
				throw new ExecutionFailedException(errorString);
			}
		} catch (IllegalAccessError iae) {
			setTaskEvent("Job failed: Could not contact remote agent");
			iae.printStackTrace();
			throw new ExecutionFailedException("POST - IllegalAccessor!");
		} catch (ProtocolException pe) {
			setTaskEvent("Job failed: Could not contact remote agent");
			pe.printStackTrace();
			throw new ExecutionFailedException("POST - Couldn't set protocol!");
		} catch ( ConnectException ce ) {
			setTaskEvent("Job failed: Could not contact remote agent");
			ce.printStackTrace();
			throw new ExecutionFailedException("POST - ConnectException in connect!");
		} catch ( IOException e) {
			setTaskEvent("Job failed: Could not contact remote agent");
			e.printStackTrace();
			throw new ExecutionFailedException("POST - IOException in connect!");
		}
		traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting doPost(URL url, StringBuffer sb)");
	}
   
	/**
	* Method doUpload -- uploads the current aggregator log and deletes both log files
	*/
	private void doUpload() {
		traceService.log(3, EAATraceService.ENTRYEXIT, "Entering doUpload()");

		EAAAggregator uploader;
		try {
			uploader = new EAAAggregator(fileName);
			Thread uThread = new Thread(uploader);
			uThread.start();
			uThread.join();
			uThread = null;
			uploader = null;

		} catch ( InterruptedException ie ) {
			//do nothing, just overwrite the files
		}
		// Both log files are deleted whatever the upload did, and the result of delete is not
		// checked.
		File file = new File(fn1);
		file.delete();
		file = null;
		file = new File(fn2);
		file.delete();
		traceService.log(3, EAATraceService.ENTRYEXIT, "Exiting doUpload()");
	}
   
    /**
     * @see com.syrerio.xtela.core.task.Task#setServiceTimeConstraint(long)
     */
    public void setServiceTimeConstraint(long timeInMillis) throws IllegalArgumentException 
    {
        // Negative values are rejected. The initial -1 of each constraint marks one that was never
        // set, and it is passed to the event handler as is.
        if (timeInMillis < 0){
            throw new IllegalArgumentException("Service time is less than zero!");
        }
        serviceTime = timeInMillis;
		traceService.log(3, EAATraceService.ENTRYEXIT, "setServiceTimeConstraint: "+serviceTime);
    }
    
    /**
     * @see com.syrerio.xtela.core.task.Task#getServiceTimeConstraint()
     */
    public long getServiceTimeConstraint()
    {
        return serviceTime;
    } 
    
    /**
     * @see com.syrerio.xtela.core.task.Task#setRenderTimeConstraint(long)
     */
    public void setRenderTimeConstraint(long timeInMillis)
                throws IllegalArgumentException 
    {
        if (timeInMillis < 0) 
        {
            throw new IllegalArgumentException("Render time is less than zero!");
        }
        renderTime = timeInMillis;
		traceService.log(3, EAATraceService.ENTRYEXIT, "setRenderTimeConstraint: "+renderTime);
    } 

    /**
     * @see com.syrerio.xtela.core.task.Task#getRenderTimeConstraint()
     */
    public long getRenderTimeConstraint() 
    {
        return renderTime;
    }     

    /**
     * @see com.syrerio.xtela.core.task.Task#setRoundTripTimeConstraint(long)
     */
    public void setRoundTripTimeConstraint(long timeInMillis) throws IllegalArgumentException 
    {
        if (timeInMillis < 0){
            throw new IllegalArgumentException("Round trip time is less than zero!");
        }
        roundTripTime = timeInMillis;
		traceService.log(3, EAATraceService.ENTRYEXIT, "setRoundTripTimeConstraint: "+roundTripTime);
    }

    /**
     * @see com.syrerio.xtela.core.task.Task#getRoundTripTimeConstraint()
     */
    public long getRoundTripTimeConstraint()
    {
        return roundTripTime;
    }      

	/**
	 * @see com.syrerio.xtela.core.objectmodel.eaa.EAAAbstractTaskParams#setDirectoryFilters(String[])
	 */
	public void setDirectoryFilters(String filteredDirectories)
	{
		dirList = filteredDirectories;
	}

	/**
	 * @see com.syrerio.xtela.core.objectmodel.eaa.EAAAbstractTaskParams#getDirectoryFilters()
	 */
	 public String getDirectoryFilters() 
	 {
		return dirList;
	 }

	/**
	 * @see com.syrerio.xtela.core.objectmodel.eaa.EAAAbstractTaskParams#setInetAddrFilters(String[])
	 */
	public void setInetAddrFilters(String filteredInetAddresses)
	{
		inetAddrList = filteredInetAddresses;
	}

	/**
	 * @see com.syrerio.xtela.core.objectmodel.eaa.EAAAbstractTaskParams#getInetAddrFilters()
	 */
	public String getInetAddrFilters() 
	{
		return  inetAddrList;
	}

	/**
	 * @see com.syrerio.xtela.core.objectmodel.eaa.EAAAbstractTaskParams#setMimeFilters(String[])
	 */
	public void setMimeFilters(String filteredMimeTypes)
	{
		mimeList = filteredMimeTypes ;
	}

	/**
	 * @see com.syrerio.xtela.core.objectmodel.eaa.EAAAbstractTaskParams#getMimeFilters()
	 */
	public String getMimeFilters() 
	{
		return mimeList;
	}

	/**
	 * @see com.syrerio.xtela.core.objectmodel.eaa.EAAAbstractTaskParams#setURIFilters(String[])
	 */
	public void setURIFilters(String filteredURIs)
	{
		uriList = filteredURIs ;
	}

	/**
	 * @see com.syrerio.xtela.core.objectmodel.eaa.EAAAbstractTaskParams#getURIFilters()
	 */
	public String getURIFilters() 
	{
		return uriList;
	}

	public void setRequestThrottle(int requestsPerSecond)
			throws IllegalArgumentException
	{
		if (requestsPerSecond < 1) {
			throw new IllegalArgumentException("Frequency must be greater than 0!");
		}
		frequency = requestsPerSecond;
	}

	public int getRequestThrottle() 
	{
		return frequency;
	}

	public void setANDRelationship(boolean andRelationship)
	{
		isAND = andRelationship;
	}

	public boolean getANDRelationship() 
	{
		return isAND;
	}

	private StringBuffer getTDCInfo() 
	{
		StringBuffer sb = new StringBuffer();
		sb.append("server=");
		sb.append(server);
		sb.append("&");
		// Each field counts as one element, so server and fn always add 2.
		nelts++;
		// append file name
		sb.append("fn=");
		sb.append(fileName);
		sb.append("&");
		nelts++;
		return sb;
	}

	private StringBuffer getTDPInfo() 
	{
		StringBuffer sb = new StringBuffer();
		sb.append("tp=" + tpID);
		sb.append("&");
		nelts++;
		traceService.log(3, EAATraceService.ENTRYEXIT, "getTDCInfo: uploadID=> "+tpID);

		// This is the same countdown as uploadID. The value just sent is used, then the next one
		// is prepared, wrapping from 1 to 9999.
		tpID--;
		//reset ID if limit is reached
		if (tpID == 0) {
			tpID = MAX_UPLOAD_ID;
		}

		// append taskID
		String taskID = getTaskID();
		// The id field and its count are added only for a non-empty task ID.
		if (taskID.length() > 0) {
			sb.append("id=");
			sb.append(taskID);
			sb.append("&");
			nelts++;
		}

		//append directory list
		String dirList = getDirectoryFilters();
		if (dirList !=null) {
		   	sb.append("dl=");
		   	sb.append(dirList);
		   	sb.append("&");
			nelts += getNumElements(dirList,"%20");
		}

		//append IP Address List
		String ipList = getInetAddrFilters();
		if (ipList !=null) {
			sb.append("il=");
			sb.append(ipList);
			sb.append("&");
			nelts += getNumElements(ipList,"%20");
		}
		//append mimeList
		String mimeList = getMimeFilters();
		if (mimeList !=null) {
			sb.append("ml=");
			sb.append(mimeList);
			sb.append("&");
			nelts += getNumElements(mimeList,"%20");
		}
		//append uriList
		String uriList = getURIFilters();
		if (uriList !=null) {
			sb.append("ul=");
			sb.append(uriList);
			sb.append("&");
			nelts += getNumElements(uriList,"%20");
		}

		//Append frequency
		if ( getRequestThrottle() > 0 ) {
			sb.append("fr=");
			sb.append(getRequestThrottle());
			sb.append("&");
			nelts++;
		}

		//append andRelationship
		if ( getANDRelationship() ) {
			sb.append("ar=");
			sb.append("true");
			sb.append("&");
			nelts++;
		}
		return sb;
	}    
	
	/**
	 * The count is the number of delimiter occurrences plus one, and each search resumes after the
	 * last match, so overlaps are not counted. "a%20b%20c" gives 3. A string with no delimiter,
	 * even an empty one, gives 1, and a null argument gives -1.
	 */
	private int getNumElements( String str, String delim ) {
		if ( str != null && delim != null ) {
			int elts = 1;
			int index = 0;
			index = str.indexOf( delim );
			while ( index != -1 ) {
				index = str.indexOf( delim, index+delim.length() );
				elts++;
			}
			return elts;
		}
		return -1;
	}
		
    /**
     * Method setTaskEvent
     * @param taskEventString
     */
    public void setTaskEvent(String taskEventString) 
    {
		// Events go out as "<eventLevel>:<text>", for example "20:Job aborted: state persisted"
		// with the default level.
		taskEvent = eventLevel + ":" + taskEventString;
		// An old value of null makes PropertyChangeSupport deliver the event even when the text
		// repeats.
		firePropertyChange("taskEvent",null,taskEvent);
    }

    /**
     * Method getTaskEvent
     * @param className
     */
    public String getTaskEvent(String className) 
    {
        return className;
    }

	public synchronized void addPropertyChangeListener(PropertyChangeListener listener) 
	{
		propertySupport.addPropertyChangeListener(listener);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener listener) 
	{
		propertySupport.removePropertyChangeListener(listener);
	}
	
	public void firePropertyChange(String propString, Object obj1, Object obj2) 
	{
		propertySupport.firePropertyChange(propString, obj1, obj2);
	}

}
