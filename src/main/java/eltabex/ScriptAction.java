/*
 * Turns a JavaScript file into a GUI action. The constructor evaluates the script once with an api
 * object bound, then reads the script's global plugin object for an optional name, description and
 * icon. Each activation calls plugin.action with the application as its argument.
 */
package eltabex;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.swing.ImageIcon;

import eltabex.gui.PyroGuiUtil;

import thunderheadeng.gui.guiAction;

public class ScriptAction extends guiAction {
    private static final long serialVersionUID = 2524544734108449800L;

    /**
     * Each action has its own engine, so every script keeps its own globals between calls.
     */
    private ScriptEngine d_engine = new ScriptEngineManager().getEngineByName("JavaScript");

    public ScriptAction(File file)
            throws FileNotFoundException, ScriptException, NoSuchMethodException {
        super(Intl.intl("Custom Action"), PyroGuiUtil.loadTeciIcon("right.gif"));

        // Bound before eval so that the script's top-level code can already use api.
        d_engine.put("api", new ScriptApiPlugin());

        FileInputStream stream = new FileInputStream(file);
        InputStreamReader fileReader = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(fileReader);

        d_engine.eval(reader);

        Bindings bindings = (Bindings) d_engine.get("plugin");
        if (bindings.containsKey("name")) {
            setName((String) bindings.get("name"));
        }

        if (bindings.containsKey("description")) {
            putValue(SHORT_DESCRIPTION, (String) bindings.get("description"));
        }

        if (bindings.containsKey("icon")) {
            String iconName = (String) bindings.get("icon");
            // The icon name is resolved against the script's folder: a script in plugins/ naming
            // icon run.gif loads plugins/run.gif.
            File iconFile = new File(file.getParentFile(), iconName);

            setIcon(new ImageIcon(iconFile.getAbsolutePath()));
        }
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            // plugin is looked up on every click, so the script may replace it after loading. Any
            // error from the script is printed and not thrown to the caller.
            Bindings bindings = (Bindings) d_engine.get("plugin");
            if (bindings != null && bindings.containsKey("action")) {
                ((Invocable) d_engine)
                        .invokeMethod(bindings, "action", EltaBex.getApp());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
