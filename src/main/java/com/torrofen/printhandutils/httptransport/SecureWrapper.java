/*
 * Detects once, when the class loads, whether the app runs under the secure wrapper, by
 * reflectively calling a static getWrapperType method and checking for the value "gd". A missing
 * class or method, or a failing call, leaves the result at UNSECURED. isGoodDynamics reports the
 * cached answer.
 */
package com.torrofen.printhandutils.httptransport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SecureWrapper {
    enum Wrapper {UNSECURED, GOOD_DYNAMICS};
    
    private static final Wrapper wrapper = detectWrapper();
    private static boolean unsecured = wrapper.equals(Wrapper.UNSECURED);
    
    private static Wrapper detectWrapper() {
        try {
            Class<?> clazz = Class.forName("com.torrofen.printservice.PrintersManager");
            Method m = clazz.getMethod("getWrapperType", new Class[]{});
            if ("gd".equals((String) m.invoke(null, new Object[]{}))) {
                return Wrapper.GOOD_DYNAMICS;
            } 
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
        return Wrapper.UNSECURED;
    }
        
    public static boolean isGoodDynamics() {        
        return wrapper.equals(Wrapper.GOOD_DYNAMICS);
    }
}
