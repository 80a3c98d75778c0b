/*
 * Builds a flow correlation key string from a file's five original routing fields: queue manager,
 * queue, user class, message ID and internal number.
 */
package com.evvador.gbi.helper;

import com.evvador.osevent.impl.OsEventSp2Helper;
import com.evvador.osevent.impl.Sp2FlowCorrelationKey;
import com.evvador.spaziomft.connector.SpazioFileInfo;

class SpazioUtils {
	
	public String createFlowCorrelationKey(SpazioFileInfo fileInfo) {
		return createFlowCorrelationKey(fileInfo.getOriginalQueueManager(), fileInfo.getOriginalQueue(), fileInfo.getOriginalUserClass(), fileInfo.getOriginalMessageID(), fileInfo.getOriginalInternalNum());
	}
	private String createFlowCorrelationKey(String originalQueueManager,
			String originalQueue, String originalUserClass, 
			String originalMessageID, String originalInternalNum) {
		
		// The five values go to the key constructor in the order the public overload reads them,
		// and the shared OsEventSp2Helper singleton turns the key into text.
		Sp2FlowCorrelationKey sp2FlowCorrelationKey = new Sp2FlowCorrelationKey(originalQueueManager, originalQueue, originalUserClass, originalMessageID, originalInternalNum);
        return OsEventSp2Helper.getSingleton().buildFlowCorrelationKeyString(sp2FlowCorrelationKey);
	}

}
