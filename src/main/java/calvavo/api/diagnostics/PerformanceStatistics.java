/*
 * Wraps a PerformanceRecorder and forwards every call to it. The package-private constructor,
 * closeSource and checkThread keep creation and source-specific closing inside this package, while
 * close passes a null notification.
 */
package calvavo.api.diagnostics;

import java.util.Map;
import java.util.function.Supplier;

/** Public access to a performance recorder. */
public final class PerformanceStatistics implements AutoCloseable {
    private final PerformanceRecorder recorder;

    PerformanceStatistics(PerformanceRecorder recorder) { this.recorder = recorder; }

    public <T, E extends Throwable> T measure(
            Object source, String section, String operation, String category,
            Supplier<Map<String, Integer>> sizes, DiagnosticContext context, Work<T, E> work) throws E {
        // Any throwable from the recorder is rethrown unchanged. The cast to the type variable E
        // is erased, so it never fails here, and callers see a checked E without wrapping.
        try { return recorder.measure(source, section, category, operation, sizes, context, work); }
        catch (Throwable error) { @SuppressWarnings("unchecked") E typed = (E) error; throw typed; }
    }
    public void flush(Object source, String section) { recorder.flush(source, section); }
    public void reset() { recorder.reset(); }
    @Override
    public void close() { recorder.close(null); }
    void closeSource(Runnable notification) { recorder.close(notification); }
    void checkThread() { recorder.checkThread(); }

    @FunctionalInterface
    public interface Work<T, E extends Throwable> { T run() throws E; }
}
