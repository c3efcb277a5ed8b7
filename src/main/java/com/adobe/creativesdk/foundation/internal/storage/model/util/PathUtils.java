/*
 * Splits and joins slash-separated paths. getFileName and getParentPath strip trailing slashes
 * recursively before splitting, so "/a/b/" and "/a/b" give the same results. resolvePath joins a
 * relative path onto a base.
 */
package com.adobe.creativesdk.foundation.internal.storage.model.util;

public class PathUtils {

    public static String getFileName(String path) {
        if(path.equals("/")){
            return path;
        }
        if(path.endsWith("/")){
            return getFileName(path.substring(0, path.length() - 1));
        } else{
            // FilenameUtils.getName returns the text after the last separator, so "/files/a/b"
            // gives "b".
            return org.apache.commons.io.FilenameUtils.getName(path);
        }
    }

    public static String getParentPath(String path){
        if(path.equals("/")){
            return path;
        }
        if(path.endsWith("/")){
            return getParentPath(path.substring(0, path.length() - 1));
        } else {
            // The parent keeps its trailing slash: "/files/a/b" (10 chars) minus "b" leaves
            // "/files/a/".
            return path.substring(0, path.length() - getFileName(path).length());
        }
    }

    public static String resolvePath(String path, String base){

        // An absolute URL that already begins with the base is returned as it is.
        if (path.startsWith("http") && path.startsWith(base)){
            return path;
        }

        if (path.startsWith("/")){
            path = path.substring(1);
        }

        if (base.endsWith("/")){
            base = base.substring(0, base.lastIndexOf("/"));
        }

        return base+"/"+path;
    }
}
