package edu.ixlaza.pmglab.commandParser.annotation.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A mode word: when the first argument is one of these words, the {@code String[]} field receives
 * the whole argument array (the word included) and nothing else is parsed.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntryOption {
    /**
     * Only the first argument is compared with these words.
     */
    String[] value();
}
