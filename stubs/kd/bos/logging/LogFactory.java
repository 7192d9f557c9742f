/*
 * Stand-in for the platform class of this name: hands the log on to SLF4J, which formats the {}
 * placeholders.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = LoggerFactory.getLogger(clazz);
        return logger::info;
    }
}
