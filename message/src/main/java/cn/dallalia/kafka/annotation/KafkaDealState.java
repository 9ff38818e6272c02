package cn.dallalia.kafka.annotation;

/**
 * Result of a consumer group's handling, stored as its ordinal in event_consumer_group.state,
 * so the order of the constants is part of the stored data.
 */
public enum KafkaDealState {
    FAIL,
    SUCCESS
}
