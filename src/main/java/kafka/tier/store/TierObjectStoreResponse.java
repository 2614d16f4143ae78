package kafka.tier.store;

import java.io.IOException;
import java.io.InputStream;

public class TierObjectStoreResponse implements AutoCloseable {
    private final InputStream inputStream;

    public TierObjectStoreResponse(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
