/*
 * Builds the property map used as a message selector from an optional correlation key and an
 * optional destination file name. The constructor fills a Hashtable once, and
 * getSpazioFileSelectorMap hands that same map to callers. A modality of 0 is always present. The
 * file name and the five "original" fields are added only when their argument is non-null.
 */
package com.evvador.spaziomft.connector.util;

import com.evvador.osevent.api.IntSp2FlowCorrelationKey;

import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SpazioFileInternalSelectorObj
{
	private final static Log logger = LogFactory.getLog(SpazioFileInternalSelectorObj.class);	
	
	/**
	 * Public key name for callers; the constructor here never puts this key into the map.
	 */
	public static final String JMS_EVVADOR_SPMDESC_PUT_APPL_TYPE = "JMS_EVVADOR_SPMDESC_PutApplType";
	
	private Map<String, Object> spazioFileSelectorMap = null;
	
	public SpazioFileInternalSelectorObj(IntSp2FlowCorrelationKey sp2FlowCorrelationKey,  String destinationFileName)
	{
	
		// A Hashtable throws NullPointerException on a null value, so any null returned by the
		// correlation key's getters below makes the constructor fail.
		spazioFileSelectorMap = new Hashtable<String, Object>();
		spazioFileSelectorMap.put("JMS_EVVADOR_SPMDESC_MsgModality",0);
		
		if (destinationFileName != null)
		{			
			// Destination file name is padded to 256 characters
			destinationFileName = Util.padRight(destinationFileName, 256);
			// String.format only pads and never cuts. "a.txt" becomes 5 characters plus 251
			// spaces, while a name longer than 256 characters is stored whole.
			spazioFileSelectorMap.put("JMS_EVVADOR_SELECTOR_4200$500$2010", destinationFileName);
			
			if (logger.isDebugEnabled())
			{
				logger.debug("DestinationFileName: '"+ spazioFileSelectorMap.get("JMS_EVVADOR_SELECTOR_4200$500$2010") + "'");
			}
						
		}
		
		if (sp2FlowCorrelationKey != null)
		{
			spazioFileSelectorMap.put("JMS_EVVADOR_SPMDESC_OrigQMgrName", sp2FlowCorrelationKey.getOriginalQM());
			if (logger.isDebugEnabled())
			{
				logger.debug("OriginalQueueManager: '"+ spazioFileSelectorMap.get("JMS_EVVADOR_SPMDESC_OrigQMgrName") + "'");
			}
			spazioFileSelectorMap.put("JMS_EVVADOR_SPMDESC_OrigQName", sp2FlowCorrelationKey.getOriginalQ());
			if (logger.isDebugEnabled())
			{
				logger.debug("OriginalQueue: '"+ spazioFileSelectorMap.get("JMS_EVVADOR_SPMDESC_OrigQName") + "'");
			}
			spazioFileSelectorMap.put("JMS_EVVADOR_SPMDESC_OrigUClass", sp2FlowCorrelationKey.getOriginalUclass());
			if (logger.isDebugEnabled())
			{
				logger.debug("OriginalUserClass: '"+ spazioFileSelectorMap.get("JMS_EVVADOR_SPMDESC_OrigUClass") + "'");
			}
			
			// The file id and internal number are stored as byte arrays; the debug lines render
			// them as lowercase hex through Util.encodeHex.
			spazioFileSelectorMap.put("JMS_EVVADOR_SPMDESC_OrigMsgFileId", sp2FlowCorrelationKey.getOrigMsgFileIdAsByte());
			if (logger.isDebugEnabled())
			{
				logger.debug("OriginalMessageFileId: '"+ Util.encodeHex((byte[])spazioFileSelectorMap.get("JMS_EVVADOR_SPMDESC_OrigMsgFileId"), true) + "'");
			}
			
			spazioFileSelectorMap.put("JMS_EVVADOR_SPMDESC_OrigIntNum", sp2FlowCorrelationKey.getOrigIntNumAsByte());
			if (logger.isDebugEnabled())
			{
				logger.debug("OriginalInternalNumber: '"+ Util.encodeHex((byte[])spazioFileSelectorMap.get("JMS_EVVADOR_SPMDESC_OrigIntNum"), true) + "'");
			}		
		
		}	
	}
	
	/**
	 * Returns the live map rather than a copy, so changes made by the caller show up for any later
	 * user of this object.
	 */
	public Map<String, Object> getSpazioFileSelectorMap()
	{
		return spazioFileSelectorMap;
	}
}
