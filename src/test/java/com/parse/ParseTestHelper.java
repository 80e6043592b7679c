/*
 * Tears Parse down after a test. When destroy throws, the core plugins and the plugin registry are
 * reset directly instead.
 */
package com.parse;

/** Lets each test's new Application initialise Parse again. */
public class ParseTestHelper {
    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // the command cache never started its connectivity notifier: finish what destroy does
            ParseCorePlugins.getInstance().reset();
            ParsePlugins.reset();
        }
    }
}
