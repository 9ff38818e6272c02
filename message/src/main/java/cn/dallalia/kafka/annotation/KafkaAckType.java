package cn.dallalia.kafka.annotation;

/**
 * How a consumer's success is acknowledged. Stored as its ordinal in event_entry.ack_type.
 */
public enum KafkaAckType {
    AUTO,
    RPC
}
