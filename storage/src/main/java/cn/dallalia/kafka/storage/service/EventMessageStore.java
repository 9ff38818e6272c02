/*
 * Records the life of a message in two tables: store inserts it when it is produced and sendState
 * updates it after each send. ackDeal records a consumer group's successful handling, while
 * retryMessage schedules a new copy of the message and marks that group's handling as failed. Rows
 * are looked up by uuid together with topic or consumer group, taking the first match. Updates go
 * through updateById, so the entity's version column acts as an optimistic lock.
 */
package cn.dallalia.kafka.storage.service;

import cn.dallalia.kafka.annotation.KafkaAckType;
import cn.dallalia.kafka.annotation.KafkaDealState;
import cn.dallalia.kafka.annotation.KafkaMessageState;
import cn.dallalia.kafka.annotation.KafkaMessageType;
import cn.dallalia.kafka.storage.entity.MessageConsumerGroup;
import cn.dallalia.kafka.storage.entity.MessageEventEntery;
import cn.dallalia.kafka.storage.mapper.IMessageConsumerGroupMapper;
import cn.dallalia.kafka.storage.mapper.IMessageEventEnteryMapper;
import cn.dallalia.kafka.store.AbstractMessageStore;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 消息的存取
 */
@Component
public class EventMessageStore extends AbstractMessageStore {
    @Autowired
    private IMessageEventEnteryMapper iMessageEventEnteryMapper;

    @Autowired
    private IMessageConsumerGroupMapper consumerGroupMapper;

    public void store(String topic, int retries, KafkaMessageType type, KafkaAckType ackType, String message) {
        MessageEventEntery entery = new MessageEventEntery();
        entery.created(topic, retries, type, ackType, message);
        iMessageEventEnteryMapper.insert(entery);
    }

    @Override
    public void sendState(String topic, String uuid, KafkaMessageState state) {
        // Takes the first row for this topic and uuid; an unknown uuid is silently ignored.
        MessageEventEntery entery = iMessageEventEnteryMapper.selectOne(new QueryWrapper<MessageEventEntery>().eq("topic", topic).eq("uuid_", uuid).last(" limit 0,1"));
        if (entery != null) {
            entery.modified(state);
            iMessageEventEnteryMapper.updateById(entery);
        }
    }

    /**
     * 重试消息
     *
     * @param offSet
     * @param uuid
     * @param topic
     * @param consumerGroup
     * @param maxAckCount
     */
    public void retryMessage(long offSet, String uuid, String topic, String consumerGroup, long maxAckCount) {
        // Nothing happens if no row matches, or while the mapper still reports unsent rows for
        // this group, uuid, topic and parent.
        MessageEventEntery entery = iMessageEventEnteryMapper.selectOne(new QueryWrapper<MessageEventEntery>().eq("uuid_", uuid).eq("topic", topic).last(" limit 0,1"));
        if (entery != null) {
            long unSendCount = countUnSend(consumerGroup, uuid, topic, entery.getParentId());
            System.out.println(unSendCount);
            if (entery != null && unSendCount <= 0) { //没有未发送的消息时才重试
                // Counts the copies already made from this row for the group, using the row's id
                // before retry replaces it; retry then uses this count to choose the delay.
                long count = iMessageEventEnteryMapper.selectCount(new QueryWrapper<MessageEventEntery>().eq("parent_id", entery.getId()).eq("consumer_group_", consumerGroup));
                // The bound is inclusive: with maxAckCount 2, counts of 0, 1 and 2 all pass, so a
                // third copy can still be made.
                if (count <= maxAckCount) { //在范围内的话
                    entery.retry(consumerGroup, count);
                    iMessageEventEnteryMapper.insert(entery);
                }

                // The consumer group row is written even when no copy was made; its due time is
                // then the row's existing nextSendTime rather than a new one.
                MessageConsumerGroup group = consumerGroupMapper.selectOne(new QueryWrapper<MessageConsumerGroup>().eq("uuid_", uuid).eq("consumer_group_", consumerGroup).last("limit 0,1"));
                if (group == null) {
                    group = new MessageConsumerGroup();
                    group.fail(offSet, uuid, consumerGroup, entery.getNextSendTime());
                    consumerGroupMapper.insert(group);
                } else {
                    // An existing row keeps its state and last handling time; only the offset and
                    // due time change.
                    group.setOffSet_(offSet);
                    group.setNextSendTime(entery.getNextSendTime());
                    consumerGroupMapper.updateById(group);
                }
            }
        }
    }

    /**
     * 统计剩下多少需要发送的
     *
     * @param consumerGroup
     * @return
     */
    private int countUnSend(String consumerGroup, String uuid, String topic, long parentId) {
        return iMessageEventEnteryMapper.countUnsend(consumerGroup, uuid, topic, parentId);
    }

    /**
     * 消费者处理成功之后
     *
     * @param offSet        消息的偏移量
     * @param uuid          唯一标识符
     * @param consumerGroup 接受消息的消费者组
     */
    public void ackDeal(String topic, long offSet, String uuid, String consumerGroup, KafkaAckType ackType) {
        // Only the AUTO policy writes a success record, either creating it with ack or moving the
        // offset and due time on an existing row whose state is left as it was; the RPC branch
        // does nothing. For every policy the FAIL rows of this uuid and group are then deleted, so
        // a failure recorded by retryMessage is cleared once the message is acknowledged.
        if (KafkaAckType.AUTO.equals(ackType)) {
            MessageConsumerGroup group = consumerGroupMapper.selectOne(new QueryWrapper<MessageConsumerGroup>().eq("uuid_", uuid).eq("consumer_group_", consumerGroup).last("limit 0,1"));
            if (group == null) {
                group = new MessageConsumerGroup();
                group.ack(offSet, uuid, consumerGroup);
                consumerGroupMapper.insert(group);
            } else {
                group.setOffSet_(offSet);
                group.setNextSendTime(LocalDateTime.now());
                consumerGroupMapper.updateById(group);
            }
        } else if (KafkaAckType.RPC.equals(ackType)) {

        }

        //删除该消费者组下状态为FAIL的记录
        consumerGroupMapper.delete(new QueryWrapper<MessageConsumerGroup>().eq("uuid_", uuid).eq("consumer_group_", consumerGroup).eq("state", KafkaDealState.FAIL.ordinal()));
    }
}
