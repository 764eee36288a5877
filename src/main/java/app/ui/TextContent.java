/*
 * Response body built from a content-type string, a fixed length and a byte source supplied at
 * construction. Each getter returns the stored value, while getParsedType parses the type string
 * again on every call.
 */
package app.ui;

import java.util.regex.Pattern;

public final class TextContent extends ResponseBody
{
    public final String text;
    public final long length;

    public final BufferedByteSource source;

    public TextContent(String text, long length, BufferedByteSource source)
    {
        this.text = text;
        this.length = length;
        this.source = source;
    }

    @Override
    public final long getLength()
    {
        return this.length;
    }

    @Override
    public final ContentType getParsedType()
    {
        String value = this.text;
        // A null type string yields null instead of a parsed type.
        if (value != null)
        {
            // Reads the pattern so the content type class is initialised before parsing.
            Pattern pattern = ContentType.PATTERN;
            return ContentTypes.parse(value);
        }
        return null;
    }

    @Override
    public final ByteSource getSource()
    {
        return this.source;
    }
}
