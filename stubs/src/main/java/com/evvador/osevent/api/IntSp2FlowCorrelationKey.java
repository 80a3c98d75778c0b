/*
 * Stand-in for the event library (see README, "Stand-ins"): the five values that identify a flow of files.
 */
package com.evvador.osevent.api;

public interface IntSp2FlowCorrelationKey {

	String getOriginalQM();

	String getOriginalQ();

	String getOriginalUclass();

	byte[] getOrigMsgFileIdAsByte();

	byte[] getOrigIntNumAsByte();
}
