package cn.dallalia.kafka.storage.mapper;

import cn.dallalia.kafka.storage.entity.MessageConsumerGroup;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

/**
 * MyBatis-Plus mapper giving the generic insert, select, update and delete operations on the
 * consumer group table.
 */
@Repository
@Mapper
public interface IMessageConsumerGroupMapper extends BaseMapper<MessageConsumerGroup> {
}
