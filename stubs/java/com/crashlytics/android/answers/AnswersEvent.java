// Stand-in for Answers' event base (not served for the JVM): a named set of attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An event's attributes, in the order they were put; toString gives the line that is logged.
 */
public abstract class AnswersEvent {

    final Map<String, Object> attributes = new LinkedHashMap<>();

    @Override
    public String toString() {
        return getClass().getSimpleName() + attributes;
    }
}
