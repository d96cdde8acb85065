/*
 * Unchecked exception that stores a source label and an underlying cause, and collapses a nested
 * instance into its innermost pair. getMessage and toString format a resource-bundle pattern with
 * the source and the cause's text. The bundle name and key are decoded at class load by a private
 * XOR routine. Both methods also read MusicFont.flag and FinaleFont.counter: getMessage flips the
 * flag when the counter is nonzero, and toString bumps the counter when the flag is set.
 */
package com.talvovia.fonttools;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

final class FinaleFontRuntimeException extends RuntimeException {

    // ---------------------------------------------------------------------------

    private final String source;
    /**
     * This field is kept apart from Throwable's own cause, and getCause is overridden to return
     * it.
     */
    private final Throwable cause;

    // ---------------------------------------------------------------------------

    private static final String[] strings =
    {
        fromChars("".toCharArray()),
        fromChars("".toCharArray())
    };

    // ---------------------------------------------------------------------------

    FinaleFontRuntimeException(Throwable cause, String source)
        {
            // Wrapping an existing instance copies its source and cause, so the source passed in
            // is dropped. Repeated wrapping therefore always reports the innermost label.
            if (cause instanceof FinaleFontRuntimeException)
                {
                    FinaleFontRuntimeException e = (FinaleFontRuntimeException)cause;
                    this.source = e.getSource();
                    this.cause  = e.getCause();
                }
            else
                {
                    this.source = source;
                    this.cause  = cause;
                }
        }

    // ---------------------------------------------------------------------------

    @Override
    public Throwable getCause() { return this.cause; }

    // ---------------------------------------------------------------------------

    public String getSource() { return this.source; }

    // ---------------------------------------------------------------------------

    @Override
    public String getMessage()
        {
            // The bundle named strings[1] supplies the pattern under key strings[0], with {0} as
            // the source and {1} as the cause's message. MusicFont.flag is inverted only when
            // FinaleFont.counter is nonzero.
            boolean flag = MusicFont.flag;
            String message =
                (MessageFormat.format
                 (
                  ResourceBundle.getBundle(strings[1], Locale.getDefault()).getString(strings[0]),
                  this.source,
                  this.cause.getMessage()));
            if (FinaleFont.counter != 0)
                MusicFont.flag = !flag;
            return message;
        }

    // ---------------------------------------------------------------------------

    @Override
    public String toString()
        {
            // This builds the same pattern as getMessage but uses cause.toString(). The counter
            // goes up by one only if MusicFont.flag was true on entry.
            boolean flag = MusicFont.flag;
            String message =
                (MessageFormat.format
                 (
                  ResourceBundle.getBundle(strings[1], Locale.getDefault()).getString(strings[0]),
                  this.source,
                  this.cause.toString()));

            if (flag)
                {
                    int count = FinaleFont.counter;
                    count += 1;
                    FinaleFont.counter = count;
                }

            return message;
        }

    // ---------------------------------------------------------------------------

    // XOR each character with a five-value rotating key, then intern.
    private static String
    fromChars(char[] buf)
    {
        // The loop is the same as FinaleFont's second decoding step, but the key cycle here is 78,
        // 33, 33, 86, 89. For example, index 0 applies 78 and index 5 wraps back to 78.
        int idx = 0;

        if(buf.length > 0) do
            {
                char c = buf[idx];
                switch(idx % 5)
                    {
                        case 0: c = (char)(c ^ 78); break;
                        case 1: c = (char)(c ^ 33); break;
                        case 2: c = (char)(c ^ 33); break;
                        case 3: c = (char)(c ^ 86); break;
                        default: c = (char)(c ^ 89); break;
                    }
                buf[idx] = c;
                idx += 1;
            }
        while(idx < buf.length);

        return new String(buf).intern();
    }

    // ---------------------------------------------------------------------------

}
