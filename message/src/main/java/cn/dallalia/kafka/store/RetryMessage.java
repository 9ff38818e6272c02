/*
 * Mutable holder for one due message, filled through its setters and read through its getters;
 * Example passes eventMessage to the handler and passes topic, uuid and consumerGroup to the store
 * calls.
 */
package cn.dallalia.kafka.store;

/**
 * A message due for (re)sending, as IMessageEventEnteryMapper.topsRetry reads it.
 */
public class RetryMessage {
    private String topic;

    private String uuid;

    /**
     * The storage tests show this equals the consumerGroup_ value inside the stored JSON body.
     */
    private String consumerGroup;

    private String eventMessage;

    public String getTopic() {
        return this.topic;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getConsumerGroup() {
        return this.consumerGroup;
    }

    public String getEventMessage() {
        return this.eventMessage;
    }

    public void setTopic(final String topic) {
        this.topic = topic;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public void setConsumerGroup(final String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public void setEventMessage(final String eventMessage) {
        this.eventMessage = eventMessage;
    }
}
