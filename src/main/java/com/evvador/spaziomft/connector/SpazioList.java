/*
 * Browses a queue without consuming its messages and returns one SpazioFileInfo per message found,
 * built from the message and all of its property names. list() copies the queue manager and queue
 * names into fields, configures a fresh connection factory through setConnectionFactoryProperties,
 * opens and starts a connection, creates a non-transacted session and opens a browser, filtered by
 * the selector from buildSelectorString when any filter is set. Errors are logged rather than
 * thrown, so callers get whatever was collected before the failure, possibly an empty list. The
 * connection is closed in a finally block before the list is returned.
 */
package com.evvador.spaziomft.connector;

import com.evvador.javax.jms.SpazioFile;
import com.evvador.javax.jms.SpazioQueueBrowser;
import com.evvador.spazio.jms.SPQueue;
import com.evvador.spazio.jms.SPQueueConnection;
import com.evvador.spazio.jms.SPQueueConnectionFactory;
import com.evvador.spazio.jms.SPQueueSession;
import com.evvador.spaziomft.connector.parameters.SpazioReceiverOptions;
import com.evvador.spaziomft.connector.parameters.SpazioReceiverParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpazioList {
	
	private static Log log = LogFactory.getLog(SpazioList.class);
	/**
	 * Sampled once when the instance is created; a later change of the logger level does not
	 * change debug output of an existing instance.
	 */
	boolean debugEnabled = log.isDebugEnabled();
	
	/**
	 * These three fields belong to the instance. list() overwrites them on each call.
	 */
	private Queue queue = null;
	private String queueManagerName;
	private String queueName;
	
	private String user;
	private String password;
	private String host;
	private int port;
	
	
	/**
	 * Only stores the connection settings, which setConnectionFactoryProperties applies on each
	 * list() call; no connection is opened here and the debug argument is not kept.
	 */
	public SpazioList(String host, int port,
			String user,
			String password,
			boolean debug) throws Exception{
		
		
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;

	}
	
	public List<SpazioFileInfo> list(SpazioReceiverParameters params, SpazioReceiverOptions options) throws JMSException {

		String SIGNATURE = "SpazioList.list";
		
		// These must be set before setConnectionFactoryProperties runs, because it reads
		// queueManagerName from this field.
		queueManagerName = params.getQueueManagerName();
		queueName = params.getQueueName();
		
		// Fixed value handed to browser.setFetchSize below; it is not taken from the options.
		int fetchsize = 10; 

		SPQueueConnectionFactory queueConnectionFactory = new SPQueueConnectionFactory();

		// Initialize the connection.
		SPQueueConnection masterConnection = null;
        List<SpazioFileInfo> fileInfoList = new ArrayList<SpazioFileInfo>();

		// Any Exception from factory setup, connection or session creation lands in the outer
		// catch, is logged and is not rethrown.
		try {
			// Set ConnectionFactory properties
			 setConnectionFactoryProperties( params,  options,  queueConnectionFactory);

			// Create the queue

			SPQueue spqueue = new SPQueue();
			spqueue.setQueueName(params.getQueueName());
			spqueue.setQueueManager(params.getQueueManagerName());
			queue = spqueue;
			
			// Create the connection to the queue manager by SPQueueConnectionFactory
			masterConnection = (SPQueueConnection) queueConnectionFactory.createQueueConnection();
            if (debugEnabled) log.debug(SIGNATURE + "Connection opened to QMgr: " + masterConnection.getQueueManagerName());
            
            masterConnection.start();
			if (debugEnabled) {
                log.debug(SIGNATURE + "Connection started.");
                log.debug(SIGNATURE + "Connection opened to QMgr: " + masterConnection.getQueueManagerName());
				log.debug(SIGNATURE + "Browsing queue "+ queueName + " => "+ queue.getQueueName());
			}
			
			// Create session
			SPQueueSession session = (SPQueueSession) masterConnection.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);

			SpazioQueueBrowser browser = null;
			// Browse messages and collect their info
			String selector = this.buildSelectorString(params);
			// A JMSException while browsing is logged here and not rethrown, so entries gathered
			// before it stay in the returned list.
			try {

            	// A null selector means no filter was set, so every message on the queue is
            	// browsed.
            	if (selector != null) browser = (SpazioQueueBrowser) session.createBrowser(queue, selector);
            	else browser = (SpazioQueueBrowser) session.createBrowser(queue);
            	
            	
            	browser.setFetchSize(fetchsize);

                if (debugEnabled) log.debug(SIGNATURE + "Browser opened for queue " + queueName);
                Enumeration enumeration = browser.getEnumeration();
				if (! enumeration.hasMoreElements())
            		if (debugEnabled) log.debug(SIGNATURE + "No objects found");

				int i = 0;
				SpazioFile file = null;
				// Each element is cast to SpazioFile; an element of another type throws
				// ClassCastException, which skips the inner catch, runs the inner finally and is
				// logged by the outer catch.
				while (enumeration.hasMoreElements()) {
					file = (SpazioFile) enumeration.nextElement();
					if (debugEnabled) log.debug("file: " + ++i);
					
					if (debugEnabled) {
						log.debug("Orig file name      : " + file.getStringProperty("JMS_EVVADOR_SELECTOR_4100$500$2010"));
						log.debug("Correlation ID: " + file.getJMSCorrelationID());
						log.debug("Sender:    " + file.getStringProperty("JMS_EVVADOR_SPMDESC_Sender"));
						log.debug("InternalNum   : " + file.getStringProperty("JMS_EVVADOR_SPMDESC_IntNum"));
						log.debug("OriginalFileSize      : " + file.getLongProperty("JMS_EVVADOR_SPFSIZE_OrigFileLen"));
						log.debug("FileSize      : " + file.getLongProperty("JMS_EVVADOR_SPFSIZE_RealFileLen"));
					}
                    // Collections.list copies the message's property-name Enumeration into an
                    // ArrayList, so each entry carries every property name the message has.
                    SpazioFileInfo fileInfo = new SpazioFileInfo(file, Collections.list(file.getPropertyNames()));
                    fileInfoList.add(fileInfo);
				}

				browser.close();
			} catch (JMSException e) {
				e.printStackTrace();
				log.error("Error receiving test file from queue '" + queue + "':" + e);
			} finally {

				if (browser != null)
					browser.close();
				// The session is closed on both the normal and the error path; the connection is
				// left to the outer finally.
				session.close();
				if (debugEnabled) log.debug("Session closed.");
			}
		} catch (Exception ex) {
			log.error("Exception found " + ex.toString());
			ex.printStackTrace();
		} finally {
	        // Errors from closing are swallowed so they cannot replace the list being returned.
	        if (masterConnection != null) try {
				masterConnection.close();
			} catch (Exception ex) {
			}
	    }
		return fileInfoList;
	}
	
	// Single quotes in values are doubled so they stay inside the selector literal
	private String  buildSelectorString(SpazioReceiverParameters params) {
		// Returns null when no filter is set. Non-blank filters become clauses joined by AND, in
		// the order correlation ID, user class, sender, internal number. Example: correlation ID "
		// A'B " and sender "X" give "JMSCorrelationID = 'A''B' AND JMS_EVVADOR_SPMDESC_Sender =
		// 'X'".
		String selector = null;
		
		if (params.getCorrID() != null && !"".equalsIgnoreCase(params.getCorrID().trim()))
			selector = 		"JMSCorrelationID = '"+params.getCorrID().trim().replace("'", "''")+"'";

		if (params.getUserClass() != null && !"".equalsIgnoreCase(params.getUserClass().trim())) {
			String uclass_sel = 		"JMS_EVVADOR_SPMDESC_UClass = '"+params.getUserClass().trim().replace("'", "''")+"'";
			if (selector == null) selector = uclass_sel;
			else selector = selector + " AND " + uclass_sel;
		}

		if (params.getSender() != null && !"".equalsIgnoreCase(params.getSender().trim())) {
			String sender_sel =  "JMS_EVVADOR_SPMDESC_Sender = '"+params.getSender().trim().replace("'", "''")+"'";
			if (selector == null) selector = sender_sel;
			else selector = selector + " AND " + sender_sel;
		}

		// Unlike the other filters the internal number is not trimmed: " 7" gives the clause
		// JMS_EVVADOR_SPMDESC_IntNum = ' 7', and a value of only spaces still adds a clause.
		if (params.getInternalNumber() != null && !"".equalsIgnoreCase(params.getInternalNumber())) {
			String intnum_sel =  "JMS_EVVADOR_SPMDESC_IntNum = '"+params.getInternalNumber().replace("'", "''")+"'";
			if (selector == null) selector = intnum_sel;
			else selector = selector + " AND " + intnum_sel;
		}
		return selector;
	}
	
	 /**
	  * Must run before createQueueConnection. It reads the instance host, port, user and password,
	  * plus the queueManagerName field.
	  */
	 private void setConnectionFactoryProperties(SpazioReceiverParameters params, SpazioReceiverOptions options, SPQueueConnectionFactory queueConnectionFactory) {
	        String SIGNATURE = "SpazioReceiver.setConnectionFactoryProperties";
	        if (debugEnabled) log.debug(SIGNATURE + ":inizio");  

				queueConnectionFactory.setUseSemaphoreLockingWhenBrowsing(false);	       	
				log.info("Reset UseSemaphoreLockingWhenBrowsing value to: "+queueConnectionFactory.isUseSemaphoreLockingWhenBrowsing());
				// The include-consulted flag is copied from params; every other setting below
				// comes from options or the instance fields.
				queueConnectionFactory.setReceiveBrowseIncludeConsulted(params.isIncludeConsulted());
			
	        queueConnectionFactory.setQueueManager(queueManagerName);
	     // Abilita i messaggi di log delle API nel logger com.evvador.spazio.api
			LogFactory.getLog("com.evvador.spazio.jms");
			// Only the info level of this logger is used, to switch API tracing on the factory.
			Log api = LogFactory.getLog("com.evvador.spazio.api");
	        
			//Abilita i messaggi di log delle API nel logger se è stato abilitato il logger 
			queueConnectionFactory.setTraceApi(api.isInfoEnabled());
			// Host and port are applied only when RMI is selected; otherwise the values stored by
			// the constructor are not used.
			if (options.isUseRMI()) {
				queueConnectionFactory.setTransportType(2);
				queueConnectionFactory.setHostName(host);
				queueConnectionFactory.setHostPort(port);
			}
	       // -1 means unset, leaving the factory's own code page and CCSID in place.
	       if (options.getCodepage() != -1)
	       		queueConnectionFactory.setCodePage(options.getCodepage());
	       if (options.getCcsid() != -1)
	       		queueConnectionFactory.setCCSID(options.getCcsid());
	        
	        queueConnectionFactory.setUsername(user);
	        queueConnectionFactory.setPassword(password);
	        queueConnectionFactory.setInputBuffering(options.getInputBuffering());
	        // The prefetched record number is applied only when input buffering is on.
	        if (options.getInputBuffering())
	        		queueConnectionFactory.setPrefetchedRecordNumber(options.getPrefetchedRecordNumber());
	        
	        if (options.getLeaveCopyOnServer()) {
	        	queueConnectionFactory.setReceiveModeBrowse();
	        }
	    }
}
