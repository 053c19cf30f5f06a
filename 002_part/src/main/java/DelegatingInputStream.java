/*
 * Wraps another InputStream and passes single-byte read, mark, reset, available, close and
 * markSupported straight to it. Array reads and skip use InputStream's defaults, which call read()
 * once per byte.
 */
import java.io.IOException;
import java.io.InputStream;

class DelegatingInputStream extends InputStream {

    InputStream wrapped;

    DelegatingInputStream(InputStream wrapped) {
        this.wrapped = wrapped;
    }

    public int read() throws IOException {
        return wrapped.read();
    }

    public void mark(int x) {
        wrapped.mark(x);
    }
    public void reset() throws IOException {
        wrapped.reset();
    }
    public int available() throws IOException {
        return wrapped.available();
    }
    public void close() throws IOException {
        wrapped.close();
    }
    public boolean markSupported() {
        return wrapped.markSupported();
    }
}
