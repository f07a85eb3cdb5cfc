// Stands in for the RenderScript runtime's script loading (android.renderscript.ScriptC): the raw
// resource of a script names the JVM class that runs it, which is loaded and made here.
package com.prilalio.shadows;

import android.content.res.Resources;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

@Implements(ScriptC.class)
public class ShadowScriptC extends ShadowScript {
    @RealObject
    private ScriptC realScript;

    @Implementation
    protected void __constructor__(RenderScript rs, Resources resources, int resourceID) {
        String name = null;
        try (InputStream in = resources.openRawResource(resourceID)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while (name == null && (line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    name = line;
                }
            }
        } catch (IOException e) {
            throw new Resources.NotFoundException(e.toString());
        }
        if (name == null) {
            throw new RSRuntimeException("Loading of ScriptC script failed.");
        }
        try {
            Class<?> c = Class.forName(name, true, realScript.getClass().getClassLoader());
            load(c.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new RSRuntimeException("Loading of ScriptC script failed: " + e);
        }
        // Every script gets the same id, 1, where the runtime gives each its own; an id of 0 would
        // make BaseObj refuse the object.
        ReflectionHelpers.callInstanceMethod(realScript, "setID", ClassParameter.from(long.class, 1L));
    }
}
