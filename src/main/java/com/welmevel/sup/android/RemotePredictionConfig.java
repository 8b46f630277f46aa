package com.welmevel.sup.android;

/**
 * One entry of the remote prediction config map: the remote config key to read, the analytics
 * event to log when it holds, and the key's type.
 */
public class RemotePredictionConfig {
    private String name;
    private String event;
    private String type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "RemotePredictionConfig{name='" + name + "', event='" + event + "', type='" + type + "'}";
    }
}
