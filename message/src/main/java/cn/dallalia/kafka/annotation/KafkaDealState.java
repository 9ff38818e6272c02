package cn.dallalia.kafka.annotation;

/**
 * Result of a consumer group's handling, stored as its ordinal in event_consumer_group.state.
 * ackDeal deletes the state-0 rows, so FAIL must stay first.
 */
public enum KafkaDealState {
    FAIL,
    SUCCESS
}
