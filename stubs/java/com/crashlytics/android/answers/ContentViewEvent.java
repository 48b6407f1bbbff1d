// Stand-in for Answers' ContentViewEvent (not served for the JVM): a content view.
package com.crashlytics.android.answers;

/**
 * A view of the named content.
 */
public class ContentViewEvent extends AnswersEvent {

    public ContentViewEvent putContentName(String contentName) {
        attributes.put("contentName", contentName);
        return this;
    }
}
