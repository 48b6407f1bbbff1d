// Stand-in for Answers' SearchEvent (not served for the JVM): a search.
package com.crashlytics.android.answers;

/**
 * A search with its query.
 */
public class SearchEvent extends AnswersEvent {

    public SearchEvent putQuery(String query) {
        attributes.put("query", query);
        return this;
    }
}
