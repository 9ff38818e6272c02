package cn.dallalia.kafka.message;

/**
 * 事件消息处理器
 *
 * @param <T> 消息体类型
 */
@FunctionalInterface
public interface EventMessageHandler<T> {

	/**
	 * Declares Throwable, so callers must handle any failure, including Errors.
	 */
	void handle(T messageBody) throws Throwable;
}
