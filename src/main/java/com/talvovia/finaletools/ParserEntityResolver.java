/*
 * Gives the XML parser an empty source for every external entity. The entity's public and system
 * IDs are kept on that source, so messages about the entity still name it.
 */
package com.talvovia.finaletools;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

final class ParserEntityResolver implements EntityResolver
// Resolves every external entity (the DTD a file names) to an empty source, so that parsing never
// reaches out to the network.
{
    ParserEntityResolver(Pdk pdk)
    {
    }


    public InputSource resolveEntity(String publicId, String systemId)
    {
        InputSource source = new InputSource(new StringReader(""));
        source.setPublicId(publicId);
        source.setSystemId(systemId);
        return source;
    }
}
