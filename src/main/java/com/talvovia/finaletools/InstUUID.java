package com.talvovia.finaletools;

import com.talvovia.util.StringHashSet;
import com.talvovia.util.StringIntHashMap;
import com.talvovia.util.StringStringHashMap;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Provides UUID values and mapping between Finale and MusicXML instrument names.
 * 
 */
final class InstUUID {

	// Constants

	static final int INST_UUID_SIZE = 16;
	static final int UUID_STRING_SIZE = 36; // includes hyphens
	static final boolean[] hyphensAfter = { false, false, false, true, false, true, false, true, false, true, false,
			false, false, false, false, false };

	// *** UUID map support ***

	private static final StringStringHashMap xmlToFinaleSolo = new StringStringHashMap();
	private static final StringStringHashMap finaleSoloToXml = new StringStringHashMap();
	private static final StringStringHashMap xmlToFinaleEnsemble = new StringStringHashMap();
	private static final StringStringHashMap finaleEnsembleToXml = new StringStringHashMap();
	private static final StringIntHashMap xmlToGm = new StringIntHashMap();

	// Set of instrument UUIDs whose inclusion always makes the score into a multistaff one
	private static final StringHashSet multiStaffInst = new StringHashSet();

	private static boolean mapsInitialized = false;

	static {
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.add(toDecodedString(toCharArrayXor("")));
		multiStaffInst.lock();
	}

	// Strings to be obfuscated (mostly) in released code

	private static final String[] strings = {
		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")),

		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")),

		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")),
		toDecodedString(
			toCharArrayXor("")) };

	// Methods

	/**
	 * Prevents creating an instance of this class.
	 */
	private InstUUID() {
		super();

		// no other initialization is required
	}

	/**
	 * Converts a binary UUID value into string-ized form.
	 * 
	 * @param inArr
	 *            the byte array containing the UUID
	 * @return String of UUID; "" if invalid
	 */
	public static String uuidToString(final byte[] inArr) {
		try {
			final StringBuffer buf = new StringBuffer(UUID_STRING_SIZE);

			if (inArr.length != INST_UUID_SIZE) {
				return "";
			}
			for (int i = 0; i < INST_UUID_SIZE; ++i) {
				final String tmpHex = Integer.toHexString(0xff & inArr[i]);
				if (tmpHex.length() == 1) {
					buf.append('0');
				}
				buf.append(tmpHex);
				if (hyphensAfter[i]) {
					buf.append('-');
				}
			}

			return buf.toString();
		} catch (final Exception e) {
			throw new DoletRuntimeException(e, strings[0]);
		}
	}

	/**
	 * Converts a string-ized UUID into binary form.
	 * 
	 * @param uuid
	 *            the UUID string to be converted
	 * @return byte[] of UUID; null if invalid
	 */
	public static byte[] stringToUuid(final String uuid) {
		try {
			if (uuid.length() != UUID_STRING_SIZE) {
				return null;
			}
			final byte[] result = new byte[INST_UUID_SIZE];
			int nextPos = 0;
			for (int i = 0; i < INST_UUID_SIZE; ++i) {
				result[i] = (byte) Integer.parseInt(uuid.substring(nextPos, nextPos + 2), 16);
				nextPos += 2;
				if (nextPos < UUID_STRING_SIZE) {
					if (uuid.charAt(nextPos) == '-') {
						++nextPos;
					}
				}
			}
			return result;
		} catch (final Exception e) {
			throw new DoletRuntimeException(e, strings[16]);
		}
	}

	/**
	 * Tests for ensemble form instrument.
	 * 
	 * @param uuid
	 *            the string-ized UUID to test
	 * @return true if given UUID matches an ensemble instrument
	 */
	public static boolean isEnsembleUuid(final String uuid) {
		return finaleEnsembleToXml.containsKey(uuid);
	}

	/**
	 * Tests for solo form instrument.
	 * 
	 * @param uuid
	 *            the string-ized UUID to test
	 * @return true if given UUID matches a solo instrument
	 */
	public static boolean isSoloUuid(final String uuid) {
		return finaleSoloToXml.containsKey(uuid);
	}

