package edu.ixlaza.pmglab.commandParser.converter;

import edu.ixlaza.pmglab.io.text.reader.Separator;

/**
 * Converts the name of a field separator of text files (TAB, COMMA, ..., any case) to the
 * {@link Separator}.
 */
public class TextSeparatorConverter extends EnumConverter<Separator> {
    /**
     * No-argument constructor, so the parser can instantiate it as a converter.
     */
    public TextSeparatorConverter() {
        super(Separator.class);
    }
}
