/*
 * Holds the options for a cluster cast: the JGroups response mode, a timeout and an anycast flag.
 * Both constructors overwrite the mode and the timeout, so only useAnyCast ever keeps its default,
 * false.
 */
package com.lanbelor.jgroups.intergation.cluster.msg;

import org.jgroups.blocks.ResponseMode;

public class MessageCast {

    private ResponseMode mode = ResponseMode.GET_ALL;
    private int timout = 100;
    private boolean useAnyCast = false;

    public MessageCast(ResponseMode mode, int timout) {
        this.mode = mode;
        this.timout = timout;
    }

    public MessageCast(ResponseMode mode, int timout, boolean useAnyCast) {
        this.mode = mode;
        this.timout = timout;
        this.useAnyCast = useAnyCast;
    }

    public ResponseMode getMode() {
        return mode;
    }

    public int getTimout() {
        return timout;
    }

    public boolean isUseAnyCast() {
        return useAnyCast;
    }

}
