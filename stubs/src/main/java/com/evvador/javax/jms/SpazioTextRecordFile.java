/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): a text file of variable
 * records (FileType 2), each line ending with the given end of record.
 */
package com.evvador.javax.jms;

public class SpazioTextRecordFile extends SpazioTextFile {

	public SpazioTextRecordFile(int eorType) {
		setIntProperty("JMS_EVVADOR_SPFFMT_FileType", 2);
		setIntProperty("JMS_EVVADOR_SPFFMT_EorEofType", eorType);
	}
}
