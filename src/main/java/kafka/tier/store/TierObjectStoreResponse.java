/*
 * Hands a backend's object stream to the caller, who owns it; closing the response, for example in
 * try-with-resources, closes that stream.
 */
package kafka.tier.store;

import java.io.IOException;
import java.io.InputStream;

public record TierObjectStoreResponse(InputStream inputStream) implements AutoCloseable {
    public InputStream getInputStream() {
        return inputStream;
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }
}
