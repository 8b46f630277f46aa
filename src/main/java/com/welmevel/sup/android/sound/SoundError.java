/*
 * Lists the kinds of sound failure, each paired with a fixed integer code from 0 to 7 that
 * getValue returns.
 */
package com.welmevel.sup.android.sound;

public enum SoundError {
    ALREADY_REGISTERED(0),
    NOT_FOUND(1),
    IS_NOT_REGISTERED(2),
    IS_NULL(3),
    DID_NOT_FINISH_SUCCESSFULLY(4),
    VOLUME_DATA_MALFORMED(5),
    PLAYER_INITIALIZATION_FAILED(6),
    PLAYER_ERROR(7);

    private final int value;

    SoundError(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
