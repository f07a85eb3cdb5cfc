// Stands in for the RenderScript runtime's allocations (android.renderscript.Allocation), which
// have no native runtime under Robolectric: an allocation keeps its data here, an int[] for I32
// and I32_2 elements and for one made from a Bitmap (one ARGB int per pixel), a float[] for F32.
package com.prilalio.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.reflect.Array;

@Implements(Allocation.class)
public class ShadowAllocation {
    @RealObject
    private Allocation realAllocation;
    private Object data;
    private boolean destroyed;

    /** The allocation's data, made on first use in the size its type gives. */
    synchronized Object data() {
        if (destroyed) {
            throw new RSInvalidStateException("using a destroyed object.");
        }
        if (data == null) {
            Type type = realAllocation.getType();
            Element element = type.getElement();
            int count = type.getCount();
            if (element.getDataType() == Element.DataType.FLOAT_32) {
                data = new float[count * element.getVectorSize()];
            } else if (element.getDataType() == Element.DataType.SIGNED_32) {
                data = new int[count * element.getVectorSize()];
            } else if (element.getDataKind() == Element.DataKind.PIXEL_RGBA) {
                data = new int[count];
            } else {
                // Only F32, I32 and RGBA pixel elements are kept; RenderScript itself also takes
                // other elements, such as 8-bit ones, which are refused here.
                throw new RSIllegalArgumentException("Unsupported element: " + element.getDataType());
            }
        }
        return data;
    }

    private int vectorSize() {
        Element element = realAllocation.getType().getElement();
        return element.getDataKind() == Element.DataKind.PIXEL_RGBA ? 1 : element.getVectorSize();
    }

    @Implementation
    protected static Allocation createFromBitmap(RenderScript rs, Bitmap b,
            Allocation.MipmapControl mips, int usage) {
        Allocation allocation = reflector(AllocationReflector.class).createFromBitmap(rs, b, mips, usage);
        ShadowAllocation shadow = Shadow.extract(allocation);
        // Each pixel is held as the Bitmap's ARGB int, not as the four R, G, B, A bytes
        // RenderScript stores for an RGBA_8888 element.
        b.getPixels((int[]) shadow.data(), 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return allocation;
    }

    @Implementation
    protected void copyTo(int[] d) {
        copyArray(data(), d, int[].class);
    }

    private static void copyArray(Object src, Object d, Class<?> kind) {
        if (!kind.isInstance(src)) {
            throw new RSIllegalArgumentException("Array type does not match the allocation's element.");
        }
        int n = Array.getLength(src);
        if (Array.getLength(d) < n) {
            throw new RSIllegalArgumentException("Size of output array cannot be smaller than size of allocation.");
        }
        System.arraycopy(src, 0, d, 0, n);
    }

    @Implementation
    protected void copyTo(Bitmap b) {
        Type type = realAllocation.getType();
        // Only the sizes are checked; RenderScript also checks that the bitmap's config matches
        // the element.
        if (!(data() instanceof int[]) || type.getElement().getDataKind() != Element.DataKind.PIXEL_RGBA) {
            throw new RSIllegalArgumentException("Allocation is not a bitmap allocation.");
        }
        if (b.getWidth() != type.getX() || b.getHeight() != Math.max(1, type.getY())) {
            throw new RSIllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        }
        b.setPixels((int[]) data(), 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
    }

    @Implementation
    protected void copy1DRangeFrom(int off, int count, int[] d) {
        copyRange(off, count, d, int[].class);
    }

    @Implementation
    protected void copy1DRangeFrom(int off, int count, float[] d) {
        copyRange(off, count, d, float[].class);
    }

    private void copyRange(int off, int count, Object d, Class<?> kind) {
        Object dst = data();
        if (!kind.isInstance(dst)) {
            throw new RSIllegalArgumentException("Array type does not match the allocation's element.");
        }
        int vec = vectorSize();
        if (off < 0 || count < 0 || (off + count) * vec > Array.getLength(dst)) {
            throw new RSIllegalArgumentException("Overflow, Available count "
                    + realAllocation.getType().getCount() + ", got " + count + " at offset " + off + ".");
        }
        System.arraycopy(d, 0, dst, off * vec, count * vec);
    }

    @Implementation
    protected void destroy() {
        synchronized (this) {
            destroyed = true;
            data = null;
        }
        reflector(AllocationReflector.class, realAllocation).destroy();
    }

    @ForType(Allocation.class)
    interface AllocationReflector {
        @Static
        @Direct
        Allocation createFromBitmap(RenderScript rs, Bitmap b, Allocation.MipmapControl mips, int usage);

        @Direct
        void destroy();
    }
}
