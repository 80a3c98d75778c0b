/*
 * Stand-in for the event library (see README, "Stand-ins"): turns flow keys into their string
 * form and back. The string joins the five fields with '|'.
 */
package com.evvador.osevent.impl;

import com.evvador.osevent.api.IntSp2FlowCorrelationKey;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.codec.binary.Hex;

public class OsEventSp2Helper {

	private static final OsEventSp2Helper SINGLETON = new OsEventSp2Helper();
	private static final String SEPARATOR = "|";

	private OsEventSp2Helper() {
	}

	public static OsEventSp2Helper getSingleton() {
		return SINGLETON;
	}

	public String buildFlowCorrelationKeyString(IntSp2FlowCorrelationKey key) {
		return key.getOriginalQM() + SEPARATOR + key.getOriginalQ() + SEPARATOR + key.getOriginalUclass() + SEPARATOR
				+ Hex.encodeHexString(key.getOrigMsgFileIdAsByte()) + SEPARATOR
				+ Hex.encodeHexString(key.getOrigIntNumAsByte());
	}

	/**
	 * Parses a key string back into its five fields. Any other string makes a new key whose file
	 * id is the string's bytes (the 16 bytes of a UUID) and whose other fields are empty.
	 */
	public IntSp2FlowCorrelationKey buildSp2FlowCorrelatorObject(String keyString) {
		String[] fields = keyString.split("\\" + SEPARATOR, -1);
		if (fields.length == 5 && fields[3].matches("([0-9a-f]{2})*") && fields[4].matches("([0-9a-f]{2})*")) {
			return new Sp2FlowCorrelationKey(fields[0], fields[1], fields[2], fields[3], fields[4]);
		}
		byte[] fileId;
		try {
			UUID uuid = UUID.fromString(keyString);
			fileId = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
					.putLong(uuid.getLeastSignificantBits()).array();
		} catch (IllegalArgumentException e) {
			fileId = keyString.getBytes(StandardCharsets.UTF_8);
		}
		return new Sp2FlowCorrelationKey("", "", "", fileId, new byte[0]);
	}
}
