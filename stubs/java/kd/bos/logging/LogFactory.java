// Stand-in for the host platform: loggers, handed on to slf4j.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        Logger logger = LoggerFactory.getLogger(type);
        return new Log() {
            public void info(String message, Object... args) {
                logger.info(message, args);
            }

            public void warn(String message, Object... args) {
                logger.warn(message, args);
            }

            public void error(String message, Object... args) {
                logger.error(message, args);
            }
        };
    }
}
