/*
 * Wraps a native document renderer. A caller opens a file, reads page counts and sizes, draws
 * pages into a Bitmap and closes the file, with int return codes matching the ERR_ constants.
 * Progress and password prompts arrive through static methods that forward to a callback stored
 * statically. As a result, the callback of the most recently constructed instance receives them
 * for every instance.
 */
package com.torrofen.printhand.util;

import android.graphics.Bitmap;

public class K2Render {

	private static RenderCallback callback;

	public boolean initialized;

	public int width;
	public int height;

	public K2Render(RenderCallback renderCallback) {
		callback = renderCallback ;
		initialized = false;
	}

	/**
	 * Native methods need their library loaded before the first call, or the call throws
	 * UnsatisfiedLinkError.
	 */
	public native void init(int dpi, String path, String[] fonts);

	public native void destroy();

	public native int openFile(String file);

	public native int setPassword(String password);

	public native void setDisplayDpi(int dpi);
	
	public native int getPageCount();
	
	public native void getPageImageSize(int page, int dpi);

	public native int createPageImage(int page, int dpi, int displayMode, int orientation, Bitmap bitmap);

	public native void closeFile();
	
	public native int cancelOpenFile();	
	
	/**
	 * Needs a K2Render to have been constructed first, since callback is only assigned in the
	 * constructor.
	 */
	public static void progress(int max, boolean draw, int progress) {
		callback.progress2(max, draw, progress);
	}

	public static void passwordRequired() {
		callback.passwordRequired2();
	}

	public static interface RenderCallback {
		void progress2(int max, boolean draw, int progress);

		void passwordRequired2();
	}
	
	/**
	 * Most codes are single bits, so they can be combined and tested with &. ERR_NOMEM_BIG is 12 =
	 * 8 | ERR_NOMEM, so a test for the ERR_NOMEM bit also matches it.
	 */
	public static final int ERR_OK = 0;
	public static final int ERR_GENERIC = 1;
	public static final int ERR_BLOCKING = 2;
	public static final int ERR_NOMEM = 4 ;
	public static final int ERR_NOMEM_BIG = 12 ;
    public static final int ERR_INVALID_ARG = 16;
	
	/** file open errors */
    public static final int ERR_FILEOPEN = 32;
    /**
     * 65 is 64 | 1, the bits of ERR_UNDEF_FILE and ERR_GENERIC together.
     */
    public static final int ERR_HTML = 65;
    /** invalid file type */
    public static final int ERR_UNDEF_FILE = 2 << 5;
    /** old file version */
    public static final int ERR_OLD_FILE_VER = 2 << 6;
    /** file broken; formalaly valid header; can be opened by desktop counterparts */
    public static final int ERR_FILE_BROKEN = 2 << 7;
    /** format valid ; the program does not support format features */
    public static final int ERR_NOT_SUPPORT = 2 << 8;
    
    /** password required */
    public static final int ERR_FILE_ENCRYPTED = 2 << 9;
    /**
     * Each 2 << n equals 1 << (n + 1), one bit per code, so ERR_FONTLIB is 2048 and ERR_FONTFILE
     * is 4096.
     */
    public static final int ERR_FONTLIB = 2 << 10;
    public static final int ERR_FONTFILE = 2 << 11;
    public static final int ERR_PASSWORD = 2 << 12;
    public static final int ERR_FILECREATE = 2 << 13;

    public static final int ERR_ALIGN_FAIL = 2 << 14;
    public static final int ERR_IDLE_COLLISION = 2 << 15;
	public static final int ERR_XLS_PRINT_PAGE_ZERO = 2 << 16;
	public static final int ERR_XLS_REFERENCE = 2 << 17;
	public static final int ERR_ON_FINDING = 2 << 18;
    public static final int ERR_NOT_CREATE_THREAD = 2 << 20;
    public static final int ERR_SAVE_FAIL = 2 << 20;
    public static final int ERR_NOT_CREATE_DC = 2 << 19;
    public static final int ERR_IMAGE_CANCELED = 2 << 21;
    public static final int ERR_DO_SAVING = 2 << 21;
    
    /**
     * 2 << 22 is 8388608.
     */
    public static final int ERR_LIB_HANDLE = 2 << 22;

   
    /** out of memory */
    public static final int ERR_NOMEM_EXIT = 2 << 26 | ERR_NOMEM;
    
    
    /** image flags as retuned on loading callbacks */
	public static final int IMAGE_EMBED_FAIL = (1 << 0);
	/**
	 * These flags start again at 1, so their values overlap the ERR_ codes (IMAGE_EMBED_FAIL and
	 * ERR_GENERIC are both 1) and must be read only as image flags.
	 */
	public static final int IMAGE_LOW_ = (1 << 1);
	public static final int IMAGE_NOT_SUPPORT = (1 << 2);
	public static final int IMAGE_OLE_FAIL = (1 << 3);
	public static final int IMAGE_DRAWING_FAIL = (1 << 4);
    public static final int IMAGE_PDF_PAGE_FAIL = (1 << 5);

}