	/**
	 * Tests if an XML instrument identifier can be matched with an ensemble instrument assignment.
	 * 
	 * @param xmlId
	 *            the MusicXML identifier
	 * @return true if MusicXML identifier is assigned to an ensemble instrument
	 */
	public static boolean isEnsembleXml(final String xmlId) {
		return xmlToFinaleEnsemble.containsKey(xmlId);
	}

	/**
	 * Tests if an XML instrument identifier can be matched with a solo instrument assignment.
	 * 
	 * @param xmlId
	 *            the MusicXML identifier
	 * @return true if MusicXML identifier is assigned to a solo instrument
	 */
	public static boolean isSoloXml(final String xmlId) {
		return xmlToFinaleSolo.containsKey(xmlId);
	}

	/**
	 * Tests if instrument UUID always indicates a multi-staff score.
	 * 
	 * @param uuid
	 *            the instrument UUID to be tested
	 * @return true if given UUID implies a multi-staff score
	 */
	public static boolean isMultiStaffInst(final byte[] uuid) {
		return multiStaffInst.contains(uuidToString(uuid));
	}

	/**
	 * Provides the UUID of the default instrument to be used.
	 * 
	 * @return the binary UUID of the default instrument to be used
	 */
	public static byte[] uuidDefaultInstrument() {
		return stringToUuid(strings[2]);
	}

	/**
	 * Returns UUID of Finale instrument corresponding to MusicXML value.
	 * 
	 * @param xmlId
	 *            the MusicXML identifier
	 * @param ensembleMode
	 *            whether we're in ensemble mode or solo mode: ensemble if {@code true}
	 * @return the corresponding Finale instrument UUID
	 */
	public static byte[] uuidFromXml(final String xmlId, final boolean ensembleMode) {
		try {
			// See whether this ID is in our map correspondences
			String newId = "";
			if (ensembleMode) {
				// Look in ensemble map
				newId = xmlToFinaleEnsemble.get(xmlId);
				if (newId.length() == 0) {
					// Look in solo map
					newId = xmlToFinaleSolo.get(xmlId);
				}
			} else {
				// Look in solo map
				newId = xmlToFinaleSolo.get(xmlId);
				if (newId.length() == 0) {
					// Look in ensemble map
					newId = xmlToFinaleEnsemble.get(xmlId);
				}
			}

			if (newId.length() == 0) {
				// Look for prefix
				final int dotPos = xmlId.lastIndexOf('.');
				if (dotPos > 0) {
					final String prefix = xmlId.substring(0, dotPos);
					if (ensembleMode) {
						// Look in ensemble map
						newId = xmlToFinaleEnsemble.get(prefix);
						if (newId.length() == 0) {
							// Look in solo map
							newId = xmlToFinaleSolo.get(prefix);
						}
					} else {
						// Look in solo map
						newId = xmlToFinaleSolo.get(prefix);
						if (newId.length() == 0) {
							// Look in ensemble map
							newId = xmlToFinaleEnsemble.get(prefix);
						}
					}
				}
			}

			// If we found a new ID, use it
			if (newId.length() > 0) {
				return stringToUuid(newId);
			} else {
				// Use default instrument UUID
				return uuidDefaultInstrument();
			}
		} catch (final Exception e) {
			throw new DoletRuntimeException(e, strings[1]);
		}
	}

	/**
	 * Returns MusicXML text for Finale instrument ensemble UUID.
	 * 
	 * @param uuid
	 *            the UUID instrument ensemble string
	 * @return the MusicXML text for the given UUID
	 */
	public static String xmlFromUuidEnsemble(final String uuid) {
		return finaleEnsembleToXml.get(uuid);
	}

	/**
	 * Returns MusicXML text for Finale instrument solo UUID.
	 * 
	 * @param uuid
	 *            the UUID instrument solo string
	 * @return the MusicXML text for the given UUID
	 */
	public static String xmlFromUuidSolo(final String uuid) {
		return finaleSoloToXml.get(uuid);
	}

	/**
	 * Tests if an XML GM instrument sound can be matched.
	 * 
	 * @param xmlSound
	 *            the GM instrument sound as used in MusicXML
	 * @return true iff the XML GM sound exists in our map
	 */
	public static boolean isGmXml(final String xmlSound) {
		return xmlToGm.containsKey(xmlSound);
	}

