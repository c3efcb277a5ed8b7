/*
 * Chooses once, at class load, between an unsecured mode and a mode backed by the com.good.gd
 * classes. It tracks whether the app is authorized. initGoodDynamics reaches those classes only
 * through reflection and registers a dynamic proxy as their state listener. The proxy updates
 * authorized and forwards onAuthorized, onLocked and onWiped to the caller's StateListener.
 * Afterwards, a listener that is already authorized but was never told gets onAuthorized once.
 */
package com.torrofen.printservice.secure;

import android.app.Activity;

import com.torrofen.printservice.PrintersManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SecureWrapper {
	
	public static interface StateListener {
		void onAuthorized();
		void onLocked();
		void onWiped();
	}
	
	enum Wrapper {
		UNSECURED,
		GOOD_DYNAMICS
	}
	
	/**
	 * Evaluated during class initialisation, so the mode cannot change while the process runs.
	 */
	private static final Wrapper wrapper = PrintersManager.getWrapperType().equals("gd") ? Wrapper.GOOD_DYNAMICS : Wrapper.UNSECURED;
	/**
	 * Unsecured mode starts authorized, and nothing in this class clears it unless the proxy
	 * callbacks fire.
	 */
	private static boolean authorized = wrapper.equals(Wrapper.UNSECURED);
	private static Object gdInstance;
	
	public static boolean isGoodDynamicsActive() {
		return wrapper.equals(Wrapper.GOOD_DYNAMICS);
	}
	
	public static void initGoodDynamics(Activity activity, StateListener listener) {
		// Set when the proxy forwards onAuthorized, so the checks at the end do not report it a
		// second time.
		final boolean[] reported = { false };
		
		try {
			
			Class<?> gdAndroidClass = Class.forName("com.good.gd.GDAndroid");
			
			Method getInstanceMethod = gdAndroidClass.getMethod("getInstance");
			
			Class<?> gdStateListenerClass = Class.forName("com.good.gd.GDStateListener");
			
			Object gdStateListener = Proxy.newProxyInstance(gdStateListenerClass.getClassLoader(),
					new Class<?>[] {gdStateListenerClass}, 
					new InvocationHandler() {
						
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							
							// Object methods are answered directly: identity hash and reference
							// equality, with no call to any target.
							if (method.getName().equals("hashCode")) {
								return new Integer(System.identityHashCode(proxy));
							} else if (method.getName().equals("equals")) {
								return (proxy == args[0] ? Boolean.TRUE : Boolean.FALSE);
							} else if (method.getName().equals("toString")) {
								return proxy.getClass().getName() + "@" + Integer.toHexString(proxy.hashCode());
							} else if (method.getName().equals("onAuthorized")) {
								authorized = true;
								reported[0] = true;
								if (listener != null) {
									listener.onAuthorized();
								}
								return null;
							} else if (method.getName().equals("onLocked")) {
								authorized = false;
								if (listener != null) {
									listener.onLocked();
								}
								return null;
							} else if (method.getName().equals("onUpdateConfig")) {
								return null;
							} else if (method.getName().equals("onUpdatePolicy")) {
								return null;
							} else if (method.getName().equals("onUpdateServices")) {
								return null;
							} else if (method.getName().equals("onWiped")) {
								authorized = false;
								if (listener != null) {
									listener.onWiped();
								}
								return null;
							}
							
							Object result = null;
							try {
								result = method.invoke(proxy, args);
							} catch(Throwable e) {
								throw e;
							}
							return result;
						}
					});
			gdInstance = getInstanceMethod.invoke(null);
			
			// The listener is registered before activityInit so that state callbacks fired during
			// init are caught.
			Method setGDStateListenerMethod = gdAndroidClass.getMethod("setGDStateListener", gdStateListenerClass);
			setGDStateListenerMethod.invoke(gdInstance, gdStateListener);
			
			Method activityInitMethod = gdAndroidClass.getMethod("activityInit", Activity.class);
			activityInitMethod.invoke(gdInstance, activity);
			
			if (authorized && !reported[0] && listener != null) {
				reported[0] = true;
				listener.onAuthorized();
			}
			
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		
		// Reached even after a caught reflection failure. In unsecured mode with the classes
		// absent, for example, ClassNotFoundException is logged and the listener still gets
		// onAuthorized here.
		if (authorized && !reported[0] && listener != null) {
			listener.onAuthorized();
		}
		
	}
	
}
