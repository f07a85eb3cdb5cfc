// Stands in for the RenderScript runtime's script calls (android.renderscript.Script): the values,
// allocation data and packed arguments go by slot number to the JVM class ShadowScriptC loaded,
// through its three entry points:
//   setVar(int slot, Object value)  an Integer, an allocation's data (int[] or float[], null for
//                                   none), or a FieldPacker's bytes as a little-endian ByteBuffer
//   bind(int slot, Object data)     an allocation's data (int[] or float[]), null to unbind
//   invoke(int slot, ByteBuffer args)  the FieldPacker's bytes, little-endian; null without one
package com.prilalio.shadows;

import android.renderscript.Allocation;
import android.renderscript.BaseObj;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.Script;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(Script.class)
public class ShadowScript {
    private Object program;
    private Method setVar, bind, invoke;

    void load(Object program) throws NoSuchMethodException {
        Class<?> c = program.getClass();
        setVar = c.getMethod("setVar", int.class, Object.class);
        bind = c.getMethod("bind", int.class, Object.class);
        invoke = c.getMethod("invoke", int.class, ByteBuffer.class);
        this.program = program;
    }

    @Implementation
    protected void setVar(int index, int v) {
        call(setVar, index, v);
    }

    @Implementation
    protected void setVar(int index, FieldPacker v) {
        call(setVar, index, packed(v));
    }

    @Implementation
    protected void setVar(int index, BaseObj o) {
        call(setVar, index, dataOf(o));
    }

    @Implementation
    protected void bindAllocation(Allocation va, int slot) {
        call(bind, slot, dataOf(va));
    }

    @Implementation
    protected void invoke(int slot) {
        call(invoke, slot, null);
    }

    @Implementation
    protected void invoke(int slot, FieldPacker v) {
        call(invoke, slot, packed(v));
    }

    private static ByteBuffer packed(FieldPacker v) {
        return ByteBuffer.wrap(v.getData().clone()).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static Object dataOf(BaseObj o) {
        if (o == null) {
            return null;
        }
        if (!(o instanceof Allocation)) {
            // Only allocations can be set here, while RenderScript also sets other objects, such
            // as samplers, into a script variable.
            throw new RSRuntimeException("Only allocations can be set: " + o);
        }
        return ((ShadowAllocation) Shadow.extract(o)).data();
    }

    private void call(Method m, int slot, Object arg) {
        if (program == null) {
            throw new RSRuntimeException("No script loaded.");
        }
        try {
            synchronized (program) {
                m.invoke(program, slot, arg);
            }
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new RSRuntimeException(e.getCause().toString());
        } catch (IllegalAccessException e) {
            throw new RSRuntimeException(e.toString());
        }
    }
}
