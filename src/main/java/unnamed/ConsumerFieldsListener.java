package unnamed;

/**
 * Receives the consumer fields JSON text fetched by InfoClient.fetchConsumerFields, or null when
 * the request failed.
 */
public interface ConsumerFieldsListener {
    void onResult(Object data);
}
