// Stand-in for the Helpshift SDK's ApiConfig: plain, local; not the real library.
package com.helpshift.support;

import java.util.HashMap;
import java.util.Map;

public class ApiConfig {

    /**
     * In this stub these settings only become extras that HSActivity shows as text, with no
     * support backend behind them.
     */
    final boolean showConversationInfoScreen;
    final Metadata customMetadata;
    final Map<String, Object> customIssueFields;

    private ApiConfig(Builder builder) {
        showConversationInfoScreen = builder.showConversationInfoScreen;
        customMetadata = builder.customMetadata;
        customIssueFields = builder.customIssueFields;
    }

    public static class Builder {
        private boolean showConversationInfoScreen;
        private Metadata customMetadata;
        private Map<String, Object> customIssueFields;

        public Builder setShowConversationInfoScreen(boolean show) {
            showConversationInfoScreen = show;
            return this;
        }

        public Builder setCustomMetadata(Metadata metadata) {
            customMetadata = metadata;
            return this;
        }

        public Builder setCustomIssueFields(Map<String, Object> fields) {
            customIssueFields = fields == null ? null : new HashMap<>(fields);
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(this);
        }
    }
}
