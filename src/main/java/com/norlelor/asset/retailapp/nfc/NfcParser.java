package com.norlelor.asset.retailapp.nfc;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text of NDEF well-known Text records and finds an EAN code in it.
 */
public class NfcParser {

	/** Status byte bit telling the text is UTF-16; when clear it is UTF-8. */
	private static final int STATUS_UTF16 = 0x80;

	/** Status byte bits holding the length of the language code that precedes the text. */
	private static final int STATUS_LANGUAGE_LENGTH = 0x3F;

	/** An EAN-13 or EAN-8 code: 13 or 8 digits not joined to further digits. */
	private static final Pattern EAN_CODE = Pattern.compile("(?<!\\d)(\\d{13}|\\d{8})(?!\\d)");

	/**
	 * Returns the text of a well-known Text record, or null for any other record. The payload is
	 * a status byte (encoding flag and language code length), the language code, then the text.
	 */
	public static String parseText(NdefRecord record) {
		if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
			return null;
		}
		byte[] payload = record.getPayload();
		int status = payload[0];
		String encoding = (status & STATUS_UTF16) == 0 ? "UTF-8" : "UTF-16";
		int languageLength = status & STATUS_LANGUAGE_LENGTH;
		int textStart = 1 + languageLength;
		return new String(payload, textStart, payload.length - textStart, Charset.forName(encoding));
	}

	/**
	 * Returns the first EAN-13 or EAN-8 code in the text, or null if it holds none.
	 */
	public static String parseEanCode(String text) {
		Matcher matcher = EAN_CODE.matcher(text);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}
}
