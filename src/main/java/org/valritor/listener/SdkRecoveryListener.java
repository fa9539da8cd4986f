/*
 * Logs at info level when RabbitMQ automatic recovery of a connection or channel starts and when
 * it completes, printing the recovering object's string form.
 */
package org.valritor.listener;

import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdkRecoveryListener implements RecoveryListener {

    private static final Logger logger = LoggerFactory.getLogger(SdkRecoveryListener.class);

    /**
     * Invoked by the client before recovery begins; it changes no state.
     */
    @Override
    public void handleRecoveryStarted(Recoverable recoverable) {
        logger.info("Channel recovery started for: {}", recoverable);
    }

    @Override
    public void handleRecovery(Recoverable recoverable) {
        logger.info("Channel recovered: {}", recoverable);
    }
}
