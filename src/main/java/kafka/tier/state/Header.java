package kafka.tier.state;

import org.apache.kafka.common.Uuid;

/** The tier state file's header: the topic id, as two longs. */
public record Header(Uuid topicId) {
    public static final int SIZE = 16;
}
