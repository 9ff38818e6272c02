package cn.dallalia.kafka.annotation;

/**
 * Kind of message, stored as its ordinal in event_entry.event_type.
 */
public enum KafkaMessageType {
    EVENT
}
