/*
 * Runs once at startup as a demo of the storage library: each JSON argument after the topic is
 * saved as a message on that topic, then the due messages are read back and each body is passed to
 * a local handler. A handled message is marked SUCCESS and acknowledged, and a failed one is
 * marked FAIL and queued for retry. Both tables are then printed, with the stored state ordinals
 * turned back into enum names.
 */
package cn.dallalia.kafka;

import cn.dallalia.kafka.annotation.KafkaAckType;
import cn.dallalia.kafka.annotation.KafkaDealState;
import cn.dallalia.kafka.annotation.KafkaMessageState;
import cn.dallalia.kafka.annotation.KafkaMessageType;
import cn.dallalia.kafka.message.EventMessageHandler;
import cn.dallalia.kafka.storage.entity.MessageConsumerGroup;
import cn.dallalia.kafka.storage.entity.MessageEventEntery;
import cn.dallalia.kafka.storage.mapper.IMessageConsumerGroupMapper;
import cn.dallalia.kafka.storage.mapper.IMessageEventEnteryMapper;
import cn.dallalia.kafka.storage.service.EventMessageStore;
import cn.dallalia.kafka.store.RetryMessage;
import cn.dallalia.kafka.utils.json.JsonHelper;

import java.time.LocalDateTime;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Plays the application around the library: stores each JSON message on TOPIC, takes the due
 * messages, hands each body to the application's handler and records the outcome.
 * Usage: java -jar example/target/example.jar TOPIC JSON...
 */
@SpringBootApplication
public class Example implements CommandLineRunner {
    @Autowired
    private EventMessageStore store;

    @Autowired
    private IMessageEventEnteryMapper entryMapper;

    @Autowired
    private IMessageConsumerGroupMapper groupMapper;

    public static void main(String[] args) {
        SpringApplication.run(Example.class, args);
    }

    @Override
    public void run(String... args) {
        // With no arguments there is no topic, so only the usage text is printed; with just a
        // topic nothing is stored, but rows already due are still handled.
        if (args.length < 1) {
            System.out.println("usage: java -jar example/target/example.jar TOPIC JSON...");
            return;
        }
        for (int i = 1; i < args.length; i++) {
            store.store(args[0], 3, KafkaMessageType.EVENT, KafkaAckType.AUTO, args[i]);
        }
        // The application's business handler: a body with a "fail" key fails.
        EventMessageHandler<String> handler = body -> {
            // A body that is JSON but not an object, such as an array, makes resolve throw
            // IllegalArgumentException, which the loop treats as a failure just like a fail key.
            if (JsonHelper.resolve(body, Map.class).containsKey("fail")) {
                throw new IllegalStateException("the body asks to fail");
            }
        };
        // A local counter, not a broker offset: the first due message gets offset 1 and the third
        // gets 3, and this is the value ackDeal and retryMessage record on the consumer group row.
        long offset = 0;
        // The current time is passed as its ISO-8601 text, and only rows due by then are returned.
        for (RetryMessage message : entryMapper.topsRetry(100, LocalDateTime.now().toString())) {
            offset++;
            try {
                handler.handle(message.getEventMessage());
                store.sendState(message.getTopic(), message.getUuid(), KafkaMessageState.SUCCESS);
                store.ackDeal(message.getTopic(), offset, message.getUuid(), message.getConsumerGroup(), KafkaAckType.AUTO);
                System.out.println("handled " + message.getUuid() + " on " + message.getTopic());
            } catch (Throwable e) {
                // FAIL must be set before retryMessage, because the tests show that retryMessage
                // adds neither a copy nor a group row while the entry is still READY. The FAIL
                // state also moves nextSendTime into the future.
                store.sendState(message.getTopic(), message.getUuid(), KafkaMessageState.FAIL);
                store.retryMessage(offset, message.getUuid(), message.getTopic(), message.getConsumerGroup(), 3);
                System.out.println("retried " + message.getUuid() + " on " + message.getTopic() + ": " + e.getMessage());
            }
        }
        System.out.println("event_entry:");
        for (MessageEventEntery row : entryMapper.selectList(null)) {
            System.out.printf("  id=%d uuid_=%s parentId=%d topic=%s group=%s state=%s sendTimes=%d nextSendTime=%s%n",
                    row.getId(), row.getUuid_(), row.getParentId(), row.getTopic(), row.getConsumerGroup_(),
                    KafkaMessageState.values()[row.getState()], row.getSendTimes(), row.getNextSendTime());
        }
        System.out.println("event_consumer_group:");
        for (MessageConsumerGroup row : groupMapper.selectList(null)) {
            System.out.printf("  id=%d uuid_=%s group=%s offset=%d state=%s nextSendTime=%s%n",
                    row.getId(), row.getUuid_(), row.getConsumerGroup_(), row.getOffSet_(),
                    KafkaDealState.values()[row.getState()], row.getNextSendTime());
        }
    }
}
