package com.synonex.filemaker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Binds one command name to a reflected method of a plugin instance.
 */
public class PluginCommandHandler {
    protected Method method = null;  // the method supporting this command
    protected String commandName = null; // used to distinguish multiple command names in the same method
    protected FileMakerPlugin plugin = null; // allows us to access the plugin's fields
    private boolean generic = false;

    public PluginCommandHandler(FileMakerPlugin plugin, String commandName, Method mthd) {
        method = mthd;
        this.commandName = commandName;
        this.plugin = plugin;
        try {
            // A method with more than one parameter is generic and receives the command name and
            // the argument from invokeWithName; invoke always passes one argument.
            if (method.getParameterTypes().length > 1) generic = true;
        } catch (Exception e) {
            System.out.println("Exception in " + this.toString() + ": " + e.getMessage());
        }
    }

    protected FileMakerPlugin getPlugin() {
        return plugin;
    }

    protected String getCommandPrefix() {
        if (plugin == null) {
            System.out.println(this.toString() + " asked for Command prefix but no plugin found.");
            return "";
        }
        try {
            // Reads a public field named JCPREFIX; a missing, inaccessible or non-String field
            // yields an empty prefix.
            return (String) plugin.getClass().getField("JCPREFIX").get(plugin);
        } catch (Exception e) {
            return "";
        }
    }

    public String invoke(String arg) throws InvocationTargetException, IllegalAccessException {
        return (String) method.invoke(plugin, (Object) arg);
    }

    public String invokeWithName(String cmdName, String arg) throws InvocationTargetException, IllegalAccessException {
        // if the method takes more than one parameter, the command is generic:
        // the handler's command name, with any prefix up to the first "-" stripped,
        // is passed along with the argument.  Otherwise only the argument is passed.

        if (generic) {
            String cmd = commandName;
            // Only the first "-" splits: "x-setvar" gives "setvar", "a-b-c" gives "b-c".
            int idx = commandName.indexOf("-");
            if (idx != -1)
                cmd = cmd.substring(idx + 1);
            return (String) method.invoke(plugin, cmd, arg);
        } else return (String) method.invoke(plugin, (Object) arg);
    }

    public boolean isGeneric() {
        return generic;
    }

    public String toString() {
        if (commandName != null)
            return "PluginCmdHandler:" + commandName + (generic ? " [Generic]" : "");
        return "PluginCmdHandler";
    }
}
