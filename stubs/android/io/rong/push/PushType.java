// Part of the replacement of the RongCloud IM kit: where a push came from.
package io.rong.push;

public enum PushType {
    RONG
}
