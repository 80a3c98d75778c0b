package com.evvador.os.notification;

import com.evvador.os.notification.parameters.OsEventNotificationParameters;
import com.evvador.osevent.api.AmqDestinationType;
import com.evvador.osevent.api.IntOsEventDriver;
import com.evvador.osevent.api.IntOsEventDriverFactory;
import com.evvador.osevent.api.IntOsEventObject;
import com.evvador.osevent.api.OsEventDriverException;
import com.evvador.osevent.impl.OsEventDriverFactory;
import com.evvador.osevent.impl.OsEventObject;

import java.sql.Date;
import java.sql.Time;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OsEventNotification {
	/**
	 * <div color='red'><u> Elenco possibili livelli di debug del dump</u></div>
	 */
	enum Level {
		TRACE(0), 
		ERROR(1), 
		INFO(2), 
		DEBUG(3), 
		;
		int value;
		Level(int value) { this.value = value; }
		public int getValue() { return value; }
	}

	private static final Log logger = LogFactory.getLog( OsEventNotification.class ) ;
	/**
	 * Pattern "Z" yields the numeric UTC offset, e.g. "+0100". One format per thread, since
	 * SimpleDateFormat is not thread-safe.
	 */
	private static final ThreadLocal<SimpleDateFormat> TIMEZONE_FMT =
			ThreadLocal.withInitial(() -> new SimpleDateFormat("Z"));
	private static final MessageFormat eventCompositDestinationFmt = new MessageFormat("{0}://{1}");
	private static Level runTimeLevel = Level.INFO ; 
	/**
	 * A message is printed only when runTimeLevel's value is at least the message level's value.
	 * With the default INFO(2), TRACE, ERROR and INFO messages print, but DEBUG(3) does not.
	 */
	private static void print( Level level, String msg ) {
    	if ( runTimeLevel.getValue() >= level.getValue() ) System.out.println( "[" + level + "] - " + msg ) ;
	}
	private static Log log = LogFactory.getLog( OsEventNotification.class ) ; 
	/**
	 * The debug flag is read once, when the class loads, so changing the logger level later does
	 * not change what this class logs.
	 */
	private static boolean debugEnabled = log.isDebugEnabled() ;
	/**
	 * 
	 * Data una lista di parametri e una struttura dati OsEvent costruisce il messaggio e lo invia opportunitamente al middleware 
	 * attraverso la risorsa di accodamento opportuna.
	 * 
	 * 
	 * @param brokerURL : stringa di connessione collegata al middleware di accodamento.
	 * @param param : Lista di parametri di un oggetto OsEvent.
	 * @param eventCompositDestination: risosa di accodamento composta.
	 */
	public static void sendOsNotification(String brokerURL, IntOsEventObject param, String eventCompositDestination){
		String SIGNATURE = "OsEventNotification.sendOsNotification()" ;
		if ( debugEnabled ) log.debug( SIGNATURE + OsEventNotification.class.getSimpleName() + " start..." ) ;
		IntOsEventDriverFactory osEventDriverFactory = OsEventDriverFactory.getSingleton();
		IntOsEventDriver amqOsEventDriver = null;
		try {
			// The exception is caught by the handlers below, so the caller never sees it. The
			// driver is still null here, so the finally block skips disconnect.
			if(param == null) {
				throw new OsEventDriverException("OsEventNotificationParameters is null");		
			}
			if(eventCompositDestination == null) {
				// With no destination given, the factory is called with the broker URL alone.
				amqOsEventDriver = osEventDriverFactory.createAmqOsEventDriver(brokerURL);
			}
			else {
				AmqDestinationType amqDestinationType = AmqDestinationType.QUEUE;
				String[] eventCompositDestinationArray = eventCompositDestination.split(",");
				if(eventCompositDestinationArray.length == 1) {
					if (logger.isDebugEnabled()) logger.debug("Found EventCompositeDestination with single element '" + eventCompositDestination + "'") ;
					try {
						Object objs[] = eventCompositDestinationFmt.parse(eventCompositDestination);
						String type = (String) objs[0];
						String name = (String) objs[1];
						
						eventCompositDestination = name; 
						// "topic" becomes TOPIC. A type with no matching constant makes valueOf
						// throw IllegalArgumentException.
						amqDestinationType = AmqDestinationType.valueOf(type.toUpperCase()); 

						if (logger.isDebugEnabled()) logger.debug("Build new eventCompositDestination, type: '" + amqDestinationType + "', name '" + eventCompositDestination + "'") ;
					}
					catch(ParseException e) {
						// On a parse failure, the whole original string is kept as the destination
						// name, with the type QUEUE.
						logger.warn("Unable parse eventCompositDestination using pattern <" + eventCompositDestinationFmt.toPattern() + ">. Assuming  destination type '" + amqDestinationType + "' and destination name '" + eventCompositDestination + "'");						
					}
					catch(IllegalArgumentException e) {
						logger.warn("Unable to recognized destination type qualifier. Assuming  destination type '" + amqDestinationType + "' and destination name '" + eventCompositDestination + "'");						
					}
				}

				amqOsEventDriver = osEventDriverFactory.createAmqOsEventDriver(brokerURL, eventCompositDestination, amqDestinationType);
			}

			if ( debugEnabled ) log.debug( SIGNATURE + "Created Amq OsEvent Driver using connectionFactory '" + amqOsEventDriver.getConnectionFactoryURI() +  "' and destination '" + amqOsEventDriver.getDestinationURI() + "'");
			// The driver must be connected before sendEvent is called.
			amqOsEventDriver.connect();

			if ( debugEnabled ) log.debug( SIGNATURE + "Dump event: " + param.toString()) ;

			if ( debugEnabled ) log.debug( SIGNATURE + "Sending event whit sessionIdentifier " + param.getSessionIdentifier() + " to destination."); 

			amqOsEventDriver.sendEvent(param);
			if ( debugEnabled ) log.debug( SIGNATURE +  "Event sent.");
		    
		} catch (OsEventDriverException e) {
			log.error(e.getMessage(), e);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} catch (Throwable excp) {
			log.error(excp.getMessage(), excp);
		} finally {
			// The driver is disconnected whenever it was created, even when connect or sendEvent
			// failed.
			if(amqOsEventDriver != null) {
				amqOsEventDriver.disconnect();
			}
		}

		if ( debugEnabled ) log.debug( SIGNATURE + OsEventNotification.class.getSimpleName() + " stop..." ) ;
	}
	
	/**
	 * Data una lista di parametri opportunatamente definiti in una struttura dati, costruisce un oggetto OsEvent.
	 * 
	 * @param param : Lista di parametri di un oggetto OsEvent.
	 */
	public static IntOsEventObject newOsEventObject(OsEventNotificationParameters param) {
		IntOsEventObject osEventObject = new OsEventObject();																// Creo l'oggetto da far transitare sulla coda.
		// param must not be null, because getCustomMap is the first thing called on it.
		osEventObject.setCustomMetadata(param.getCustomMap());
		
		// One millisecond value supplies both the start Date and the start Time, so the two always
		// agree.
		long startCurrentTimeMillis = System.currentTimeMillis();
		osEventObject.setElabCode(param.getElabCode());
		osEventObject.setStartDate(new Date(startCurrentTimeMillis));
		osEventObject.setStartTime(new Time(startCurrentTimeMillis));
		osEventObject.setSessionIdentifier(param.getSessionId());
		osEventObject.setSourceRepository(param.getSourceRepository());
		osEventObject.setSourceEndPoint(param.getSourceEndPoint());
		osEventObject.setDestinationRepository(param.getDestinationRepository());
		osEventObject.setDestinationEndPoint(param.getDestinationEndPoint());
		osEventObject.setDestinationEndPointType(param.getDestinationEndPointType());
		osEventObject.setSourceFileName(param.getSourceFileName());
		osEventObject.setDestinationFileName(param.getDestinationFileName());
		osEventObject.setFileSize(param.getFileSize());
		osEventObject.setUserIdentifier(param.getUserIdentifier());
		osEventObject.setCcsid(param.getCcsid());
		osEventObject.setReasonCode(param.getReasonCode());
		osEventObject.setCompletionCode(param.getCompletionCode());
		osEventObject.setHopLevel(param.getHopLevel());
		
		// The original put date and time are the same objects as the start values, not a separate
		// clock reading.
		osEventObject.setOriginalPutDate(osEventObject.getStartDate());
		osEventObject.setOriginalPutTime(osEventObject.getStartTime());

		osEventObject.setOperationModality(param.getOperationModality());

		// Pattern "Z" formats the start date's offset in the JVM default zone, for example
		// "+0100". The local time zone is then copied from it, so the two are always equal.
		osEventObject.setOriginalTimeZone(TIMEZONE_FMT.get().format(osEventObject.getStartDate()));
		osEventObject.setLocalTimeZone(osEventObject.getOriginalTimeZone());

		// Recupero il valore del tempo corrente (in millisecondi trascorsi).
		// In seguito fisso la data di fine attivita' e l'orario di fine attivita'.
		long endCurrentTimeMillis = System.currentTimeMillis();
		// The end time is read after all the copying, so the end minus the start is only the time
		// spent building the object.
		osEventObject.setEndDate(new Date(endCurrentTimeMillis));
		osEventObject.setEndTime(new Time(endCurrentTimeMillis));

		osEventObject.setFlowCorrelationKey(param.getFlowCorrelationKey());

		return osEventObject;
	}
}
