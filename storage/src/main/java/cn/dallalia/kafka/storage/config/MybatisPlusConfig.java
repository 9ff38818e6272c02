/*
 * Registers one MyBatis-Plus interceptor bean that carries the optimistic-lock inner interceptor.
 */
package cn.dallalia.kafka.storage.config;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.OptimisticLockerInnerInterceptor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Both entities carry @Version: updateById needs the optimistic-lock interceptor.
 */
@Configuration
public class MybatisPlusConfig {
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // With it, an update by id on a versioned entity matches the version in its WHERE clause
        // and increments it. A stale version updates no row.
        interceptor.addInnerInterceptor(new OptimisticLockerInnerInterceptor());
        return interceptor;
    }
}
