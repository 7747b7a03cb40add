// Stand-in for the platform's log factory: loggers that write through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps one java.util.logging logger per class; each call fills the {} placeholders left to right
 * from the arguments, and when no throwable is passed a trailing Throwable argument becomes the
 * logged exception. Placeholders left over stay literal.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    private static final class JulLog implements Log {
        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        private void log(Level level, String format, Object[] args, Throwable t) {
            if (!logger.isLoggable(level)) {
                return;
            }
            int n = args == null ? 0 : args.length;
            if (t == null && n > 0 && args[n - 1] instanceof Throwable) {
                t = (Throwable) args[n - 1];
                n--;
            }
            StringBuilder sb = new StringBuilder();
            String text = String.valueOf(format);
            int from = 0;
            int i = 0;
            int at;
            while (i < n && (at = text.indexOf("{}", from)) >= 0) {
                sb.append(text, from, at).append(args[i++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            logger.logp(level, logger.getName(), null, sb.toString(), t);
        }

        public void debug(String msg) {
            log(Level.FINE, msg, null, null);
        }

        public void debug(String format, Object... args) {
            log(Level.FINE, format, args, null);
        }

        public void info(String format, Object... args) {
            log(Level.INFO, format, args, null);
        }

        public void warn(String msg) {
            log(Level.WARNING, msg, null, null);
        }

        public void warn(String msg, Throwable t) {
            log(Level.WARNING, msg, null, t);
        }

        public void warn(String format, Object... args) {
            log(Level.WARNING, format, args, null);
        }

        public void warn(Throwable t) {
            log(Level.WARNING, String.valueOf(t), null, t);
        }

        public void error(String msg) {
            log(Level.SEVERE, msg, null, null);
        }

        public void error(Throwable t) {
            log(Level.SEVERE, String.valueOf(t), null, t);
        }
    }
}
