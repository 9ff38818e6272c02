/*
 * Keeps one row per message uuid and consumer group, recording how that group handled the message:
 * the offset, the outcome as a KafkaDealState ordinal, the last handling time and when the message
 * is next due. ack fills a new row for a success, and fail fills one for a failure with a retry
 * time given by the caller. The store service calls these before inserting a new row and otherwise
 * changes an existing row through setters. The version field is the MyBatis-Plus optimistic lock,
 * so an update by id applies only while the stored version still matches.
 */
package cn.dallalia.kafka.storage.entity;

import cn.dallalia.kafka.annotation.KafkaDealState;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;

import java.time.LocalDateTime;

/**
 * topic与接收者之间的消费情况的相关
 **/
@TableName(value = "event_consumer_group", autoResultMap = true)
public class MessageConsumerGroup {
    /**
     * Auto-increment key assigned by the database on insert; it stays null on a new object until
     * then, and updateById depends on it.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /**
     * version
     **/
    @Version
    private long version;

    /**
     * 唯一标识码
     **/
    @TableField("uuid_")
    private String uuid_;

    /**
     * 事件处理的结果
     **/
    private int state;

    /**
     * 消息偏移量
     **/
    @TableField("off_set_")
    private long offSet_;

    /**
     * 接受消息的consumerGroup
     **/
    @TableField("consumer_group_")
    private String consumerGroup_;

    /**
     * 最近处理时间
     **/
    private LocalDateTime lastDealTime;

    /**
     * 下一次重试的时间
     **/
    protected LocalDateTime nextSendTime;

    /**
     * Marks the group's handling as successful; the next due time is set to now because nothing is
     * waiting to be retried.
     */
    public void ack(long offSet, String uuid, String consumerGroup) {
        this.offSet_ = offSet;
        this.uuid_ = uuid;
        this.consumerGroup_ = consumerGroup;
        this.lastDealTime = LocalDateTime.now();
        this.nextSendTime = LocalDateTime.now();
        this.state = KafkaDealState.SUCCESS.ordinal();
    }

    /**
     * Records a failed handling; unlike ack, the due time comes from the caller, and the store
     * service passes the next send time of the message entry.
     */
    public void fail(long offSet, String uuid, String consumerGroup, LocalDateTime nextSendTime) {
        this.uuid_ = uuid;
        this.offSet_ = offSet;
        this.consumerGroup_ = consumerGroup;
        this.lastDealTime = LocalDateTime.now();
        this.state = KafkaDealState.FAIL.ordinal();
        this.nextSendTime = nextSendTime;
    }

    public Long getId() {
        return this.id;
    }

    public long getVersion() {
        return this.version;
    }

    public String getUuid_() {
        return this.uuid_;
    }

    public int getState() {
        return this.state;
    }

    public long getOffSet_() {
        return this.offSet_;
    }

    public String getConsumerGroup_() {
        return this.consumerGroup_;
    }

    public LocalDateTime getLastDealTime() {
        return this.lastDealTime;
    }

    public LocalDateTime getNextSendTime() {
        return this.nextSendTime;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setVersion(final long version) {
        this.version = version;
    }

    public void setUuid_(final String uuid_) {
        this.uuid_ = uuid_;
    }

    public void setState(final int state) {
        this.state = state;
    }

    public void setOffSet_(final long offSet_) {
        this.offSet_ = offSet_;
    }

    public void setConsumerGroup_(final String consumerGroup_) {
        this.consumerGroup_ = consumerGroup_;
    }

    public void setLastDealTime(final LocalDateTime lastDealTime) {
        this.lastDealTime = lastDealTime;
    }

    public void setNextSendTime(final LocalDateTime nextSendTime) {
        this.nextSendTime = nextSendTime;
    }
}
