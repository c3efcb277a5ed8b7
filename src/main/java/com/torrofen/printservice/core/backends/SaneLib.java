/*
 * Reads SANE scan library descriptions from the printservice/sanelibs.xml asset with an XML pull
 * parser. Each lib element becomes a SaneLib that carries its libexe backends, size and basic
 * flag. Each discover element maps a model id to one of those backends and attaches blacklisted
 * ids to it. loadLibs and loadDiscover each open the asset afresh, and loadDiscover needs the list
 * from loadLibs to resolve lib and backend names. disableBackends removes each backend's name from
 * the dll.conf under the app's lib_sane directory, while the printer-list methods return one fixed
 * entry and driver creation returns null.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;
import android.util.Xml;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.transport.TransportBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SaneLib extends BaseLib {
	
	/**
	 * Set from the lib element's name attribute; findLib and parseDiscover compare against this,
	 * not against the name passed to the superclass.
	 */
	private String libName = "";
	/**
	 * Value of the size element; stays 0 when the element is missing or its text is not an
	 * integer.
	 */
	private int size = 0;
	/**
	 * parseLib overwrites this from the basic attribute, which counts as true only for the exact
	 * text "true".
	 */
	private boolean basic = true;
	/**
	 * One entry per libexe element, in document order; parseDiscover searches them by name.
	 */
	private List<SaneBackend> backends = new ArrayList<SaneBackend>();
	
	/**
	 * parseLib passes the id attribute as name, or the resource text when id is absent.
	 */
	public SaneLib(Context context, String name, String desc) {
		super(context, name, "SANE scan driver", "0.6", desc);
	}

	public String getLibName() {
		return libName;
	}
	
	public boolean isBasic() {
		return basic;
	}
	
	/**
	 * Must be called on a START_TAG, else IllegalStateException; it counts nesting so it returns
	 * on the matching END_TAG. For <a><b/></a> depth goes 1, 2, 1, 0, leaving the parser on </a>.
	 */
	private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}
	
	/**
	 * Reads the next lib element from the parser's current position; null means the document ended
	 * before a lib header was found, which loadLibs takes as the end of the list. On return the
	 * parser sits on the closing lib tag, and the next call steps past it through the final else
	 * branch.
	 */
	private static SaneLib parseLib(XmlPullParser parser, Context context) throws XmlPullParserException, IOException {
		SaneLib lib = null;
		String desc = "";
		String id = null;
		String name = "";
		boolean basic = false;
		boolean libHeaderProcessed = false;
		int size = 0;

		boolean libConfigProcessed = false;
		List<SaneBackend> backends = new ArrayList<SaneBackend>();
		
		while (!libConfigProcessed) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				// Once inside lib, the text of resource, libexe and size is read, and the next()
				// at the end moves off the start tag or its text.
				if (libHeaderProcessed) {
					String tag = parser.getName();
					if (tag.equals("resource")) {
						if (parser.next() == XmlPullParser.TEXT) {
							desc = parser.getText();
						}
			    } else if (tag.equals("libexe")) {
			    	// id_template is optional; a null template makes formatModelId return null for
			    	// that backend.
			    	String id_template = null;
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						if (parser.getAttributeName(i).equals("id_template")) {
							id_template = parser.getAttributeValue(i);
							break;
						}
					}
					if (parser.next() == XmlPullParser.TEXT) {
						backends.add(new SaneBackend(parser.getText(), id_template));
					}
				} else if (tag.equals("size") && parser.next() == XmlPullParser.TEXT) {
			    	try {
			    		size = Integer.parseInt(parser.getText());
			    	} catch (NumberFormatException e){
			    		size = 0;
			    	}
			    }
					parser.next();
				} else { // PROCESS LIB TAG INFO
					if (parser.getName().equals("lib")) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equals("basic")) {
								basic = parser.getAttributeValue(i).equals("true");
							} else if (parser.getAttributeName(i).equals("name")) {
								name = parser.getAttributeValue(i);
							}
							if (parser.getAttributeName(i).equals("id")) {
								id = parser.getAttributeValue(i);
							}
						}

						libHeaderProcessed = true;
						parser.next();
					} else if (!parser.getName().equals("body")){
						skipElement(parser);
				} else { //just body
						parser.next();
					}
				}
			} else if (libHeaderProcessed && parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("lib")) {
				libConfigProcessed = true;
			} else if (!libHeaderProcessed && parser.getEventType() == XmlPullParser.END_DOCUMENT) {
				return null;
			} else {
				parser.next();
			}
		}

		// Without an id attribute the resource text serves as the identifier; with neither, it is
		// the empty string.
		if (id == null) {
			id = desc;
		}
		lib = new SaneLib(context, id, desc);
		lib.libName = name;
		lib.basic = basic;
		lib.backends = backends;
		lib.size = size;

        if ("qnx".equals(System.getProperty("os.name"))) {
            if ("Canon MP Series".equals(lib.getLibName())) {
                return null;
            }
        }

		return lib;
	}

	public Iterator<SaneBackend> backendIterator(){
		return backends.iterator();
	}

	/**
	 * Reads one discover element whose lib and backend attributes name a SaneLib by libName and
	 * one of its backends. The text of a matching model_series becomes the key, and a later
	 * model_series overwrites an earlier one, so the map holds at most one entry. Parse errors are
	 * printed and the map built so far, usually empty, is returned.
	 */
	private static Map<String, SaneBackend> parseDiscover(XmlPullParser parser, List<SaneLib> libs) {
		Map<String, SaneBackend> ids = null;
		try {
			ids = new HashMap<String, SaneBackend>();
			String lib = null;
			String backend = null;
			List<String> blacklist = new ArrayList<String>();
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (parser.getAttributeName(i).equals("lib")) {
					lib = parser.getAttributeValue(i);
				} else if (parser.getAttributeName(i).equals("backend")) {
					backend = parser.getAttributeValue(i);
				}
			}

			// depth counts open children of discover; an END_TAG at depth 0 is </discover> itself
			// and ends the walk.
			int depth = 0;
			SaneBackend saneBackend = null;
			String id = null;
			while (true) {
				if (parser.next() == XmlPullParser.END_TAG && depth == 0) {
					break;
				}
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					depth++;
					String tagName = parser.getName();
					if (tagName.equals("model_series")) {
						Iterator<SaneLib> iter = libs.iterator();
						// found starts true and turns false on the first matching backend with
						// text, which stops both the backend loop and the lib loop.
						boolean found = true;
						while (iter.hasNext()) {
							SaneLib testedLib = iter.next();
							if (testedLib.getLibName().equals(lib)) {
								Iterator<SaneBackend> backendIterator = testedLib.backendIterator();
								while (found && backendIterator.hasNext()) {
									SaneBackend testedBackend = backendIterator.next();
									if (testedBackend.getName().equals(backend)) {
										if (parser.next() == XmlPullParser.TEXT) {
											id = parser.getText();
											saneBackend = testedBackend;
											found = false;
										} else if (parser.getEventType() == XmlPullParser.END_TAG) {
											depth--;
										}
									}
								}
								if (!found) {
									break;
								}
							}
						}
					} else if (tagName.equals("model_blacklist")) {
						if (parser.next() == XmlPullParser.TEXT) {
							blacklist.add(parser.getText());
						} else if (parser.getEventType() == XmlPullParser.END_TAG) {
							depth--;
						}
					}
				} else if (parser.getEventType() == XmlPullParser.END_TAG) {
					depth--;
				}
			}
			
			// Blacklist entries apply only when both the lib and backend lookup and the id text
			// succeeded.
			if (saneBackend != null && id != null) {
				for (String tmp : blacklist) {
					saneBackend.addToBlacklist(tmp);
				}
				ids.put(id, saneBackend);
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return ids;
	}

	/**
	 * Collects entries from every discover element in the asset; a later id replaces an earlier
	 * one. Other elements apart from body, such as lib, are skipped whole. Returns null on an XML
	 * error; an IOException propagates after the reader is closed.
	 */
	public static Map<String, SaneBackend> loadDiscover(Context context, List<SaneLib> libs) throws IOException {
		Map<String, SaneBackend> ids = null;
		InputStreamReader isr = null;
		try {
			ids = new HashMap<String, SaneBackend>();
			isr = new InputStreamReader(context.getAssets().open("printservice/sanelibs.xml"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(isr);
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (name.equals("discover")) {
						Map<String, SaneBackend> c = parseDiscover(parser, libs);
						for (Iterator<Map.Entry<String, SaneBackend>> iter = c.entrySet().iterator(); iter.hasNext(); ) {
							Map.Entry<String, SaneBackend> entry = iter.next();
							ids.put(entry.getKey(), entry.getValue());
						}
					} else if (!name.equals("body")) {
						skipElement(parser);
					}
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			ids = null;
		} finally {
			if (isr != null) {
				isr.close();
			}
		}
		
		return ids;
	}

	public static List<SaneLib> loadAllLibs(Context context) throws IOException {
		return loadLibs(context, null, false);
	}
	
	/**
	 * With libName set, returns only the first lib with that name. With basicSearch, returns
	 * only the first basic lib. With neither, returns all libs. Each call reads the asset again.
	 * On an XML error, the libs gathered so far are returned.
	 */
	public static List<SaneLib> loadLibs(Context context, String libName, boolean basicSearch) throws IOException {
		List<SaneLib> libs = new ArrayList<SaneLib>();
		InputStreamReader isr = null;
		try {
			isr = new InputStreamReader(context.getAssets().open("printservice/sanelibs.xml"));
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(isr);
			SaneLib lib;
			do {
				lib = parseLib(parser, context);
				// The loop ends at the first null, which parseLib returns once no lib header
				// remains.
				if (lib != null) {
					if ((libName != null && libName.equals(lib.getLibName())) || (basicSearch && lib.isBasic())) {
						libs.add(lib);
						break;
					} else if (libName == null && !basicSearch) {
						libs.add(lib);
					}
				}
			} while (lib != null);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			if (isr != null) {
				isr.close();
			}
		}
		
		return libs;
	}

	/**
	 * Returns the first lib whose basic attribute is "true", or null when there is none.
	 */
	public static SaneLib findBasicLib(Context context) throws IOException {
		List<SaneLib> libs = loadLibs(context, null, true);
		if (libs != null && libs.size() != 0) {
			return libs.get(0);
		}
		return null;
	}

	/**
	 * A null libName returns null without reading the asset.
	 */
	public static SaneLib findLib(Context context, String libName) throws IOException {
		if (libName != null) {
			List<SaneLib> libs = loadLibs(context, libName, false);
			if (libs != null && libs.size() != 0) {
				return libs.get(0);
			}
		}
		return null;
	}

	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		return listAllPrinters();
	}

	@Override
	public List<PrinterInfo2> listAllPrinters() {
		// One entry keyed by driverId with an empty label.
		List<PrinterInfo2> list = new ArrayList<PrinterInfo2>();
		list.add(new PrinterInfo2(driverId, "", false, this));
		return list;
	}

	@Override
	public Driver createDriver(PrinterInfo2 info, TransportBase transport) {
		return null;
	}

	@Override
	public Driver createDriverFromModel(String id, String model, TransportBase transport) {
		return null;
	}

	/**
	 * Joins the superclass's resource path and version with "|".
	 */
	public String getKey() {
		return getResourcePath()+"|"+getVersion();
	}

	/**
	 * Directory under the app's private files dir; disableBackends edits sane/etc/sane.d/dll.conf
	 * beneath it.
	 */
	public String getLibDir() {
		return context.getFilesDir().getAbsolutePath()+"/lib_sane";
	}

	public int getSize() {
		return size;
	}

	/**
	 * One backend executable of a lib: its name from libexe text, an optional id template, and
	 * model ids to exclude, filled in by parseDiscover.
	 */
	public static class SaneBackend {
		
		private String name;
		private String idTemplate;
		private Set<String> blacklist;
		
		public SaneBackend(String name, String idTemplate) {
			this.name = name;
			this.idTemplate = idTemplate;
			this.blacklist = new HashSet<String>();
		}

		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return name;
		}
		
		public String formatModelId(String id) {
			if (idTemplate != null) {
				String[] ids = id.split("\\.");
				if (ids.length == 4) {
					return String.format(idTemplate, ids[0],ids[1],ids[2],ids[3]);
				}
			}
			return null;
		}

		public void addToBlacklist(String id) {
			blacklist.add(id);
		}

		public boolean isBlacklisted(String id) {
			return blacklist.contains(id);
		}
		
	}
	
	/**
	 * Rewrites file without the lines whose trimmed text equals lineToRemove, so "  abc " is
	 * dropped but "#abc" stays. Output goes to file.tmp, then the original is deleted and the temp
	 * file renamed over it; if the delete fails the temp file remains beside it. Errors are
	 * printed, not thrown.
	 */
	private static void removeLineFromFile(String file, String lineToRemove) {
		
	    try {
	      File inFile = new File(file);
	      
	      if (!inFile.isFile()) {
	        System.out.println("Parameter is not an existing file");
	        return;
	      }
	        
	      //Construct the new file that will later be renamed to the original filename. 
	      File tempFile = new File(inFile.getAbsolutePath() + ".tmp");
	      
	      BufferedReader br = new BufferedReader(new FileReader(file));
	      PrintWriter pw = new PrintWriter(new FileWriter(tempFile));
	      
	      String line = null;

	      //Read from the original file and write to the new unless content matches data to be removed.
	      while ((line = br.readLine()) != null) {
		        if (!line.trim().equals(lineToRemove)) {
	          pw.println(line);
	          pw.flush();
	        }
	      }
	      // Both streams are closed before the delete and rename.
	      pw.close();
	      br.close();
	      
	      //Delete the original file
	      if (!inFile.delete()) {
	        System.out.println("Could not delete file");
	        return;
	      }
	      
	      //Rename the new file to the filename the original file had.
	      if (!tempFile.renameTo(inFile))
	        System.out.println("Could not rename file");
	      
	    } catch (FileNotFoundException ex) {
	      ex.printStackTrace();
	    } catch (IOException ex) {
	      ex.printStackTrace();
	    }
	}
	
	/**
	 * libName must name a lib in the asset, or findLib returns null and the next line throws
	 * NullPointerException.
	 */
	public static void disableBackends(Context context, String libName) {
		SaneLib lib;
		try {
			lib = findLib(context, libName);
	
			Iterator<SaneBackend> iter = lib.backendIterator();
			
			//modifies dll.conf to disable all backends of the lib
			String dllPath = lib.getLibDir()+"/sane/etc/sane.d/dll.conf";
			while (iter.hasNext()) {
				removeLineFromFile(dllPath, iter.next().getName());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
