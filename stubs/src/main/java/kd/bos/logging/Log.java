// Stand-in for the platform's logger interface: debug/info/warn/error with SLF4J-style {} placeholders.
package kd.bos.logging;

public interface Log {

    void debug(String msg);

    void debug(String format, Object... args);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(String msg, Throwable t);

    void warn(String format, Object... args);

    void warn(Throwable t);

    void error(String msg);

    void error(Throwable t);
}