	/**
	 * Returns Finale GM instrument ID corresponding to MusicXML value.
	 * 
	 * @param xmlSound
	 *            the GM instrument sound as used in MusicXML
	 * @return the corresponding Finale GM instrument ID
	 */
	public static short gmFromXml(final String xmlSound) {
		return (short) xmlToGm.get(xmlSound);
	}

	/**
	 * Initializes the GM instrument map used to translate GM sound names.
	 * 
	 * @param pdk
	 *            the PDK context
	 * @param gmSoundsFile
	 *            the name of the file to be parsed
	 * @return true iff successful
	 */
	@SuppressWarnings("squid:S1192")
	// String literals should not be duplicated
	private static boolean initializeGmMap(final Pdk pdk, final String gmSoundsFile) {
		try {
			// Parse the XML
			final InputSource inSource = new InputSource(gmSoundsFile);
			final DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
			dbFac.setNamespaceAware(false);
			dbFac.setValidating(true);
			final DocumentBuilder docBuild = dbFac.newDocumentBuilder();

			final ParserErrorHandler errHand = new ParserErrorHandler(pdk, gmSoundsFile);
			final ParserEntityResolver entRes = new ParserEntityResolver(pdk);
			docBuild.setErrorHandler(errHand);
			docBuild.setEntityResolver(entRes);

			// Get root node and confirm
			final Document doc = docBuild.parse(inSource);
			final Element instrumentsElem = doc.getDocumentElement();
			if (!instrumentsElem.getTagName().equals(strings[7])) {

				// Exit if not the right root node
				return false;
			}

			// Go through all the instruments
			final NodeList instruments = instrumentsElem.getElementsByTagName(strings[8]);
			for (int instNum = 0, numInsts = instruments.getLength(); instNum < numInsts; instNum++) {
				// Get next instrument
				final Element instrument = (Element) instruments.item(instNum);

				// Extract its attribute and elements
				final String xId = instrument.getAttribute(strings[13]);
				final Element refGmSound = DomTools.getFirstChild(instrument, strings[15]);

				// Add attribute-to-GM instrument pair to map
				if (refGmSound != null) {
					String gmNumStr = DomTools.getText(refGmSound).trim();

					// Ignore anything that doesn't start with the expected prefix
					if (gmNumStr.startsWith("")) {
						// Parse rest of string (everything after the first character)
						gmNumStr = gmNumStr.substring(1);

						// Try to parse string into a value - if failed then use default
						short gmNum = 0;
						try {
							gmNum = Short.parseShort(gmNumStr);
						} catch (final NumberFormatException nfe) {
							// Do nothing - value was set to 0 above
						}

						// If value within range, put in map
						if (gmNum > 0) {
							xmlToGm.put(xId, gmNum);
						}
					}
				}
			}
		} catch (final ParserConfigurationException pce) {
			// Parser with specified options can't be built
			return false;
		} catch (final SAXException se) {
			// Error generated during parsing
			return false;
		} catch (final IOException ioe) {
			// I/O error
			return false;
		} catch (final Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Initializes the instrument maps.
	 * 
	 * @param pdk
	 *            the PDK context
	 * @param version
	 *            the version the object is associated with
	 * @return true iff successful
	 */
	@SuppressWarnings("squid:S134")
	// Control flow statements "if", "for", "while", "switch" and "try" should not be nested too deeply
	public static boolean initializeMaps(final Pdk pdk, final Version version) {
		try {
			if (mapsInitialized) {
				return true;
			}

			// Get name of the file whose folder holds the instrument files
			final String prefFile = pdk.getPreferences().get(strings[14], "");
			if (prefFile.length() == 0) {
				return false;
			}

			// Get name of instrument UUIDs file
			final int lastSlash = prefFile.lastIndexOf(strings[6]);
			final String uuidFile = prefFile.substring(0, lastSlash) + strings[12];

			// Get name of GM instrument sounds file
			final String gmSoundsFile = prefFile.substring(0, lastSlash) + strings[4];

			// If Finale 2012 or later, we process instrument UUIDs
			if (version.GE(Version.FIN_2012)) {
				// Parse the XML
				final InputSource inSource = new InputSource(uuidFile);
				final DocumentBuilderFactory dbFac = DocumentBuilderFactory.newInstance();
				dbFac.setNamespaceAware(false);
				dbFac.setValidating(true);
				final DocumentBuilder docBuild = dbFac.newDocumentBuilder();

				final ParserErrorHandler errHand = new ParserErrorHandler(pdk, uuidFile);
				final ParserEntityResolver entRes = new ParserEntityResolver(pdk);
				docBuild.setErrorHandler(errHand);
				docBuild.setEntityResolver(entRes);

				// Get root node and confirm
				final Document doc = docBuild.parse(inSource);
				final Element instrumentsElem = doc.getDocumentElement();
				if (!instrumentsElem.getTagName().equals(strings[7])) {

					// Exit if not the right root node
					return false;
				}

				// Process all the instruments
				final NodeList instruments = instrumentsElem.getElementsByTagName(strings[8]);
				for (int instNum = 0, numInsts = instruments.getLength(); instNum < numInsts; instNum++) {
					// Get next instrument
					final Element instrument = (Element) instruments.item(instNum);

					// Extract its attribute and elements
					boolean preferred = instrument.getAttribute(strings[5]).equals(strings[11]);
					final String xId = instrument.getAttribute(strings[13]);
					final Element refUuidSolo = DomTools.getFirstChild(instrument, strings[9]);
					final Element refUuidEns = DomTools.getFirstChild(instrument, strings[10]);

					// Add solo-instrument pair to solo map
					if (refUuidSolo != null) {
						final String uuid = DomTools.getText(refUuidSolo).trim();
						xmlToFinaleSolo.put(xId, uuid);

						// The UUID element's own attribute can clear the preference (of the solo entry alone)
						final boolean soloPreferred = preferred && !refUuidSolo.getAttribute(strings[5]).equals(strings[3]);

						// Store for use in reverse mappings; preferred entries replace earlier ones
						if (soloPreferred || !finaleSoloToXml.containsKey(uuid)) {
							finaleSoloToXml.put(uuid, xId);
						}
					}

					// Add ensemble-instrument pair to ensemble map
					if (refUuidEns != null) {
						final String uuid = DomTools.getText(refUuidEns).trim();
						xmlToFinaleEnsemble.put(xId, uuid);

						// The UUID element's own attribute can clear the preference
						if (preferred) {
							preferred = !refUuidEns.getAttribute(strings[5]).equals(strings[3]);
						}

						// Store for use in reverse mappings; preferred entries replace earlier ones
						if (preferred || !finaleEnsembleToXml.containsKey(uuid)) {
							finaleEnsembleToXml.put(uuid, xId);
						}
					}
				}
			} else if (pdk.isFullVersion()) {
				// Initialize the GM instrument map
				initializeGmMap(pdk, gmSoundsFile);
			}

			// Mark maps as locked so we won't try to modify them accidentally
			xmlToFinaleSolo.lock();
			xmlToFinaleEnsemble.lock();
			finaleSoloToXml.lock();
			finaleEnsembleToXml.lock();
			xmlToGm.lock();

			// Now we are done...
			mapsInitialized = true;
		} catch (final ParserConfigurationException pce) {
			// Parser with specified options can't be built
			return false;
		} catch (final SAXException se) {
			// Error generated during parsing
			return false;
		} catch (final IOException ioe) {
			// I/O error
			return false;
		} catch (final Exception e) {
			return false;
		}

		return true;
	}

	// First stage of string decoding: single-character strings get their character XORed
	private static char[] toCharArrayXor(final String s) {
		final char[] inCharArray = s.toCharArray();
		if (inCharArray.length < 2) {
			if (inCharArray.length != 0)
				inCharArray[0] = (char) (inCharArray[0] ^ '6');
		}
		return inCharArray;
	}

	// Second stage of string decoding: repeating five-character XOR key
	private static String toDecodedString(final char[] inCharArray) {
		final int xorLength = inCharArray.length;
		int xorIndex = 0;
		if (xorLength > 0) do {
			inCharArray[xorIndex] = (char) (inCharArray[xorIndex] ^ ("m\u0011NW6".charAt(xorIndex % 5)));
			xorIndex++;
		} while (xorIndex < xorLength);
		return new String(inCharArray).intern();
	}
}
