package cn.dallalia.kafka.storage.mapper;

import cn.dallalia.kafka.storage.entity.MessageEventEntery;
import cn.dallalia.kafka.store.RetryMessage;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
@Mapper
public interface IMessageEventEnteryMapper extends BaseMapper<MessageEventEntery> {
    /**
     * 获取topic前几条需要重试的数据
     **/
    List<RetryMessage> topsRetry(@Param("num") int num, @Param("nowDateTime") String now);

    /**
     * 获取未发送数量
     **/
    int countUnsend(@Param("consumerGroup") String consumerGroup, @Param("uuid") String uuid, @Param("topic") String topic, @Param("parentId") long parentId);
}
