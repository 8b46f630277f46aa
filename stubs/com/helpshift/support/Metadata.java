// Stand-in for the Helpshift SDK's Metadata: plain, local; not the real library.
package com.helpshift.support;

import java.util.HashMap;
import java.util.Map;

/** Custom metadata attached to a support issue, with optional tags. */
public class Metadata {

    final Map<String, Object> data;
    final String[] tags;

    public Metadata(Map<String, Object> data) {
        this(data, null);
    }

    public Metadata(Map<String, Object> data, String[] tags) {
        this.data = data == null ? new HashMap<>() : new HashMap<>(data);
        this.tags = tags == null ? new String[0] : tags.clone();
    }
}
