/*
 * Holds an insertion-ordered set of chunk types, the kind of filter Loader.scan accepts.
 */
package edu.ixlaza.pmglab.ccf.loader;

import java.util.LinkedHashSet;
import java.util.Set;

public class LoaderOptions {
    final Set<CCFChunk.Type> types = new LinkedHashSet<>();
}
