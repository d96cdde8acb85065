package com.talvovia.finaletools;

/**
 * Handles internal details of INST_DEFINITION_NAME table.
 * 
 */
final class InstDefinitionName extends OtherString {

	// Strings to be slightly obfuscated externally

	private static final String message = toDecodedString(
		"".toCharArray());

	// Methods

	/**
	 * Constructs a new InstDefinitionName object.
	 * 
	 * @param pdk
	 *            the PDK context
	 * @param version
	 *            the version the object is associated with
	 */
	InstDefinitionName(final Pdk pdk, final Version version) {
		super(pdk, Extag.OT_INST_DEFINITION_NAME, version);
	}

	/**
	 * Removes all instrument definition names located after the given cmper.
	 * 
	 * @param pdk
	 *            the PDK context
	 * @param version
	 *            the version the object is associated with
	 * @param cmper
	 *            the starting cmper number; names after this cmper will be removed
	 */
	@SuppressWarnings("squid:S1192")
	// String literals should not be duplicated
	public static void deleteAfter(final Pdk pdk, final Version version, final short cmper) {
		try {
			final InstDefinitionName obj = new InstDefinitionName(pdk, version);
			boolean atEnd = false;
			short cPos = cmper;
			while (!atEnd) {
				if (obj.next(cPos)) {
					cPos = obj.getCmper();
					obj.delete();
				} else {
					atEnd = true;
				}
			}
		} catch (final Exception e) {
			throw new DoletRuntimeException(e, message);
		}
	}

	// Decodes a string obfuscated with a repeating five-character XOR key
	private static String toDecodedString(final char[] inCharArray) {
		final int xorLength = inCharArray.length;
		int xorIndex = 0;
		if (xorLength > 0) do {
			inCharArray[xorIndex] = (char) (inCharArray[xorIndex] ^ ("rmz\u0014\u0012".charAt(xorIndex % 5)));
			xorIndex++;
		} while (xorIndex < xorLength);
		return new String(inCharArray).intern();
	}
}
