/* Stand-in for the push SDK's MiPushMessage: a message as the receiver gets it. */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.Map;

/**
 * Unlike the SDK's class, this stub has no getTopic, getAlias, getUserAccount, getPassThrough or
 * getNotifyId.
 */
public class MiPushMessage implements Serializable {
    private final String mMessageId;
    private final Map<String, String> mExtra;
    private final String mTitle;
    private final String mDescription;
    private final String mContent;

    MiPushMessage(String messageId, Map<String, String> extra, String title, String description, String content) {
        mMessageId = messageId;
        mExtra = extra;
        mTitle = title;
        mDescription = description;
        mContent = content;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public Map<String, String> getExtra() {
        return mExtra;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getContent() {
        return mContent;
    }

    @Override
    public String toString() {
        return "messageId=" + mMessageId + ", title=" + mTitle + ", description=" + mDescription
                + ", content=" + mContent + ", extra=" + mExtra;
    }
}
