/*
 * Receives one message from a queue inside a transacted session and delivers its content either to
 * a file named by the caller or to a caller-supplied OutputStream. The two public receive
 * overloads check their destination and delegate to the private receive, which configures a fresh
 * factory, starts a connection, opens a session and a receiver filtered by buildSelectorString,
 * waits according to the timeout option, copies the body by message type and builds a
 * SpazioFileInfo. Success commits, which also closes the session and receiver; a failure rolls
 * back and rethrows. Per-call state lives in instance fields (queue, names, recvr, isConnected)
 * that each call overwrites.
 */
package com.evvador.spaziomft.connector;

import com.evvador.javax.jms.SpazioBytesFile;
import com.evvador.javax.jms.SpazioFile;
import com.evvador.javax.jms.SpazioQueueReceiver;
import com.evvador.javax.jms.SpazioQueueSession;
import com.evvador.javax.jms.SpazioTextFile;
import com.evvador.javax.jms.SpazioTextRecordFile;
import com.evvador.spazio.jms.SPQueue;
import com.evvador.spazio.jms.SPQueueConnection;
import com.evvador.spazio.jms.SPQueueConnectionFactory;
import com.evvador.spazio.jms.SPQueueSession;
import com.evvador.spaziomft.connector.exception.ConnectionException;
import com.evvador.spaziomft.connector.exception.SpazioFileException;
import com.evvador.spaziomft.connector.parameters.SpazioReceiverOptions;
import com.evvador.spaziomft.connector.parameters.SpazioReceiverParameters;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpazioReceiver {

	static final String _RCSID = "$Id: SpazioReceiver.java,v 1.1 2011/10/13 14:47:27 devuser Exp $";
	
	private static Log log = LogFactory.getLog(SpazioReceiver.class);	
	/**
	 * Sampled once when the instance is created; a later change of the logger level does not
	 * change debug output of an existing instance.
	 */
	boolean debugEnabled = log.isDebugEnabled();

	private Queue queue = null;
	/**
	 * This is never reassigned, so sessions are always transacted and commit() and rollback()
	 * always reach the session once it is open.
	 */
	private boolean useTransaction = true;
	private String localModality;
		
    private String user;
    private String password;
    private String queueManagerName;
    private String queueName;
    private String host;
    private int port;
    private boolean debug;
    /**
     * Receiver created by the latest receive call; closeClientReceiver closes it and sets it back
     * to null.
     */
    private SpazioQueueReceiver recvr;
    /**
     * Set true once the connection has started; cleared whenever closeCurrSession or
     * closeConnection runs.
     */
    private boolean isConnected;
    
	
	/**
	 * Only stores settings; setConnectionFactoryProperties reads host, port, user and password on
	 * every receive, and no connection is opened here.
	 */
	public SpazioReceiver(String host, int port,
			String user,
			String password,
			boolean debug) throws Exception{
		
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		isConnected=false;
		this.debug = debug;
		
	}
	
	//	RECEIVE SOME FILE FROM QUEUE ON OUTPUTSTREAM OBJECT
	public SpazioFileInfo receive(SpazioReceiverParameters params, SpazioReceiverOptions options,
			OutputStream out, List<String> propertyNamesList)
			throws ConnectionException, SpazioFileException, Exception {

		if (out == null)
			throw new SpazioFileException("OutputStream is null");
		
		// Which destination is written is decided by options.isReceiveOnFile(), not by which
		// argument is null.
		return receive(params, options, out, null, propertyNamesList);
	}
	
	// RECEIVE SOME FILE FROM QUEUE ON DISK
	public SpazioFileInfo receive(SpazioReceiverParameters params, SpazioReceiverOptions options
			, String fileName, List<String> propertyNamesList) throws ConnectionException, SpazioFileException, Exception {

		if (fileName == null)
			throw new SpazioFileException("FileName is null");

		// Passes a null stream; with isReceiveOnFile() true the receiver is given fileName to
		// receive into.
		return receive( params, options, null, fileName, propertyNamesList);
	}

	private SpazioFileInfo receive(SpazioReceiverParameters params,
			SpazioReceiverOptions options,
			OutputStream out,
			String fileName, List<String> propertyNamesList) throws ConnectionException, SpazioFileException, Exception {

		String SIGNATURE = "SpazioReceiver.receive";
		
		SpazioFileInfo fileInfo = null;

		if (debugEnabled) log.debug(SIGNATURE + "start");
		
		SPQueueConnectionFactory queueConnectionFactory = new SPQueueConnectionFactory();
		
		// Must be assigned before setConnectionFactoryProperties, which reads queueManagerName
		// from the field.
		queueManagerName = params.getQueueManagerName();
		queueName = params.getQueueName();
		
		// Set QueueConnectionFactory properties
		setConnectionFactoryProperties(params, options, queueConnectionFactory);

		// Create the queue
		SPQueue spqueue = new SPQueue();
		spqueue.setQueueName(queueName);
        spqueue.setQueueManager(params.getQueueManagerName());
        queue = spqueue;
		
		
		// Connection creation sits outside any try, so a failure there propagates with nothing
		// opened to close.
		SPQueueConnection masterConnection = null;
		if (debugEnabled) log.debug(SIGNATURE + "Creating QueueConnection to " + params.getQueueName());
		// Create the connection to the queue manager by QueueConnectionFactory
		masterConnection = (SPQueueConnection) queueConnectionFactory.createQueueConnection();

		// If start fails the connection is closed before rethrowing, because the main try and its
		// finally have not been entered yet.
		try {
			masterConnection.start();
		} catch (Exception e) {
			close(masterConnection);
			throw e;
		}
		if (debugEnabled) log.debug(SIGNATURE + "Connection started.");
		isConnected = true;

		SPQueueSession session = null; 
		SpazioFile f = null;
		if (!isConnected) {
			log.error(" Client not connected!");
			throw new ConnectionException("Client not connected!");
		}

		try {
			
			if (debugEnabled) log.debug(SIGNATURE + "Receiving a file from QMGR: " + masterConnection.getQueueManagerName() + "Q: " + queueName);	
			// With useTransaction true the session is transacted, so under JMS the acknowledge
			// mode is ignored and the received message stays pending until commit or rollback.
			session = (SPQueueSession) masterConnection.createQueueSession(useTransaction, Session.AUTO_ACKNOWLEDGE);
			isConnected = true;
			  
			if (debugEnabled) log.debug(SIGNATURE + " NOT PERSISTENT Session started.");

			String selector = buildSelectorString(params);

			if (selector != null) {
				recvr = (SpazioQueueReceiver) ((SpazioQueueSession)session).createReceiver(queue, selector);
			}
			else {
				recvr = (SpazioQueueReceiver) ((SpazioQueueSession)session).createReceiver(queue);
			}
			if (debugEnabled) log.debug(SIGNATURE +" Receiver opened for queue " + queueName+" => "+queue.getQueueName() );

			// Timeout rule for both branches: above 0 waits up to that many milliseconds, 0
			// returns at once, below 0 blocks until a message arrives; for example 5000 waits at
			// most five seconds.
			if (options.isReceiveOnFile()) {

				// READ MESSAGE AND COPY ON FILE
				
				if (options.getTimeoutMillis() > 0) 
					f = (SpazioFile) recvr.receive(fileName, options.getTimeoutMillis());
				else if (options.getTimeoutMillis() == 0) {
					f = (SpazioFile) recvr.receiveNoWait(fileName);
				} else f = (SpazioFile) recvr.receive(fileName);
			}
			else {

				// READ MESSAGE AND COPY ON OUTPUT STREAM
				
				if (options.getTimeoutMillis() > 0) 
					f = (SpazioFile) recvr.receive(options.getTimeoutMillis());
				else if (options.getTimeoutMillis() == 0) {
					f = (SpazioFile) recvr.receiveNoWait();
				} else f = (SpazioFile) recvr.receive();

				// No message arrived: null is returned without commit, and the finally block still
				// closes the connection.
				if (f == null) {

					log.warn("No file found on the queue using filter: " + params.toString());
					return null;
					
				} else if (f instanceof SpazioTextFile) {

					SpazioTextFile file = (SpazioTextFile) f;
					file.reset();
					// Closing the PrintStream also closes the caller's stream. println ends each
					// line with the platform line separator. A write error fails the receipt.
					PrintStream output = new PrintStream(out);
					String line;
					while ((line = file.readLine()) != null) {
						output.println(line);
					}
					output.close();
					if (output.checkError()) throw new SpazioFileException("Cannot write the file to the output stream");
					
					// The correlation ID read from the message is written back into params, so the
					// caller sees it; if the same params are reused, the next selector also
					// filters on it.
					params.setCorrID(file.getStringProperty("JMS_EVVADOR_SPMDESC_CorrelId"));
					
					file.acknowledge();

				} else if (f instanceof SpazioTextRecordFile) {

					// Handled like the text case, line by line through a PrintStream whose close
					// also closes the caller's stream.
					SpazioTextRecordFile file = (SpazioTextRecordFile) f;
					file.reset();
					PrintStream output = new PrintStream(out);
					String line = null;
					while ((line = file.readLine()) != null) {
						output.println(line);
					}
					output.close();
					if (output.checkError()) throw new SpazioFileException("Cannot write the file to the output stream");
					
					params.setCorrID(file.getStringProperty("JMS_EVVADOR_SPMDESC_CorrelId"));
					
					file.acknowledge();

				} else if (f instanceof SpazioBytesFile) {

					SpazioBytesFile file = (SpazioBytesFile) f;
					file.reset();
					// Closing the BufferedOutputStream flushes it and closes the caller's stream;
					// write errors throw IOException, which the generic catch turns into a
					// rollback.
					BufferedOutputStream output = new BufferedOutputStream(out);

					// Buffer length comes from options and the loop stops when readBytes returns 0
					// or less. Example: a 10000-byte body with a 4096-byte buffer is written as
					// 4096, 4096 and 1808 bytes.
					byte[] buff = new byte[options.getInputBufferSize()];
					int read = 0;
					while ((read = file.readBytes(buff)) > 0) {
						output.write(buff,0,read);
					}
					output.close();	
					
					params.setCorrID(file.getStringProperty("JMS_EVVADOR_SPMDESC_CorrelId")); 
					
					file.acknowledge();
					  
				} else {

					// Any other message type fails the receipt; the SpazioFileException is caught
					// below, rolled back and rethrown.
					log.info(" File not SpazioTextFile nor SpazioBytesFile.");
					throw new SpazioFileException("Bad Spazio File option: " + localModality);

				}
			} 
			
				// In file mode a null message also reaches here, so fileInfo stays null, the empty
				// receipt is committed and null is returned. propertyNamesList chooses which
				// properties SpazioFileInfo is given.
				if (f != null) {
					fileInfo = new SpazioFileInfo(f, propertyNamesList);
					fileInfo.setQueueManager(queueManagerName);
					fileInfo.setQueue(queueName);
				}
				// Commit also closes the session and receiver, so nothing may use them after this.
				commit((SpazioQueueSession)session);
				
		} catch (JMSException e) {

			// rollback also closes the session; if rollback itself throws, that JMSException
			// propagates instead of e and closing is left to the finally.
			log.error("Error receiving file from queue '" + queue.getQueueName() + "'", e);
			rollback((SpazioQueueSession)session);
			close(masterConnection);

			throw e;

		} catch (SpazioFileException bsfe) {

			log.error(bsfe.getMessage(), bsfe);
			rollback((SpazioQueueSession)session);
			close(masterConnection);
			
			throw bsfe;

		} catch (Exception ex) {

			log.error(ex.getMessage(), ex);
			rollback((SpazioQueueSession)session);
			close(masterConnection);

			throw ex;
		} finally {
			// Runs on every exit, including the early null return, so the connection is closed on
			// each path.
			close(masterConnection);
		}
		return fileInfo;
	}
	
	// Single quotes in values are doubled so they stay inside the selector literal
	private String  buildSelectorString(SpazioReceiverParameters params) {
		// Returns null when no filter is set. Non-blank filters become clauses joined by AND, in
		// the order correlation ID, user class, sender, internal number. Example: user class "U"
		// and internal number "7" give "JMS_EVVADOR_SPMDESC_UClass = 'U' AND
		// JMS_EVVADOR_SPMDESC_IntNum = '7'".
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

		if (params.getInternalNumber() != null && !"".equalsIgnoreCase(params.getInternalNumber())) {
			String intnum_sel =  "JMS_EVVADOR_SPMDESC_IntNum = '"+params.getInternalNumber().replace("'", "''")+"'";
			if (selector == null) selector = intnum_sel;
			else selector = selector + " AND " + intnum_sel;
		}
		return selector;
	}
    
    private void rollback(SpazioQueueSession currSession) throws JMSException {
    	String SIGNATURE = "SpazioReceiver.rollback()";
        if (debugEnabled) log.debug(SIGNATURE + "Rollback files read..");
        // The null check covers failures before the session exists, such as createQueueSession
        // throwing; closeCurrSession runs either way.
        if (useTransaction && currSession != null) {
            currSession.rollback();
            if (debugEnabled) log.debug(SIGNATURE + "..rollbacked.");
        }
        closeCurrSession(currSession);
    }

    private void commit(SpazioQueueSession currSession) throws JMSException {
    	String SIGNATURE = "SpazioReceiver.rollback()";
        if (debugEnabled) log.debug(SIGNATURE + "commit files read..");
        // No null check: commit is only reached after the session was created.
        if (useTransaction) {
            currSession.commit();
            if (debugEnabled) log.debug(SIGNATURE + "..committed.");
        }
        closeCurrSession(currSession);
    }

    
    /**
     * Close errors are logged, not thrown, and recvr is reset in the finally so a failed close
     * still leaves no stale receiver.
     */
    private void closeClientReceiver() {
    	String SIGNATURE = "SpazioReceiver.resetClientReceiver()";
        log.debug(SIGNATURE + "closing eventual client receiver..");
        
        try {
            if (recvr != null) {
                recvr.close();
                if (debugEnabled) log.debug(SIGNATURE + "..closed.");
            } else if (debugEnabled) log.debug(SIGNATURE + "..no client receiver to close.");
            
        } catch (JMSException e){
          e.printStackTrace();
        	log.error("An error occurs when closing client receiver: " + e);
        } finally {
            recvr = null;
        }
    }
    
    /**
     * Clears isConnected first, then closes the session and then the receiver; any error is logged
     * and swallowed so commit and rollback keep their own outcome.
     */
    private void closeCurrSession(SpazioQueueSession currSession) {
    	String SIGNATURE = "SpazioReceiver.closeCurrSession()";
        if (debugEnabled) log.debug(SIGNATURE + " closing eventual current session..");
        try {
        	isConnected = false;
            if (currSession != null) {
            	currSession.close();
                if (debugEnabled) log.debug(SIGNATURE + "..closed.");
            } else if (debugEnabled) log.debug(SIGNATURE + "..no current session to close.");
            if (recvr != null) closeClientReceiver();
        } catch (Exception e) {
        	e.printStackTrace();
            log.error("An error occurs when closing current session: " + e);
            
        } finally {
        	currSession = null;
        }
    }
    
    
    /**
     * Errors while closing are logged and swallowed, so calls from catch blocks and finally do not
     * replace the exception being rethrown.
     */
    private void closeConnection(SPQueueConnection masterConnection) {
    	String SIGNATURE = "SpazioReceiver.closeConnection()";
        if (debugEnabled) log.debug(SIGNATURE + " closing eventual current connection..");
        try {
        	isConnected = false;
            if (masterConnection != null) {
            	masterConnection.close();
                if (debugEnabled) log.debug(SIGNATURE + "..closed");
            } else if (debugEnabled) log.debug(SIGNATURE + "..no current connection to close.");
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error("An error occurs when closing current connection:  " + ex);
        } finally {
        	masterConnection = null;
        }
    }
    
    private void close(SPQueueConnection masterConnection) {
        String SIGNATURE = "SpazioReceiver.close()";
        if (debugEnabled) log.debug(SIGNATURE + "closing..");
        closeConnection(masterConnection);
        if (debugEnabled) log.debug(SIGNATURE + "..done");
    }

    /**
     * Reads queueManagerName, host, port, user and password from the instance, so receive must set
     * queueManagerName first.
     */
    private void setConnectionFactoryProperties(SpazioReceiverParameters params, SpazioReceiverOptions options, SPQueueConnectionFactory queueConnectionFactory) {
        String SIGNATURE = "SpazioReceiver.setConnectionFactoryProperties";
        if (debugEnabled) log.debug(SIGNATURE + ":inizio");  

		queueConnectionFactory.setUseSemaphoreLockingWhenBrowsing(false);	       	
		log.info("Reset UseSemaphoreLockingWhenBrowsing value to: "+queueConnectionFactory.isUseSemaphoreLockingWhenBrowsing());
		
		queueConnectionFactory.setReceiveBrowseIncludeConsulted(params.isIncludeConsulted());
		queueConnectionFactory.setQueueManager(queueManagerName);

		// API tracing follows the com.evvador.spazio.api logger level
		queueConnectionFactory.setTraceApi(LogFactory.getLog("com.evvador.spazio.api").isInfoEnabled());
		
		// Transport type 2, host and port are set only for RMI; otherwise host and port are not
		// applied.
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
        // The prefetched record count is applied only when input buffering is on.
        if (options.getInputBuffering())
        		queueConnectionFactory.setPrefetchedRecordNumber(options.getPrefetchedRecordNumber());
        
        // remove message if false
        if (options.getLeaveCopyOnServer()) {
        	queueConnectionFactory.setReceiveModeBrowse();
        }
    }

	
}
