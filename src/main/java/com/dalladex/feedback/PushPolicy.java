/*
 * The two push modes, AUTO and MANUAL, that FeedbackType's pushPolicy takes.
 */
package com.dalladex.feedback;

public enum PushPolicy {
    AUTO,
    MANUAL
}
