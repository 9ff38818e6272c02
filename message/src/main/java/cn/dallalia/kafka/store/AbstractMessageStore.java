package cn.dallalia.kafka.store;

import cn.dallalia.kafka.annotation.KafkaMessageState;

/**
 * Storage of the messages a producer sends.
 */
public abstract class AbstractMessageStore {

    /**
     * Records the outcome of sending the message uuid on topic.
     */
    public abstract void sendState(String topic, String uuid, KafkaMessageState state);
}
