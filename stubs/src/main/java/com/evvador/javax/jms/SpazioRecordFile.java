/*
 * Stand-in for the MFT server's client library (see README, "Stand-ins"): a file of fixed records
 * (FileType 1), each record appended as written.
 */
package com.evvador.javax.jms;

public class SpazioRecordFile extends SpazioFile {

	public SpazioRecordFile(int recordLen) {
		setIntProperty("JMS_EVVADOR_SPFFMT_FileType", 1);
		setIntProperty("JMS_EVVADOR_SPFFMT_RecordLen", recordLen);
	}

	public void writeRecord(byte[] record) {
		write(record, 0, record.length);
	}
}
