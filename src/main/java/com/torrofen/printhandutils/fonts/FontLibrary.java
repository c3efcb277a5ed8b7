/*
 * Decides whether an extra font library is present on shared storage, and lists every font file
 * path for rendering. isInstalled first checks two preference shortcuts. It then looks at the
 * extra-fonts directory and a ".ver" marker file inside it, writes the marker when it is absent,
 * and caches a matching version in the default shared preferences. listFontPaths joins the files
 * of two storage directories and moves one named font to the front.
 */
package com.torrofen.printhandutils.fonts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torrofen.printhandutils.StorageUtils;

import java.io.File;
import java.io.PrintWriter;
import java.util.Scanner;

public class FontLibrary {
	
	private static final String VERSION = "1.0.1";
	
	private static final String EXTRA_FONTS_LIB = "lib_extra_fonts";
	
	/**
	 * Returns true when the user opted out of the prompt, when the cached preference already
	 * equals VERSION, or when a non-empty directory carries a matching marker. A marker holding
	 * any other version yields false and caches nothing.
	 */
	public static boolean isInstalled(Context c) throws Exception {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
	    if (prefs.getBoolean("install_fonts_dont_show", false)) {
	        return true;
	    }
		if (VERSION.equals(prefs.getString("lib_extra_fonts", ""))) {
			return true;
		}
		
        File f = StorageUtils.getSdcardDir(c, "lib_extra_fonts");
        // A missing or empty directory means the fonts are not there, and nothing is cached in
        // that case.
        if (!f.exists() || f.listFiles().length == 0) {
            return false;
        }        
        
        f = new File(f, ".ver");
        String ver = VERSION;
        // Without a marker the directory is taken to hold the current version, so a marker with
        // VERSION is written and ver stays VERSION, which lets the check below pass.
        if (f.exists()) {
            Scanner sc = new Scanner(f);
            try {
                ver = sc.next();
            } finally {
                sc.close();
            }
        } else {
            PrintWriter pw = new PrintWriter(f);
            pw.print(VERSION);
            pw.flush();
            pw.close();
        }
        if (!VERSION.equals(ver)) {
        	return false;
        }
		    

		// Caching the version lets later calls return at the preference check without touching
		// storage.
		prefs.edit().putString(EXTRA_FONTS_LIB, ver).commit();
		
		return true;
	}
	
    public static String[] listFontPaths(Context c) {
        File fontsDirs1 = StorageUtils.getSdcardDir(c, "lib_k2render");
        File fontsDirs2 = StorageUtils.getSdcardDir(c, "lib_extra_fonts");    	                
        
        File[] fonts1 = fontsDirs1.listFiles();
        File[] fonts2 = fontsDirs2.exists() ? fontsDirs2.listFiles() : null;
        
        // Example: 5 files in the first directory and 3 in the second give 8 slots; a missing
        // second directory adds none.
        String[] fontsPaths = new String[fonts1.length + (fonts2 != null ? fonts2.length : 0)];
        
        // let's make sure 'DroidSansFull.ttf' goes first
        int idx = 0;
        // The named font is looked for only among the first directory's files; if several match,
        // the last index wins.
        for (int i = 0; i < fontsPaths.length; i++) {
            if (i < fonts1.length) {
                if ("DroidSansFull.ttf".equals(fonts1[i].getName())) {
                    idx = i;
                }
                fontsPaths[i] = fonts1[i].getAbsolutePath();
            } else {
                fontsPaths[i] = fonts2[i - fonts1.length].getAbsolutePath();
            }
        }        
        
        // Swaps rather than shifts, so the font that was first lands at the named font's old
        // index; e.g. a match at index 3 trades places with index 0.
        if (idx != 0) {
            String tmp = fontsPaths[0];
            fontsPaths[0] = fontsPaths[idx];
            fontsPaths[idx] = tmp;
        }
        return fontsPaths;
    }    
}
