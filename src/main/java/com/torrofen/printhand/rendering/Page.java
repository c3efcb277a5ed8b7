/*
 * Abstract base for page renderers. It holds the render size and bounds, a render callback, two
 * change listeners, and a list of user-selectable options whose choices are loaded from and saved
 * to an OptionStore. RendererBuilder picks the concrete subclass from a type string. addOption
 * needs the context (for OptionFactory) and the store (for the saved value) to be set first.
 * setOptionValue records a new choice and then notifies the update listener. Options, size, bounds
 * and store travel through a Parcel, but context, listeners and callback must be set again on the
 * receiving side.
 */
package com.torrofen.printhand.rendering;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.rendering.options.OptionFactory;
import com.torrofen.printhand.rendering.options.OptionStore;
import com.torrofen.printhand.rendering.utils.LibraryInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Page implements Parcelable {
    
    /**
     * Only "k2render" yields entries: the native library info and the font pack info. Any other
     * string returns an empty list, and so does null, because equals is called on the literal.
     */
    public static List<LibraryInfo> getFormats(String docFormat) {
        List<LibraryInfo> result = new ArrayList<LibraryInfo>();

        if ("k2render".equals(docFormat)) {
            result.add(K2RenderDocument.nativeLibInfo);
            result.add(K2RenderDocument.fontPackInfo);
        }

        return result;
    }

    public static interface ChangeListener {
        void onChanged();
    }

    public static interface OptionsListener {
        void onChanged();
        void onValuesChanged(String ... keys);
        void onSelected(int errorCode);
        void onLibrariesChanged(LibraryInfo[] libraries);
    }

    protected ChangeListener updateListener;
    protected ChangeListener refreshListener;

    protected OptionStore optionStore;
    protected ArrayList<Option> options;
    protected Context context;

    protected RenderCallback callback;

    protected String name;
    protected int width, height;
    protected Rect bounds;

    /**
     * Passes the context to every existing option and attaches the store. Options read from a
     * Parcel arrive with a null context, so this must run before any of their labels are resolved.
     */
    public void setContext(Context context) {
        this.context = context;

        if (options != null) {
            for (int i = 0, count = options.size(); i < count; i++) {
                Option o = options.get(i);
                o.setContext(context);
            }
        }

        if (optionStore != null) {
            optionStore.attach(context);
        }
    }

    public void setListeners(ChangeListener updateListener, ChangeListener refreshListener) {
        this.updateListener = updateListener;
        this.refreshListener = refreshListener;
    }

    public void setCallback(RenderCallback cb) {
        callback = cb;
    }

    public void setBounds(int width, int height, Rect bounds) {
        this.width = width;
        this.height = height;
        this.bounds = bounds;
    }

    public void setOptionStore(OptionStore s) {
        this.optionStore = s;
    }

    public String getType() {
        return name;
    }

    public abstract int getPageCount();

    public List<Option> getOptions() {
        return this.options;
    }

    /**
     * Saves through optionStore and fires updateListener, so both must be set before calling. The
     * index is stored as given.
     */
    public void setOptionValue(Option option, int index) {
        option.setSelectedIndex(index);
        optionStore.saveOption(option);

        updateListener.onChanged();
    }

    /** Returns the size of the given page. */
    public abstract Pair<Integer, Integer> measure(int pageIndex, int zoom);

    /** Renders the given page. */
    public abstract RenderedPage render(int pageIndex, int pageWidth, int pageHeight, int zoom);

    /** Renders a region of the given page. */
    public abstract RenderedPage renderRegion(int pageIndex, int paperWidth, int paperHeight, int yDpi, int xDpi);

    public abstract void invalidate();

    /**
     * Removes only the first option whose key matches and returns true. A null options list counts
     * as not found.
     */
    protected boolean removeOption(String key) {
        if (options != null) {
            Iterator<Option> it = options.iterator();
            while (it.hasNext()) {
                Option option = it.next();
                if (option.getKey().equals(key)) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Linear search by key. Returns false when options is null.
     */
    protected boolean hasOption(String key) {
        if (options != null) {
            Iterator<Option> it = options.iterator();
            while (it.hasNext()) {
                Option option = it.next();
                if (option.getKey().equals(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void addOption(String key) {
        // Unknown keys make OptionFactory throw IllegalArgumentException, which reaches this
        // method's caller.
        Option option = OptionFactory.create(key, context);

        String value = optionStore.getValue(option);
        // With no saved value the first entry is selected; for PrintableAreaOption that is
        // "fit_paper". A saved value missing from the option's list leaves the index at -1.
        if (value == null) {
            option.setSelectedIndex(0);
        } else {
            option.selectValue(value);
        }

        // options must already be non-null here, since it is not created in this method.
        options.add(option);
    }

    public abstract void applyState(OptionsListener listener, boolean proposeInstall);

    /** Asks the Dalvik runtime, if present, to clear soft references and finalize, then runs the GC. */
    public static void collectGarbage() {
        // If the class is absent, the reflective step is skipped and only the standard collection
        // calls below run.
        Class<?> cVMRuntime = null;
        try {
            cVMRuntime = Class.forName("dalvik.system.VMRuntime");
        } catch (ClassNotFoundException e) {
        }
        if (cVMRuntime != null) {
            // A failure in any reflective call is printed and skips the rest of this chain, but
            // the generic collection below still runs.
            try {
                final Method methodGetRuntime = cVMRuntime.getMethod("getRuntime");
                final Object oVMRuntime = methodGetRuntime.invoke(null);
                final Method methodGcSoftReferences = cVMRuntime.getMethod("gcSoftReferences");
                methodGcSoftReferences.invoke(oVMRuntime);
                final Method methodRunFinalizationSync = cVMRuntime.getMethod("runFinalizationSync");
                methodRunFinalizationSync.invoke(oVMRuntime);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Runtime.getRuntime().gc();
        Runtime.getRuntime().runFinalization();
        // The two 100 ms sleeps mean this method blocks the caller for at least about 200 ms.
        try {
            Thread.sleep(100);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.gc();
        try {
            Thread.sleep(100);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Builds the Paint used for page drawing: anti-aliasing and dithering off; linear text,
     * subpixel text and bitmap filtering on.
     */
    protected static Paint createPaint() {
        Paint result = new Paint();
        result.setAntiAlias(false);
        result.setLinearText(true);
        result.setSubpixelText(true);
        result.setFilterBitmap(true);
        result.setDither(false);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(options);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeParcelable(bounds, flags);
        dest.writeParcelable(optionStore, flags);
    }

    /**
     * Collects a type and four directory paths. Only the "k2render" branch of build uses the
     * paths.
     */
    public static class RendererBuilder {
        private String type, workDir, renderLibDir, renderDataDir, fontsDir;

        public RendererBuilder setType(String type) {
            this.type = type;
            return this;
        }

        public RendererBuilder setWorkDir(String workDir) {
            this.workDir = workDir;
            return this;
        }

        public RendererBuilder setRenderLibDir(String renderLibDir) {
            this.renderLibDir = renderLibDir;
            return this;
        }

        public RendererBuilder setRenderDataDir(String renderDataDir) {
            this.renderDataDir = renderDataDir;
            return this;
        }

        public RendererBuilder setFontsDir(String fontsDir) {
            this.fontsDir = fontsDir;
            return this;
        }

        public Page build() {
            // type must be set before build, because a switch on a null String throws
            // NullPointerException. Unrecognised types return null.
            switch (type) {
                case "k2render":
                    return new K2RenderDocument(workDir, renderLibDir, renderDataDir, fontsDir);
                case "testpage":
                    return new TestPage();
                default:
                    return null;
            }
        }
    }

    public Page() {
    }

    /**
     * Reads in the same order writeToParcel wrote. Each option is rebuilt through its class's
     * CREATOR, using the concrete Page class's loader.
     */
    protected Page(Parcel in) {
        options = new ArrayList<>();
        in.readList(options, getClass().getClassLoader());
        width = in.readInt();
        height = in.readInt();
        bounds = in.readParcelable(Rect.class.getClassLoader());
        optionStore = in.readParcelable(OptionStore.class.getClassLoader());
    }

    public abstract void setSource(String source);

    public abstract LibraryInfo[] getSupportedFormats();

    public abstract void setTitle(String title);
}
