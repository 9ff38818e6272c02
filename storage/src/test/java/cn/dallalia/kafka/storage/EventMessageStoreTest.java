/*
 * Exercises EventMessageStore through the real mappers in a Spring Boot context, checking each
 * outcome by reading the event_entry and consumer group rows back. Every test starts from empty
 * tables, so the row counts and get(0) reads see only the rows that test wrote. The helpers build
 * the stored JSON, query the due messages and fetch rows by uuid.
 */
package cn.dallalia.kafka.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.dallalia.kafka.annotation.KafkaAckType;
import cn.dallalia.kafka.annotation.KafkaDealState;
import cn.dallalia.kafka.annotation.KafkaMessageState;
import cn.dallalia.kafka.annotation.KafkaMessageType;
import cn.dallalia.kafka.storage.entity.MessageConsumerGroup;
import cn.dallalia.kafka.storage.entity.MessageEventEntery;
import cn.dallalia.kafka.storage.mapper.IMessageConsumerGroupMapper;
import cn.dallalia.kafka.storage.mapper.IMessageEventEnteryMapper;
import cn.dallalia.kafka.storage.service.EventMessageStore;
import cn.dallalia.kafka.store.RetryMessage;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class EventMessageStoreTest {
    private static final String TOPIC = "orders";

    private static final String GROUP = "billing";

    @SpringBootApplication
    static class TestApplication {
    }

    @Autowired
    private EventMessageStore store;

    @Autowired
    private IMessageEventEnteryMapper entryMapper;

    @Autowired
    private IMessageConsumerGroupMapper groupMapper;

    @BeforeEach
    void clearTables() {
        // An empty wrapper matches every row, so both tables are cleared before each test.
        entryMapper.delete(new QueryWrapper<>());
        groupMapper.delete(new QueryWrapper<>());
    }

    private void store(String uuid) {
        // The body carries the uuid_ and consumerGroup_ keys, which the asserts below show become
        // the row's uuid and consumer group.
        store.store(TOPIC, 3, KafkaMessageType.EVENT, KafkaAckType.AUTO,
                "{\"uuid_\":\"" + uuid + "\",\"consumerGroup_\":\"" + GROUP + "\"}");
    }

    private List<RetryMessage> due() {
        return entryMapper.topsRetry(10, LocalDateTime.now().toString());
    }

    private MessageEventEntery entry(String uuid) {
        return entryMapper.selectOne(new QueryWrapper<MessageEventEntery>().eq("uuid_", uuid));
    }

    private List<MessageConsumerGroup> groups() {
        return groupMapper.selectList(new QueryWrapper<>());
    }

    @Test
    void storeSavesADueReadyRowAndRejectsNonJson() {
        store("u1");

        // The table held nothing before this test, so index 0 is the row just stored.
        MessageEventEntery saved = entryMapper.selectList(new QueryWrapper<>()).get(0);
        assertEquals("u1", saved.getUuid_());
        assertEquals(GROUP, saved.getConsumerGroup_());
        assertEquals(KafkaMessageState.READY.ordinal(), saved.getState());
        RetryMessage due = due().get(0);
        assertEquals(List.of(TOPIC, "u1", GROUP), List.of(due.getTopic(), due.getUuid(), due.getConsumerGroup()));

        // Text that is not JSON is rejected, and the unchanged count of 1 shows no row was written
        // for it.
        assertThrows(IllegalArgumentException.class,
                () -> store.store(TOPIC, 3, KafkaMessageType.EVENT, KafkaAckType.AUTO, "not json"));
        assertEquals(1, entryMapper.selectCount(new QueryWrapper<>()));
    }

    @Test
    void sendStateRemovesSuccessAndDelaysFailure() {
        store("ok");
        store("bad");

        store.sendState(TOPIC, "ok", KafkaMessageState.SUCCESS);
        store.sendState(TOPIC, "bad", KafkaMessageState.FAIL);

        // Neither row is due any more: the SUCCESS one drops out, and the FAIL one is pushed to a
        // later nextSendTime.
        assertTrue(due().isEmpty());
        MessageEventEntery failed = entry("bad");
        assertEquals(KafkaMessageState.FAIL.ordinal(), failed.getState());
        // One failed send raises sendTimes from 0 to 1.
        assertEquals(1, failed.getSendTimes());
        assertTrue(failed.getNextSendTime().isAfter(LocalDateTime.now()));
    }

    @Test
    void retryMessageCopiesUpToMaxAckCountOnlyWhenNothingIsUnsent() {
        store("u1");
        // While u1 is still READY, the retry writes nothing: still one entry and no group row.
        store.retryMessage(7, "u1", TOPIC, GROUP, 0);
        assertEquals(1, entryMapper.selectCount(new QueryWrapper<>()));
        assertTrue(groups().isEmpty());

        store.sendState(TOPIC, "u1", KafkaMessageState.FAIL);
        // After FAIL, the retry adds a READY copy with a new uuid whose parentId is the original's
        // id, plus a FAIL group row at offset 7.
        store.retryMessage(7, "u1", TOPIC, GROUP, 0);
        MessageEventEntery original = entry("u1");
        MessageEventEntery copy = entryMapper.selectOne(new QueryWrapper<MessageEventEntery>().ne("uuid_", "u1"));
        assertEquals(original.getId(), copy.getParentId());
        assertNotEquals("u1", copy.getUuid_());
        assertEquals(GROUP, copy.getConsumerGroup_());
        assertEquals(KafkaMessageState.READY.ordinal(), copy.getState());
        MessageConsumerGroup group = groups().get(0);
        assertEquals(List.of("u1", GROUP, 7L, KafkaDealState.FAIL.ordinal()),
                List.of(group.getUuid_(), group.getConsumerGroup_(), group.getOffSet_(), group.getState()));

        // A second retry while the copy exists adds no entry, but it moves the same group row's
        // offset from 7 to 8.
        store.retryMessage(8, "u1", TOPIC, GROUP, 0);
        assertEquals(2, entryMapper.selectCount(new QueryWrapper<>()));
        assertEquals(8, groups().get(0).getOffSet_());
    }

    @Test
    void ackDealRecordsAutoSuccessAndDropsTheGroupFailure() {
        // An RPC acknowledgement writes no group row.
        store.ackDeal(TOPIC, 1, "u1", GROUP, KafkaAckType.RPC);
        assertTrue(groups().isEmpty());

        // An AUTO acknowledgement writes a SUCCESS group row holding the given offset, 1.
        store.ackDeal(TOPIC, 1, "u1", GROUP, KafkaAckType.AUTO);
        MessageConsumerGroup group = groups().get(0);
        assertEquals(List.of("u1", GROUP, 1L, KafkaDealState.SUCCESS.ordinal()),
                List.of(group.getUuid_(), group.getConsumerGroup_(), group.getOffSet_(), group.getState()));

        store("u2");
        store.sendState(TOPIC, "u2", KafkaMessageState.FAIL);
        // The retry of u2 adds a FAIL group row, so there are now two.
        store.retryMessage(2, "u2", TOPIC, GROUP, 3);
        assertEquals(2, groups().size());
        // An AUTO acknowledgement of u2 removes u2's FAIL group row, leaving only u1's SUCCESS
        // row.
        store.ackDeal(TOPIC, 3, "u2", GROUP, KafkaAckType.AUTO);
        assertEquals(List.of("u1"), groups().stream().map(MessageConsumerGroup::getUuid_).toList());
    }
}
