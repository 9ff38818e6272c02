package cn.dallalia.kafka.annotation;

/**
 * Send state of an event_entry row, stored as its ordinal: READY (unsent) must stay first.
 */
public enum KafkaMessageState {
    READY,
    SUCCESS,
    FAIL
}
