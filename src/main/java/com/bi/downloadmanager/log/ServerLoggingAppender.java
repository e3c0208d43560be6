/*
 * A Log4j2 appender, declared as a plugin so it can be named in the XML configuration, that
 * forwards every formatted log event to a UserActionLogger. Log4j2 builds it through
 * createWithXMLConfig, which fills in a default pattern layout if none is given. The factory also
 * creates a UserActionLogger and wires logEventConsumer to that logger's logEvent. append then
 * formats each event with the layout and hands the text to the consumer. Failures are swallowed
 * because the factory enables ignoreExceptions.
 */
package com.bi.downloadmanager.log;

import com.bi.common.utils.DI;

import java.io.Serializable;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.AppenderLoggingException;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

@Plugin(name = "ServerLoggingAppender", category = "core", elementType = "appender", printObject = true)
public class ServerLoggingAppender extends AbstractAppender {

    /**
     * Receives every formatted message; createWithXMLConfig points it at
     * UserActionLogger.logEvent.
     */
    Consumer<String> logEventConsumer;
    // Lock and Accessor to get access to this appender from different threads
    private final ReentrantReadWriteLock threadSafeAccessLock = new ReentrantReadWriteLock();
    /**
     * Only the read lock is taken, so append calls from different threads do not block each other.
     */
    private final Lock threadSafeAccessReadLock = threadSafeAccessLock.readLock();

    protected ServerLoggingAppender(String name, Filter filter, Layout<? extends Serializable> layout) {
        super(name, filter, layout);
    }

    protected ServerLoggingAppender(String name, Filter filter, Layout<? extends Serializable> layout,
                                    boolean ignoreExceptions) {
        super(name, filter, layout, ignoreExceptions);
    }

    /**
     * This method will be used by Log4j2's XML parser to inject the UserActionLogger-Implementation
     *
     * @param name        The name of the appender.
     * @param layout      The layout to use to format the event.
     * @param filter      The Filter to associate with the Appender.
     * @param otherAttribute just for demo, not used in here
     *
     * @return The ServerLoggingAppender.
     */
    @PluginFactory
    public static ServerLoggingAppender createWithXMLConfig(@PluginAttribute("name") String name,
                                                            @PluginElement("Layout") Layout<? extends Serializable> layout,
                                                            @PluginElement("Filter") final Filter filter,
                                                            @PluginAttribute("otherAttribute") String otherAttribute) {
        Layout<? extends Serializable> effectiveLayout = layout;
        // Without a name, an error is logged and no appender is created.
        if (name == null) {
            LOGGER.error("No name provided for MyCustomAppenderImp");
            return null;
        }
        // Falls back to Log4j2's default pattern layout, so append always has a layout to format
        // with.
        if (effectiveLayout == null) {
            effectiveLayout = PatternLayout.createDefaultLayout();
        }
        // The logger is created with new and then passed to DI.configureInstanceForClass before
        // use. The appender keeps only a method reference to its logEvent.
        UserActionLogger userActionLogger = new UserActionLogger();
        DI.configureInstanceForClass(userActionLogger, UserActionLogger.class);
        // ignoreExceptions is true, so exceptions from the layout or the consumer are dropped in
        // append rather than rethrown.
        ServerLoggingAppender serverLoggingAppender = new ServerLoggingAppender(name, filter, effectiveLayout, true);
        serverLoggingAppender.logEventConsumer = userActionLogger::logEvent;
        return serverLoggingAppender;
    }

    @Override
    public void append(LogEvent event) {
        threadSafeAccessReadLock.lock();
        try {
            // String.valueOf turns a null serialized form into the text "null" instead of failing,
            // and the consumer then queues that text.
            final String formatedLogMessage = String.valueOf(this.getLayout().toSerializable(event));
            logEventConsumer.accept(formatedLogMessage);
        } catch (final Exception ex) {
            // An exception is wrapped in AppenderLoggingException only when the appender was built
            // not to ignore exceptions.
            if (!ignoreExceptions()) {
                throw new AppenderLoggingException(ex);
            }
        } finally {
            threadSafeAccessReadLock.unlock();
        }
    }
}
