/*
 * Stand-in for the event library (see README, "Stand-ins"): the flow key, made of the original
 * queue manager, queue, user class, message file id and internal number (the last two as
 * lower-case hex).
 */
package com.evvador.osevent.impl;

import com.evvador.osevent.api.IntSp2FlowCorrelationKey;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class Sp2FlowCorrelationKey implements IntSp2FlowCorrelationKey {

	private final String originalQM;
	private final String originalQ;
	private final String originalUclass;
	private final byte[] origMsgFileId;
	private final byte[] origIntNum;

	/**
	 * The file id and internal number are hex strings; null values count as empty.
	 */
	public Sp2FlowCorrelationKey(String originalQM, String originalQ, String originalUclass,
			String origMsgFileId, String origIntNum) {
		this(originalQM, originalQ, originalUclass, decode(origMsgFileId), decode(origIntNum));
	}

	Sp2FlowCorrelationKey(String originalQM, String originalQ, String originalUclass, byte[] origMsgFileId,
			byte[] origIntNum) {
		this.originalQM = originalQM == null ? "" : originalQM;
		this.originalQ = originalQ == null ? "" : originalQ;
		this.originalUclass = originalUclass == null ? "" : originalUclass;
		this.origMsgFileId = origMsgFileId;
		this.origIntNum = origIntNum;
	}

	private static byte[] decode(String hex) {
		try {
			return hex == null ? new byte[0] : Hex.decodeHex(hex);
		} catch (DecoderException e) {
			throw new IllegalArgumentException("Not a hex string: '" + hex + "'", e);
		}
	}

	public String getOriginalQM() {
		return originalQM;
	}

	public String getOriginalQ() {
		return originalQ;
	}

	public String getOriginalUclass() {
		return originalUclass;
	}

	public byte[] getOrigMsgFileIdAsByte() {
		return origMsgFileId.clone();
	}

	public byte[] getOrigIntNumAsByte() {
		return origIntNum.clone();
	}

	@Override
	public String toString() {
		return OsEventSp2Helper.getSingleton().buildFlowCorrelationKeyString(this);
	}
}
