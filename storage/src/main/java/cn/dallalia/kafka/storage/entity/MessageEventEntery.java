/*
 * Persists an outgoing message as a row holding its topic, raw JSON body, type and ack policy as
 * enum ordinals, send state, send count and the time it is next due. created builds a new row from
 * the message, and modified records each send attempt and pushes the due time back on a cubic
 * scale. retry turns a loaded row into a fresh copy to be inserted, linked to the first row
 * through parentId. MyBatis-Plus fills the audit columns on insert and update, and the version
 * column serves as its optimistic lock.
 */
package cn.dallalia.kafka.storage.entity;

import cn.dallalia.kafka.annotation.KafkaAckType;
import cn.dallalia.kafka.annotation.KafkaMessageState;
import cn.dallalia.kafka.annotation.KafkaMessageType;
import cn.dallalia.kafka.utils.json.JsonHelper;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.UUID;

/**
 * 消息队列的消息的实体,用于保存发送消息
 **/
@TableName(value = "event_entry", autoResultMap = true)
public class MessageEventEntery implements Serializable {

    /**
     * Database-generated key; retry clears it so that the following insert creates a new row
     * instead of overwriting this one.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * 唯一标识码
     **/
    @TableField("uuid_")
    private String uuid_;

    /**
     * 父级事件id
     **/
    private long parentId;

    /**
     * 事件内容
     **/
    private String eventMessage;

    /**
     * 事件类型
     **/
    private int eventType;

    /**
     * ack策略
     **/
    private int ackType;

    /**
     * 主题
     **/
    private String topic;

    /**
     * 发送次数
     **/
    private int sendTimes;

    /**
     * 重试次数
     **/
    private int retries;

    /**
     * 发送状态
     **/
    private int state;

    /**
     * 接受消息的consumerGroup
     **/
    @TableField("consumer_group_")
    private String consumerGroup_;

    /**
     * 下一次重试的时间
     **/
    private LocalDateTime nextSendTime;

    /**
     * 创建数据的用户
     */
    @TableField(value = "created_by", fill = FieldFill.INSERT)
    private Long createdBy;

    /**
     * 当前数据创建的时间
     */
    @TableField(value = "created_time", fill = FieldFill.INSERT)
    private LocalDateTime createdTime;

    /**
     * 上次更新的用户
     */
    @TableField(value = "last_modified_by", fill = FieldFill.INSERT_UPDATE)
    private Long lastModifiedBy;

    /**
     * 上次更新的时间
     */
    @TableField(value = "last_modified_time", fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime lastModifiedTime;

    /**
     * 版本
     **/
    @TableField("version")
    @Version
    private long version;

    /**
     * Fills a new, unsaved row; the uuid and consumer group are not passed in but read from the
     * JSON message itself under the keys uuid_ and consumerGroup_, and a missing key leaves the
     * field null.
     */
    public void created(String topic, int retries, KafkaMessageType type, KafkaAckType ackType, String message) {
        this.topic = topic;
        this.retries = retries;
        this.uuid_ = value("uuid_", message);
        this.consumerGroup_ = value("consumerGroup_", message);
        this.eventMessage = message;
        this.eventType = type.ordinal();
        this.ackType = ackType.ordinal();
        this.sendTimes = 0;
        this.retries = retries;
        this.state = KafkaMessageState.READY.ordinal();
        this.createdTime = LocalDateTime.now();
        // Set three seconds in the past so the new row already counts as due when compared with
        // the current time.
        this.nextSendTime = LocalDateTime.now().minusSeconds(3);
    }

    /**
     * Parses the whole message into a map and returns the top-level entry for key as text; a
     * number such as 42 comes back as "42", and an absent or null entry gives null.
     */
    private static String value(String key, String message) {
        Map<String, Object> map = JsonHelper.resolve(message, Map.class);
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 修改状态
     **/
    public void modified(KafkaMessageState state) {
        // Each call counts as one send attempt, whatever the new state, and delays the next
        // attempt by sendTimes cubed minutes: after the first call sendTimes is 1 and the wait is
        // 1 minute, after the second 8 minutes, after the third 27.
        this.state = state.ordinal();
        this.sendTimes++;
        nextSendTime = LocalDateTime.now().plusMinutes((long) Math.pow(sendTimes, 3.0));
    }

    /**
     * 消息更新
     **/
    public void retry(String consumerGroup, long count) {
        // A parentId of 0 marks the first row of a chain; copying its id here makes every later
        // copy, including copies of copies, point back to that first row, since a parentId that is
        // already set is left unchanged.
        if (this.parentId == 0) {
            this.parentId = this.id;
        }
        this.id = null;
        // The copy needs its own uuid so it can be found and acknowledged apart from the row it
        // came from.
        this.setUuid_(UUID.randomUUID().toString());
        this.sendTimes = 0;
        // count is the number of copies that already exist, so the first copy waits 1 minute, the
        // second 8 and the third 27.
        this.nextSendTime = LocalDateTime.now().plusMinutes((long) Math.pow(count + 1, 3.0));
        // The copy starts as a new row, so the optimistic-lock version and the send state are
        // reset along with the send count.
        this.setVersion(0);
        this.state = KafkaMessageState.READY.ordinal();
        this.consumerGroup_ = consumerGroup;
    }

    public Long getId() {
        return this.id;
    }

    public String getUuid_() {
        return this.uuid_;
    }

    public long getParentId() {
        return this.parentId;
    }

    public String getEventMessage() {
        return this.eventMessage;
    }

    public int getEventType() {
        return this.eventType;
    }

    public int getAckType() {
        return this.ackType;
    }

    public String getTopic() {
        return this.topic;
    }

    public int getSendTimes() {
        return this.sendTimes;
    }

    public int getRetries() {
        return this.retries;
    }

    public int getState() {
        return this.state;
    }

    public String getConsumerGroup_() {
        return this.consumerGroup_;
    }

    public LocalDateTime getNextSendTime() {
        return this.nextSendTime;
    }

    public Long getCreatedBy() {
        return this.createdBy;
    }

    public LocalDateTime getCreatedTime() {
        return this.createdTime;
    }

    public Long getLastModifiedBy() {
        return this.lastModifiedBy;
    }

    public LocalDateTime getLastModifiedTime() {
        return this.lastModifiedTime;
    }

    public long getVersion() {
        return this.version;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setUuid_(final String uuid_) {
        this.uuid_ = uuid_;
    }

    public void setParentId(final long parentId) {
        this.parentId = parentId;
    }

    public void setEventMessage(final String eventMessage) {
        this.eventMessage = eventMessage;
    }

    public void setEventType(final int eventType) {
        this.eventType = eventType;
    }

    public void setAckType(final int ackType) {
        this.ackType = ackType;
    }

    public void setTopic(final String topic) {
        this.topic = topic;
    }

    public void setSendTimes(final int sendTimes) {
        this.sendTimes = sendTimes;
    }

    public void setRetries(final int retries) {
        this.retries = retries;
    }

    public void setState(final int state) {
        this.state = state;
    }

    public void setConsumerGroup_(final String consumerGroup_) {
        this.consumerGroup_ = consumerGroup_;
    }

    public void setNextSendTime(final LocalDateTime nextSendTime) {
        this.nextSendTime = nextSendTime;
    }

    public void setCreatedBy(final Long createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedTime(final LocalDateTime createdTime) {
        this.createdTime = createdTime;
    }

    public void setLastModifiedBy(final Long lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public void setLastModifiedTime(final LocalDateTime lastModifiedTime) {
        this.lastModifiedTime = lastModifiedTime;
    }

    public void setVersion(final long version) {
        this.version = version;
    }
}
