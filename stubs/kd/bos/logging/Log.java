/*
 * Stand-in for the platform interface of this name.
 */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);
}
